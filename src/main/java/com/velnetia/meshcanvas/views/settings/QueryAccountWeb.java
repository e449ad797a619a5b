/*
 * Shows an account query page in a WebView by posting a fixed form body to
 * ServerURL.QUERY_ACCOUNT, inside a page with a header and no footer or navigation bar. The
 * WebViewClient runs the shared Main.mSpinner while a page loads. A main-frame load error opens a
 * network alert whose OK button returns to Main.prevPage, the same route taken by the header's
 * back button and the system back key. The WebChromeClient replaces the page's JavaScript alert
 * and confirm dialogs with the app's own Alert, so the page waits until the user answers there.
 */
package com.velnetia.meshcanvas.views.settings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class QueryAccountWeb extends nuPhotoPage {
    /**
     * Held per instance; each onCreateView replaces it with the newest inflated layout.
     */
    View mView;
    /**
     * Form body for the POST, built once per instance and reused each time the view is recreated.
     */
    String body;


    public QueryAccountWeb() {
        mPageLayoutId = R.layout.query_account;
        mContentLayoutId = R.id.query_account_content;
        withHeader = true;
        withFooter = false;
        showNaviBar = false;
        // Built from an empty parameter map, so the request carries only what Util.genPostBody
        // adds on its own.
        body = Util.genPostBody(new HashMap<>());
    }

    /**
     * The alert's only button leaves the page, so after a network failure the user cannot stay on
     * a page that never loaded.
     */
    void networkError() {
        new Alert("alert").setMsg(WordingModels.wordingCurrent.alert_networkErrorMsg).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
            @Override
            public void onClick() {
                goPrev();
            }
        }).show();
    }
    /**
     * Goes back to whatever page Main recorded as previous, passing -1 where forward navigation in
     * Setting passes 1.
     */
    void goPrev() {
        Main.navigate(Main.prevPage, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base page builds the view from the layout ids set in the constructor, and
        // renderHeader and initWebView search this view, so it must be assigned first.
        mView = super.onCreateView(inflater, container, savedInstanceState);

        // Any exception from building the header or the WebView restarts the app; if the fragment
        // is already detached, the view is returned as far as it was built.
        try {
            renderHeader();
            initWebView();
        } catch (Exception e) {
            FragmentActivity activity = getActivity();
            if (activity != null) Util.restartApp(activity);
        }

        return mView;
    }


    void renderHeader() {
        Header header = mView.findViewById(R.id.query_account_header);
        header
                .setPrevButton(R.string.query_account_headerPrev, new Header.HeaderListener() {
                    @Override
                    public void onClick() {
                        goPrev();
                    }
                })
                .setTitle(WordingModels.wordingCurrent.query_account_headerTitle);
    }

    void initWebView() {
        // The content container id from the constructor is looked up and used as a WebView, so
        // that layout entry must be a WebView.
        WebView contentWebView = mView.findViewById(R.id.query_account_content);

        try {
            // UTF-8 is a charset every Java platform must support, so the catch only satisfies the
            // checked exception; if it ever ran, nothing would load but the clients below would
            // still be installed.
            contentWebView.postUrl(ServerURL.QUERY_ACCOUNT, body.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setUseWideViewPort(true);

        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Started for each page navigation and stopped in onPageFinished or on a
                // main-frame error.
                Main.mSpinner.start();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Main.mSpinner.stop();
            }

            @Override
            public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also fires for failed subresources, so only a main frame failure
                // raises the network alert, whose OK button leaves the page.
                if (!request.isForMainFrame()) return;
                // Stopped here too, so a failed load does not leave the spinner running behind the
                // alert.
                Main.mSpinner.stop();
                networkError();
            }
        });

        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true tells the WebView this alert is handled, so it shows no dialog of
                // its own; the script stays blocked until OK calls result.confirm().
                new Alert("alert").setMsg(message).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        result.confirm();
                    }
                }).show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Cancel resolves the page's confirm() to false and OK resolves it to true; the
                // page waits for one of the two buttons.
                new Alert("confirm").setMsg(message)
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
    }

    /**
     * The system back key follows the same route as the header's back button.
     */
    @Override
    public void onBackPressed() {
        goPrev();
    }

}
