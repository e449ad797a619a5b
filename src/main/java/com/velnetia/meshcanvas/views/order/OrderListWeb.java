/*
 * Shows the user's order list as a server-rendered web page inside a WebView. The constructor
 * builds a form-encoded POST body from stored locale, receiver country, saved order ids and email.
 * onCreateView then calls initWebView, which posts that body to the order query URL and installs
 * two clients. The WebViewClient drives the shared spinner, turns main-frame load errors into an
 * alert that leads back to ChooseProduct, and sends certain links out of the WebView. The
 * WebChromeClient replaces JavaScript alert and confirm dialogs with the app's own Alert.
 */
package com.velnetia.meshcanvas.views.order;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class OrderListWeb extends nuPhotoPage {

    /**
     * Holds the view returned by the superclass in onCreateView; initWebView finds the WebView
     * inside it, so it can run only after that assignment.
     */
    View mView;
    /**
     * Form-encoded POST payload, built once in the constructor and sent unchanged on every
     * initWebView call.
     */
    String body;

    /**
     * Sets the page and content layout ids, turns off header, footer and navigation bar, then
     * builds body; any exception restarts the app when an activity is available.
     */
    public OrderListWeb(){
        try {
            mPageLayoutId = R.layout.order_list;
            mContentLayoutId = R.id.order_list_content;
            withHeader = false;
            withFooter = false;
            showNaviBar = false;

            Map<String, String> opt = new HashMap<>();

            opt.put("ver", "8");
            opt.put("app_index", AppInfo.appIndex);
            opt.put("app", "1");
            opt.put("ui", "1");
            opt.put("locale", Main.localStorage.getString("localeCountry", "US"));
            // Sends "1" only when the stored receiverCountry is exactly "JP"; a missing key falls
            // back to "US" and gives "0".
            opt.put("newJP", Main.localStorage.getString("receiverCountry", "US").equals("JP") ? "1" : "0");

            String orderList = Main.localStorage.getString("orderList", "");

            // Order fields are added only when saved order ids exist; for "A12,B34",
            // local_order_id gets the whole list and order_id gets "A12".
            if(orderList.length() > 0) {
                opt.put("local_order_id", orderList);
                opt.put("umail", Main.localStorage.getString("userEmail", "").trim());
                opt.put("order_id", orderList.split(",")[0]);
            }

            body = Util.genPostBody(opt);
        } catch (Exception e){
            FragmentActivity activity = getActivity();
            if(activity != null){
                Util.restartApp(activity);
            }
        }
    }//end of Constructor

    /**
     * Shows a one-button alert whose OK leaves this page for ChooseProduct.
     */
    void networkError(){
        new Alert("alert")
        .setMsg(WordingModels.wordingCurrent.alert_networkErrorMsg)
        .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
            @Override
            public void onClick() {
                goToMain();
            }
        })
        .show();
    }//end of networkError

    void goToMain(){
        Main.navigate("ChooseProduct", 1);
    }//end of goToMain

    /**
     * Same target as goToMain, but passes -1 instead of 1 to Main.navigate.
     */
    void goPrev(){
        Main.navigate("ChooseProduct", -1);
    }//end of goPrev

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the page layout; it must be kept in mView before initWebView
        // looks up the WebView.
        mView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            initWebView();
        } catch (Exception e){
            FragmentActivity activity = getActivity();
            if(activity != null){
                Util.restartApp(activity);
            }
        }

        return mView;
    }//end of onCreateView

    void initWebView(){
        final WebView webView = mView.findViewById(R.id.order_list_content);

        try {
            // The POST starts before the settings and clients below are applied; an encoding
            // failure is only logged, and no request is sent.
            webView.postUrl(ServerURL.QUERY_ORDER, body.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Paired with the stop in onPageFinished and onReceivedError, so the spinner shows
                // for the whole page load.
                Main.mSpinner.start();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Main.mSpinner.stop();
                // Refreshes the badge after every finished page, including pages reached by links.
                Util.updateBadge();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources such as images are ignored; only a failed main page stops
                // the spinner and shows the alert.
                if (!request.isForMainFrame()) {
                    return;
                }
                Main.mSpinner.stop();
                networkError();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("intent://")) {  // open intent:// links in an installed app, else the Messenger store page
                    try {
                        Intent intent = new Intent();

                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                        if (intent != null) {
                            // With the component and selector cleared and BROWSABLE added, only
                            // activities that accept browsable intents can match the parsed
                            // intent.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            view.stopLoading();

                            PackageManager packageManager = Main.mContext.getPackageManager();
                            // Returns null when no installed activity handles the intent, and the
                            // code then opens the fixed store link.
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                            if (info != null) {
                                Main.mContext.startActivity(intent);
                            } else {
                                Util.openLink("market://details?id=com.facebook.orca");
                            }
                        }
                        return true;
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    // On a malformed intent URI, returns false so the WebView handles the URL
                    // itself.
                    return false;
                } else if (url.indexOf("continue_shop") != -1) {
                    view.stopLoading();
                    goPrev();
                    return true;
                } else if (url.startsWith("market://") || url.contains(".zip")) {
                    view.stopLoading();
                    Util.openLink(url);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    view.stopLoading();
                    Util.openLink(url);
                    return true;
                } else if (url.contains("usps.com")) {
                    view.stopLoading();
                    Util.openLink(url);
                    return true;
                }
                // Every other URL loads inside the WebView.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true means the app shows the dialog; result.confirm() must be called,
                // or the page's script stays blocked.
                new Alert("alert")
                .setMsg(message)
                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        result.confirm();
                    }
                })
                .show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                // Cancel reports false to the page's confirm() call and OK reports true.
                new Alert("confirm")
                .setMsg(message)
                .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        result.cancel();
                    }
                })
                .setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        result.confirm();
                    }
                })
                .show();

                return true;
        }
    });
    }//end of initWebView

    /**
     * Back goes to ChooseProduct with -1, the same as goPrev, so WebView history is not used.
     */
    @Override
    public void onBackPressed() {
        Main.navigate("ChooseProduct", -1);
    }//end of onBackPressed

}//end of OrderListWeb
