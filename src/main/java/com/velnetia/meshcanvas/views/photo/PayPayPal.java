/*
 * Runs the payment step for the current order. It POSTs the order to a payment page in a WebView
 * and injects a script after each page load; that script reports a result or cancel marker back
 * through a JavaScript bridge. The app then asks the server for the real transaction status,
 * polling on a timer with a retry prompt, and the first final verdict wins through
 * getTxStatusStop. On success it records the transaction count with bounded retries, sends the
 * order mail, clears the product's local data, logs the purchase, uploads the user log and
 * navigates away. On failure or cancel it resets the order id and goes back.
 */
package com.velnetia.meshcanvas.views.photo;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.appevents.AppEventsLogger;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All payment state lives in instance fields, so each new page instance starts with fresh counters
 * and a POST body bound to the order id current at construction.
 */
public class PayPayPal extends nuPhotoPage {

    /**
     * Root view returned by the base class, used to look up the header and the WebView.
     */
    View mView;
    /**
     * Script run in the page through a javascript: URL after every finished load.
     */
    String jsCode;
    OrderModel order;
    /**
     * Form-encoded POST body for the payment page, built once in the constructor and sent as UTF-8
     * in initWebView.
     */
    String body;

    // check transaction for n times
    int getTxStatusCount;
    // set transaction count for n times
    int setTxCountNum;
    // stop check transaction
    boolean getTxStatusStop;
    // transaction succeed or not
    boolean paymentSuccess;

    public PayPayPal() {
        mPageLayoutId = R.layout.pay_pay_pal;
        mContentLayoutId = R.id.pay_pay_pal_content;
        withHeader = true;
        withFooter = false;
        showNaviBar = false;

        // The script acts only on URLs containing one of two markers. On the mail result page it
        // scans the trans_result element's HTML for a fail or succeed token and posts payEnd,false
        // or payEnd,true. On the cancel page it posts cancel,click. On any other page it does
        // nothing, so injecting it after every load has no effect there.
        jsCode = "javascript: "
        
        + "var uri = location.href;"
        
        + "if (uri.indexOf('paypal_checkout_mail') >= 0) {"
        + "\tvar result = document.getElementById('trans_result').innerHTML;"
        + "\tif (result.indexOf('NUPHOTO_PAYMENT_FAIL') >= 0) {"
        + "\t\twindow.JSInterface.postMessage('payEnd,false');"
        + "\t}"
        + "\tif (result.indexOf('NUPHOTO_PAYMENT_SUCCEED') >= 0) {"
        + "\t\twindow.JSInterface.postMessage('payEnd,true');"
        + "\t}"
       
        + "} else if (uri.indexOf('paypal_cancel') >= 0) {"
        + "\twindow.JSInterface.postMessage('cancel,click');"
       
        + "};";
        

        // OrderModel is a shared singleton, so every request in this class reads whatever order_id
        // the shared instance holds at that moment; initOrderId in goPrev and in the failure path
        // changes it.
        order = OrderModel.getInstance();

        // Since order_id is read here, the POST in initWebView carries the id current when the
        // page object was built, not when its view was created.
        Map<String, String> params = new HashMap<>();
        params.put("order_id", order.order_id);
        params.put("app_index", AppInfo.appIndex);
        params.put("mode", "0");
        body = Util.genPostBody(params);

        getTxStatusCount = 0;
        setTxCountNum = 0;
        getTxStatusStop = false;
        paymentSuccess = false;
    }

