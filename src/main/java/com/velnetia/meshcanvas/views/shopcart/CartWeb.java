/*
 * Shows the shop cart as a web page and connects that page to the app's order flow. The
 * constructor builds a POST body from stored login, guest-order and country values, and
 * initWebView posts it to the cart server. After each page finishes loading, an injected script
 * reports back through the JSInterface bridge: a login result saves the credentials, and a merged
 * order starts queryOrder. The order is fetched, copied into a fresh OrderModel and the app moves
 * on to Shipping. Link clicks are routed to other apps, to external links or back to product
 * selection, and page alert and confirm dialogs use the app's own Alert.
 */
package com.velnetia.meshcanvas.views.shopcart;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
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
import com.velnetia.meshcanvas.models.DeviceInfo;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartWeb extends nuPhotoPage {
    View mView;
    /**
     * body is filled once by the constructor and posted by initWebView; curOrderId is set by
     * queryOrder and read later by queryOrderDone.
     */
    String body, curOrderId;
    /**
     * Limits credential saving to the first login message for this instance, because the script
     * runs again after every page load.
     */
    boolean saveLoginDone;
    /**
     * Written on page callbacks and read by the JavaScript bridge on another thread, so it is
     * volatile; it is true only while the latest started or finished URL is on the cart host.
     */
    volatile boolean cartPageLoaded;
    OrderModel order;
    /**
     * Runs inside the loaded page after each load. On a merge-done page that has the v2 marker
     * element it posts "merge,<order_id text>". Otherwise, when the login-success element reads
     * '1', it posts "login,<account>,<password>".
     */
    String jsCode = "javascript: var uri = location.href;" +
            "if (uri.indexOf('app_mergeorder_done') >= 0) {" +
            "\tvar element = document.getElementById('app_mergeorder_done_v2');" +
            "\tif (element !== null) " +
            "\t\twindow.JSInterface.postMessage('merge,' + document.getElementById('order_id').innerHTML);" +
            "} else {" +
            "\tvar element = document.getElementById('nuphoto_login_success');" +
            "\tif (element.innerHTML == '1')" +
            "\t\twindow.JSInterface.postMessage('login,' + document.getElementById('nuphoto_login_account').innerHTML + ',' + document.getElementById('nuphoto_login_passwd').innerHTML);" +
            "};";


    public CartWeb() {
        try {
            this.mPageLayoutId = R.layout.cart;
            this.mContentLayoutId = R.id.cart_content;
            this.withHeader = false;
            this.withFooter = false;
            this.showNaviBar = true;
            // Example: a guest with no saved orders and no receiverCountry or geoCountry sends
            // ver=8, app_index, app=1 and country_code=US.
            Map<String, String> params = new HashMap();
            params.put("ver", "8");
            params.put("app_index", AppInfo.appIndex);
            params.put("app", "1");
            // The country comes from receiverCountry, then geoCountry, then "US".
            params.put("country_code", Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")));
            final String orderList = Main.localStorage.getString("orderList", "");
            // local_order_id is sent only when the stored list is non-empty.
            if (orderList.length() > 0) {
                params.put("local_order_id", orderList);
            }

            if (Main.localStorage.getBoolean("userLogin", false)) {
                // user login
                params.put("umail", Main.localStorage.getString("userEmail", "").trim());
                params.put("passwd", Main.localStorage.getString("userPassword", ""));
            } else {
                // guest
                OrderModel guestOrder = OrderModel.getInstance();
                // A guest order is sent only when its amount_msg is non-empty, which means a guest
                // order already exists.
                if (guestOrder.amount_msg.length() > 0) {
                    params.put("umail", guestOrder.umail);
                    params.put("order_id", guestOrder.order_id);
                }
            }
            this.body = Util.genPostBody(params);
            this.saveLoginDone = false;
            Util.updateBadge();
        } catch (Exception e) {
            // On any failure while building the body, the app restarts when the fragment is
            // attached to an activity.
            FragmentActivity activity = getActivity();
            if (activity != null) Util.restartApp(activity);
        }
    }

    void networkError() {
        // The only button returns to product selection, so a main-frame load error ends the cart
        // view.
        new Alert("alert")
                .setMsg(WordingModels.wordingCurrent.alert_networkErrorMsg)
                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        goPrev();
                    }
                })
                .show();
    }

    void onPostMessage(String message) {
        String[] data = message.split(",", 3);
        if (data[0].equals("login")) {
            if (!this.saveLoginDone) {
                // 第一次執行
                this.saveLoginDone = true;
                Main.localStorageW.putBoolean("userLogin", true);
                Main.localStorageW.putString("userEmail", data[1]);
                Main.localStorageW.putString("userPassword", data[2]);
                Main.localStorageW.apply();
                Util.updateBadge();
            }
        } else if (data[0].equals("continueShop")) {
            // nothing to do
        } else {
            // merge done
            queryOrder(data[1].trim());
        }
    }


    void queryOrder(String orderId) {
        this.curOrderId = orderId;
        // The spinner is started and stopped through runOnUiThread, so it works on whatever thread
        // calls this method or the request's callbacks.
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main.mSpinner.start();
            }
        });
        Map<String, String> params = new HashMap(3);
        params.put("app_index", AppInfo.appIndex);
        params.put("order_id", orderId);
        params.put("country_code", Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")));
        Util.ajaxArgs args = new Util.ajaxArgs(ServerURL.QUERY_ORDER_V2, params, null, 0);
        // A body that is not valid JSON gives code 1, a timeout gives code 2 and a request error
        // gives code 3. Only a parsed body goes on to queryOrderDone.
        Util.ajax(args, new Util.ajaxCallback() {
            public void success(String data) {
                JSONObject result;
                try {
                    result = new JSONObject(data);
                } catch (JSONException e) {
                    mergeOrderError(1);
                    return;
                }
                queryOrderDone(result);
            }

            public void onProgress(int progress) {
            }

            public void timeout(int status) {
                Util.updateLog("Timeout during merge order");
                mergeOrderError(2);
            }

            public void error(int status) {
                Util.updateLog("Error during merge order");
                mergeOrderError(3);
            }

            public void complete() {
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Main.mSpinner.stop();
                    }
                });
            }
        });
    }

    /**
     * Codes: 1 = unparsable reply, 2 = timeout, 3 = network error, 0 = server reported fail. Any
     * other value shows nothing.
     */
    void mergeOrderError(int errorCode) {
        switch (errorCode) {
            case 1:
                new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.cart_mergeOrderParseErrorMsg)
                        .show();
                return;
            case 2:
                new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.cart_mergeOrderTimoutMsg)
                        .show();
                return;
            case 3:
                new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.cart_networkErrorMsg)
                        .show();
                return;
            case 0:
                new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.cart_mergeOrderErrorMsg)
                        .show();
        }
    }

    void queryOrderDone(JSONObject result) {
        // The shared order is reset before the fail check, so a failed merge still leaves an empty
        // OrderModel.
        order = OrderModel.resetInstance();
        // fail
        if (result.has("fail")) {
            mergeOrderError(0);

            return;
        }

        // The server image path is taken from the new instance before its fields are filled.
        String server_path = order.initImagePath();

        order.product = Util.getJSONInt(result, "product", 0);
        order.product_num = 1;
        order.image_number = -1;
        order.image_filename = "";
        order.image_path = server_path;
        order.duplicate_num = Util.getJSONString(result, "duplicate_num", "");
        order.image_ISO = "";
        order.model_name = "";
        order.original_width = "";
        order.original_height = Util.getJSONString(result, "image_path", "");
        order.date_time = "";
        order.style_id = Util.getJSONString(result, "product_arr", "");
        order.caption = "";
        order.print_datetime = 0;
        order.device = DeviceInfo.model;
        order.os_ver = DeviceInfo.systemVersion;
        order.calendar1_stmonth = "";
        order.product_model = "";
        // merge_amount is read as a float and defaults to 0 when it is missing.
        order.cost = Util.getJSONFloat(result, "merge_amount", 0);
        order.count = 0;
        order.mode = 1;
        order.order_id = curOrderId;
        order.merge_order_id = Util.getJSONString(result, "merge_order_id", "");
        // Server lines are separated by semicolons, so "A;B" is shown as "A" and "B" on two lines.
        order.showStr = Util.getJSONString(result, "showstr", "").replace(";", "\n");
        AppInfo.productOrder = Util.getJSONString(result, "product_order", "");
        // Runs only after every field, order_id included, has been assigned.
        order.initOrderId();

        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main.navigate("Shipping", 1);
            }
        });
    }

    void goPrev() {
        Main.navigate("ChooseProduct", -1);
    }

    /**
     * Compares only hosts, case-insensitively. A null URL, or one with no host, gives false, so
     * the bridge stays closed.
     */
    private static boolean isCartHost(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(ServerURL.SHOP_CART).getHost());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            initWebView();
        } catch (Exception e) {
            FragmentActivity activity = getActivity();
            if (activity != null) Util.restartApp(activity);
        }
        return mView;
    }

    void initWebView() {
        final WebView webView = this.mView.findViewById(R.id.cart_content);
        try {
            // The request body is the form string built in the constructor, encoded as UTF-8
            // bytes.
            webView.postUrl(ServerURL.SHOP_CART, this.body.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        // Exposes the bridge to page scripts as window.JSInterface, the name that jsCode calls.
        webView.addJavascriptInterface(new JSInterface(), "JSInterface");
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                cartPageLoaded = isCartHost(url);
                Main.mSpinner.start();
            }

            public void onPageFinished(WebView view, String url) {
                // The flag is set again on finish so that the bridge state matches the page the
                // script is about to run in.
                cartPageLoaded = isCartHost(url);
                Main.mSpinner.stop();
                Util.updateBadge();
                // A "javascript:" URL runs jsCode in the current document and does not navigate
                // away from it.
                webView.loadUrl(jsCode);
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from subresources and frames are ignored; only a failed main document
                // shows the alert.
                if (!request.isForMainFrame()) {
                    return;
                }
                Main.mSpinner.stop();
                networkError();
            }

            public boolean shouldOverrideUrlLoading (WebView view, String url)
            {
                Intent intent;
                if (url.startsWith("intent://")) {
                    try {
                        // Clearing the component and selector makes the intent resolve only
                        // through its action, data and categories, not through a named target.
                        // NEW_TASK lets it start from a Context that is not an activity.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        if (intent != null) {
                            view.stopLoading();

                            PackageManager packageManager = Main.mContext.getPackageManager();
                            // When no activity matches, a fixed store page is opened through
                            // Util.openLink instead of the intent.
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                Main.mContext.startActivity(intent);
                            } else {
                                // no app can handle it: open the Messenger store page
                                Util.openLink("market://details?id=com.facebook.orca");
                            }
                        }

                        return true;
                    } catch (URISyntaxException e) {
                        // A malformed intent URI falls through to return false, so the WebView
                        // tries to load it itself.
                        e.printStackTrace();
                    }
                } else if (url.indexOf("continue_shop") != -1)
                {
                    view.stopLoading();

                    goPrev();

                    return true;
                } else if (url.startsWith("market://") ||
                         url.contains(".zip")) {
                    view.stopLoading();

                    Util.openLink(url);

                    return true;
                } else if (url.startsWith("mailto:")) {
                    view.stopLoading();

                  Util.openLink(url);

                    return true;
                }

                // All other URLs, including ordinary http(s) navigation, load inside the WebView.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true means the app handles the dialog. The page's script stays blocked
            // until result.confirm() is called, which happens only when OK is tapped.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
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

            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Cancel maps to result.cancel() and OK to result.confirm(), so the page's
                // confirm() returns false or true to match.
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
    }

    class JSInterface {
        @JavascriptInterface
        public void postMessage(String message) {
            // Messages are dropped unless the latest page event was on the cart host, so other
            // hosts loaded in this WebView cannot trigger login saving or order merging.
            if (!cartPageLoaded) return;
            onPostMessage(message);
        }
    }
}