    /**
     * Used only by the one-shot status check; its single OK button leaves the page through goPrev,
     * which also resets the order id.
     */
    void networkError() {
        new Alert("alert").setMsg(WordingModels.wordingCurrent.alert_networkErrorMsg).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
            public void onClick() {
                goPrev();
            }
        }).show();
    }

    /**
     * Only the first comma-separated token is read. The true or false after payEnd is ignored,
     * because the outcome is always taken from the server status check. For example 'payEnd,false'
     * still starts getTxStatus polling, and unknown tokens are dropped.
     */
    void onPostMessage(String message) {

        String params[] = message.split(",");

        // get cancel event
        if (params[0].equals("cancel")) {
            Util.NewLog("PayPayPal", "Cancel Payment");
            goPrev();
        }

        // get end event
        else if (params[0].equals("payEnd")) {
            Util.NewLog("PayPayPal", "Submit Payment");
            getTxStatus();
        }

    }

    // get transaction status
    void getTxStatus() {

        // The count is logged and then incremented before the request, so the retry prompt appears
        // after getTxStatusMax + 1 requests. With a max of 3, requests go out at counts 0 to 3,
        // and the fourth leaves the count at 4, which exceeds 3.
        Util.updateLog("Get Tx status #" + getTxStatusCount);
        getTxStatusCount++;

        Map<String, String> apiParams = new HashMap<>(2);
        apiParams.put("app_index", AppInfo.appIndex);
        apiParams.put("order_id", order.order_id);

        // Error and timeout only log; retrying is left to complete. Any reply reaching success
        // goes to getTxStatusDone, which always ends the payment and sets getTxStatusStop, so if
        // complete runs after it, the flag check stops further polling.
        Util.ajax(new Util.ajaxArgs(ServerURL.GET_TX_STATUS, apiParams, null, 0), new Util.ajaxCallback() {
            public void success(String data) {
                getTxStatusDone(data);
            }
            public void error(int status) {
                Util.updateLog("Get Tx status with internet error");
            }
            public void timeout(int status) {
                Util.updateLog("Get Tx status with internet timeout");
            }
            public void complete() {
                // payment neither succeed nor stop, check transaction status again
                if (paymentSuccess == false && getTxStatusStop == false) {
                    // Past the limit the user chooses: Cancel ends the payment as failed, and OK
                    // waits getTxStatusPeriod before another polling round.
                    if (getTxStatusCount > AppInfo.getTxStatusMax) {
                        // ask user to retry or not, if user ask to retry, retrive the transaction status after AppInfo.getTxStatusPeriod
                        new Alert("confirm").setMsg(WordingModels.wordingCurrent.pay_pay_pal_getTxStatusRetry).setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                            public void onClick() {
                                onPaymentEnd(false);
                            }
                        }).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            public void onClick() {
                                // Resetting before scheduling gives a whole new round of
                                // getTxStatusMax + 1 attempts.
                                getTxStatusCount = 0;
                                Util.setTimeout(new Util.timeoutCallback() {
                                    public void runCallback() {
                                        getTxStatus();
                                    }
                                }, AppInfo.getTxStatusPeriod);
                            }
                        }).show();
                    } else {
                        // retrieve the transaction status after AppInfo.getTxStatusPeriod
                        Util.setTimeout(new Util.timeoutCallback() {
                            public void runCallback() {
                                getTxStatus();
                            }
                        }, AppInfo.getTxStatusPeriod);
                    }
                }
            }
            public void onProgress(int progress) {

            }
            
        });
    }

    // retrive transaction status
    void getTxStatusOnce() {
        // Same request as getTxStatus but with no counting or rescheduling. A reply ends the
        // payment through getTxStatusDone, while an error or timeout shows networkError, which
        // leaves the page.
        Map<String, String> apiParams = new HashMap<>(2);
        apiParams.put("app_index", AppInfo.appIndex);
        apiParams.put("order_id", order.order_id);

        Util.ajax(new Util.ajaxArgs(ServerURL.GET_TX_STATUS, apiParams, null, 0), new Util.ajaxCallback() {
            public void success(String data) {
                getTxStatusDone(data);
            }
            public void error(int status) {
                networkError();
            }
            public void timeout(int status) {
                networkError();
            }
            public void complete() {

            }
            public void onProgress(int progress) {

            }
        });
    }

    // transaction done receiver, get payment status from server
    void getTxStatusDone(String data) {
        JSONObject reply;
        try {
            // The reply must be a JSON array whose first element is an object with an integer
            // flag. Flag 1 means paid; any other value or a parse failure counts as failed. For
            // example [{"flag":1}] succeeds, while [{"flag":0}] fails, and so does [], whose
            // get(0) throws JSONException.
            JSONArray jsData = new JSONArray(data);
            reply = (JSONObject) jsData.get(0);
            int payStatus = reply.getInt("flag");

            if (payStatus == 1) {
                paymentSuccess = true;
                onPaymentEnd(true);
            } else {
                paymentSuccess = false;
                onPaymentEnd(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            paymentSuccess = false;
            onPaymentEnd(false);
        }
    }

    // transaction done and can show the payment status
    void onPaymentEnd(final boolean success) {

        // prevent previous received multi success callback
        if (getTxStatusStop == true) {
            return;
        } else {
            // Set before any dialog, so later poll replies or a second page message return at
            // once. This class never sets the flag back to false, so each page instance ends the
            // payment only once.
            getTxStatusStop = true;
        }

        if (success) {
            Util.NewLog("PayPayPal", "Payment Success");
            Util.updateLog("Payment success");
        } else {
            Util.NewLog("PayPayPal", "Payment Fail");
            Util.updateLog("Payment failed");
        }

        String msg;
        if (success) {
            msg = WordingModels.wordingCurrent.pay_pay_pal_paymentSuccess;
        } else {
            msg = WordingModels.wordingCurrent.pay_pay_pal_paymentFailed;
        }

        // On success OK starts setTxCount, which chains to mail, cleanup and navigation. On
        // failure it resets the order id, and goPrev then resets it again and navigates back.
        new Alert("alert").setMsg(msg).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
            public void onClick() {
                if (success) {
                    setTxCount();
                } else {
                    order.initOrderId();
                    goPrev();
                }
            }
        }).show();
    }

    /**
     * Retries recursively until the server replies flag 0 or setTxCountNum exceeds setTxCountMax;
     * in both cases setTxCountDone runs, so the order completes even when no attempt succeeded.
     * With a max of 2, requests go out at counts 0, 1 and 2, and the call at 3 finishes without a
     * request.
     */
    void setTxCount() {

        if (setTxCountNum > AppInfo.setTxCountMax) {
            setTxCountDone();
            return;
        }

        // The spinner is started before each attempt and is only stopped later, inside clearDB.
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Main.mSpinner.start();
            }
        });

        Util.updateLog("Set Tx count");

        Map<String, String> apiParams = new HashMap<>(2);
        apiParams.put("app_index", AppInfo.appIndex);
        apiParams.put("order_id", order.order_id);

        Util.ajax(new Util.ajaxArgs(ServerURL.SET_TX_COUNT, apiParams, null, 0), new Util.ajaxCallback() {
            public void success(String data) {
                try {
                    JSONArray jsData = new JSONArray(data);
                    JSONObject reply = (JSONObject) jsData.get(0);
                    int setTxCountStatus = reply.getInt("flag");

                    // set order transaction success
                    if (setTxCountStatus == 0) {
                        setTxCountDone();
                    }

                    // error
                    else {
                        // A bad flag, a parse failure, a network error and a timeout each add one
                        // retry and call setTxCount again at once, with no delay between attempts.
                        setTxCountNum = setTxCountNum + 1;
                        Util.updateLog("Set Tx count error, retry #" + setTxCountNum);
                        // set order transaction again
                        setTxCount();
                    }
                } catch (JSONException e) {
                    setTxCountNum = setTxCountNum + 1;
                    Util.updateLog("Set Tx count with parse error, retry #" + setTxCountNum);
                    // set order transaction again
                    setTxCount();
                }
            }
            public void error(int status) {
                setTxCountNum = setTxCountNum + 1;
                Util.updateLog("Set Tx count with internet error, retry #" + setTxCountNum);
                // set order transaction again
                setTxCount();
            }
            public void timeout(int status) {
                setTxCountNum = setTxCountNum + 1;
                Util.updateLog("Set Tx count with internet timeout, retry #" + setTxCountNum);
                // set order transaction again
                setTxCount();
            }
            public void complete() {

            }
            public void onProgress(int progress) {

            }
        });
    }

    // finish set order transaction
    void setTxCountDone() {

        // send order email
        sendEmail();

        // finish order
        AppInfo.orderFinish = true;

        // clear data in phone
        clearDB();
    }

    // send order email
    void sendEmail() {
        // Fire-and-forget: nothing waits for the result, so setTxCountDone goes on to mark the
        // order finished and clear local data while this request is in flight. Failures are only
        // logged.
        Util.updateLog("Send email");

        Map<String, String> apiParams = new HashMap<>(3);
        apiParams.put("app_index", AppInfo.appIndex);
        apiParams.put("order_id", order.order_id);
        apiParams.put("app", "1");

        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_ORDER_MAIL, apiParams, null, 0), new Util.ajaxCallback() {
            public void success(String data) {

            }
            public void error(int status) {
                Util.updateLog("Send email with internet error");
            }
            public void timeout(int status) {
                Util.updateLog("Send email with internet timeout");
            }
            public void complete() {

            }
            public void onProgress(int progress) {

            }
        });
    }

    // clear data in phone
    void clearDB() {

        // Runs cleanup, analytics, log upload, the review prompt and navigation in that order. The
        // order id must still be set here because it is appended to orderList.
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Main.mSpinner.start();
            }
        });

        // remove out-dated image
        String productName = ProductInfo.curProduct.productName;
        // Stored keys are prefixed with the product name, so only the current product's images,
        // image list, frame list and spine flag are removed.
        Util.deleteImage(productName);

        // reset imageList, frameList and spine edit flag
        Main.localStorageW.remove(productName + "ImageList");
        Main.localStorageW.remove(productName + "FrameList");
        if (Main.localStorage.contains(productName + "SpineEdited")) {
            Main.localStorageW.remove(productName + "SpineEdited");
        }
        Main.localStorageW.apply();

        // reset orderList (add current order id into orderList)
        String orderList = Main.localStorage.getString("orderList", "");
        if (orderList.length() > 0) {
            orderList += ",";
        }
        orderList += order.order_id;
        Main.localStorageW.putString("orderList", orderList);
        Main.localStorageW.apply();

        // The purchase is logged only while the page still has a context. The amount is converted
        // by dividing by toUSDRatio: an amount of 300 with a ratio of 30 logs 10.0 USD to
        // AppEventsLogger and to Util.NewLogFull.
        if (getContext() != null) {
            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            double orderAmountUSD = order.amount / AppInfo.toUSDRatio;
            logger.logPurchase(new BigDecimal(orderAmountUSD), Currency.getInstance("USD"));
            Util.NewLogFull("PayPayPal", "Payment Amount", (float) orderAmountUSD);
        }

        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Main.mSpinner.stop();
            }
        });

        uploadLog();

        // useCount grows by one per finished order. While reviewRequest is missing or true, the
        // three-button prompt shows on every even count, such as the 2nd and 4th orders. Rate and
        // No store reviewRequest false, so the prompt stops; Later leaves it on.
        int useCount = Main.localStorage.getInt("useCount", 0) + 1;
        Main.localStorageW.putInt("useCount", useCount).apply();
        if (Main.localStorage.getBoolean("reviewRequest", true) && (useCount % 2 == 0)) {
            Alert reviewAlert = new Alert("triple");
            reviewAlert.setTitleText(WordingModels.wordingCurrent.image_preview_reviewRequestTitle)
                    .setMsg(WordingModels.wordingCurrent.image_preview_reviewRequestMsg)
                    .setLeftButton(WordingModels.wordingCurrent.image_preview_reviewRequestOk, new Alert.AlertJListener() {
                                public void onClick() {
                                    Util.NewLog("PayPayPal", "Rate App");
                                    final String appPackageName = Main.mContext.getPackageName();
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The market URI with this package name opens the app's store
                                    // listing.
                                    intent.setData(Uri.parse("market://details?id=" + appPackageName));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Main.mContext.startActivity(intent);
                                    Main.localStorageW.putBoolean("reviewRequest", false).apply();
                                }
                            }
                    )
                    .setMiddleButton(WordingModels.wordingCurrent.image_preview_reviewRequestNextTime, new Alert.AlertJListener() {
                                public void onClick() {
                                    Util.NewLog("PayPayPal", "Rate Later");

                                }
                            }
                    )
                    .setRightButton(WordingModels.wordingCurrent.image_preview_reviewRequestNo, new Alert.AlertJListener() {
                                public void onClick() {
                                    Util.NewLog("PayPayPal", "Rate Refuse");
                                    Main.localStorageW.putBoolean("reviewRequest", false).apply();
                                }
                            }
                    )
                    .show();
        }

        setNavigator();

    }

    /**
     * Returns true when Util.isOnline reports a connection. Otherwise it stops the spinner and
     * shows the network alert before returning false. The keyboard is dismissed in both cases.
     */
    boolean checkOnLine() {
        Util.dismissKeyboard();
        boolean networkOn = Util.isOnline();
        if (networkOn) {
            return true;
        }
        Main.mSpinner.stop();
        new Alert("alert").setMsg(WordingModels.wordingCurrent.alert_networkErrorMsg).show();
        return false;
    }

    // set navigator when finish order
    void setNavigator() {
        // Navigation runs on the UI thread through the activity. OrderList is chosen only when the
        // device is online and forceNoCanvasPreview is set. When offline, checkOnLine shows its
        // alert and the user still lands on ChooseProduct.
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Main.mSpinner.start();

                // force navigator to re-render
                AppInfo.renewAppCaps = true;
                if (checkOnLine() && AppInfo.forceNoCanvasPreview) {
                    Main.navigate("OrderList", 1);
                } else {
                    Main.navigate("ChooseProduct", 1);
                }
            }
        });
    }

    // upload log
    void uploadLog() {

        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploadLog);
            }
        });

        Util.updateLog("Upload log");
        // The log is written to userLog2.txt first, and the returned directory plus that file name
        // becomes the upload's uri. destDir puts it under ToPrint, a backslash, then the order's
        // image path.
        String logPath = Util.writeLog("userLog2.txt");

        Map<String, String> apiParams = new HashMap<>(4);
        apiParams.put("app_index", AppInfo.appIndex);
        apiParams.put("destDir", "ToPrint\\" + order.image_path);
        apiParams.put("login", "UPLOAD_LOGIN_PLACEHOLDER");
        apiParams.put("pwd", "UPLOAD_PASSWORD_PLACEHOLDER");

        Map<String, String> formData = new HashMap<>(3);
        formData.put("uri", logPath + "/userLog2.txt");
        formData.put("type", "image/jpeg");
        formData.put("field", "file");

        // The final ajaxArgs value is 1 here, with formData sending the file, where every other
        // request in this class passes 0 and no form data.
        Util.ajax(new Util.ajaxArgs(ServerURL.UPLOAD_IMAGE_SERVER, apiParams, formData, 1), new Util.ajaxCallback() {
            public void success(String data) {

            }
            public void error(int status) {
                Util.updateLog("Upload log with internet error");
            }
            public void timeout(int status) {
                Util.updateLog("Upload log with internet timeout");
            }
            // Runs whatever the outcome: the local log file and AppInfo.logInfo are cleared and
            // the spinner stops.
            public void complete() {
                Util.deleteLog();
                AppInfo.logInfo = "";
                Main.mSpinner.stop();
            }
            public void onProgress(int progress) {

            }
        });
    }

    /**
     * Clears the order id through initOrderId before leaving. The navigation target and its second
     * argument depend on forceNoCanvasPreview.
     */
    void goPrev() {
        order.initOrderId();
        Util.NewLog("PayPayPal", "Go Back");

        if (AppInfo.forceNoCanvasPreview) {
            Main.navigate("PayPayPal", -2);
        } else {
            Main.navigate("ImagePreview", -1);
        }

    }

    /**
     * Header and WebView are set up only after the base class has returned the layout, since both
     * are looked up in mView; the payment POST starts as soon as initWebView runs.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        renderHeader();
        initWebView();
        Util.NewLog("PayPayPal", "Page Ready");
        return mView;
    }

    /**
     * The header's back button shares goPrev with the hardware back key.
     */
    void renderHeader() {
        ((Header) mView.findViewById(R.id.pay_pay_pal_header)).setTitle(WordingModels.wordingCurrent.pay_pay_pal_headerTitle).setPrevButton(R.string.pay_pay_pal_headerPrev, new Header.HeaderListener() {
            public void onClick() {
                goPrev();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    void initWebView() {
        final WebView webView = mView.findViewById(R.id.pay_pay_pal_content);
        try {
            // UTF-8 is a charset every Java runtime must support, so getBytes does not throw here.
            webView.postUrl(ServerURL.PAY_PAL, body.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);

        // Exposes JSInterface as window.JSInterface, the name jsCode calls postMessage on.
        webView.addJavascriptInterface(new JSInterface(), "JSInterface");

        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Main.mSpinner.start();
            }
            // Re-injects jsCode after every finished load, so each page reached in the flow is
            // checked for the result and cancel markers.
            public void onPageFinished(WebView view, String url) {
                Main.mSpinner.stop();
                webView.loadUrl(jsCode);
            }
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) {
                    return;
                }
                Main.mSpinner.stop();
                Util.NewLog("PayPayPal", "Page Error");
                // This makes one status check instead of the polling loop, and a network failure
                // here leaves the page. This overload of onReceivedError is also called for failed
                // subresources, which are ignored above.
                getTxStatusOnce();
            }
        });

        // overwrite the native js alert(str) and confirm(str)
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView the dialog is handled here. The page's script waits
            // until result.confirm or result.cancel is called from the matching button.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new Alert("alert").setMsg(message).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    public void onClick() {
                        result.confirm();
                    }
                }).show();
                return true;
            }
            // Cancel maps to result.cancel, so the page's confirm() returns false; OK makes it
            // return true.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new Alert("confirm").setMsg(message).setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                    public void onClick() {
                        result.cancel();
                    }
                }).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    public void onClick() {
                        result.confirm();
                    }
                }).show();
                return true;
            }
        });

    }

    // javascript interface
    class JSInterface {
        @JavascriptInterface
        public void postMessage(String message) {
            onPostMessage(message);
        }
    }

    /**
     * Hardware back acts like the header's back button: it resets the order id and navigates away
     * even while a status check may still be in progress.
     */
    public void onBackPressed() {
        goPrev();
    }

}
