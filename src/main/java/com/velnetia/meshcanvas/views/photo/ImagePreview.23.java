package com.velnetia.meshcanvas.views.photo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preview screen for the chosen product and frames. It also runs the post-payment chain: Stripe
 * checkout, transaction status, transaction count, then mail, coupon, local cleanup, analytics and
 * log upload, and finally navigation.
 */
public class ImagePreview extends nuPhotoPage {

    String productGroup;
    OrderModel order;
    static View mView;
    FrameModels.FrameModel frameItem;
    ImageModels.ImageModel imageItem;

    String couponString;
    int sendMailCount;
    int sendMailMax;

    boolean filterBarVisible;
    boolean canvasPreviewVisible;
    boolean currencyTruncate;

    String currencyCode;
    String userStripeId;
    String stripeIdempotencyKey;

    int imgId;
    int setTxStatusNum;
    int setTxCountNum;
    boolean uploadLogDone;
    boolean useJPServer;

    public interface listCallback{
        boolean callback(FrameModels.FrameModel curVal);
    }

    public interface listCallbackInt{
        int callback(int curVal);
    }

    class BorderInfo {
        int net;
        int useCalendar;
        ArrayList<String> subBorder;
        ArrayList<FrameModels.Layout> layouts;
        String image;
        String imagePure;
    }

    class CanvasParam{
        public int width;
        public int height;
        public int widthJS;
        public int heightJS;
        public int widthRot;
        public int heightRot;
        public float borderRatio;
        public int maxWidthPreview;
        public int maxHeightPreview;

        public float outlineRatio;
    }

    class FontInfo {
        String font;
        String color;
        int    size;
        String align;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Double tap opens the border bar only when there is more than one border to pick from
            // and the filter bar is not showing.
            if (curBorderInfo.size() > 1 && !filterBarVisible) {
                toggleBorderBar();
            }
            return true;
        }
    }

    void toggleBorderBar() {

    }

    ArrayList<BorderInfo> curBorderInfo;

    void checkResize() {

        // imgId may point past the frame's images. In that case no warning is updated.
        if(imgId < frameItem.transformImg.size()) {
            FrameModels.FrameModel.TransformImg img = frameItem.transformImg.get(imgId);
            View warnView = mView.findViewWithTag("warn" + imgId);
            if (productGroup.equals("GROUP_CANVAS") && warnView != null && img != null) {
                int printWidth;
                switch (frameItem.layout.sid) {
                    case 8020:
                    case 8040:
                        printWidth = 2400;
                        break;
                    case 8021:
                    case 8042:
                        printWidth = 7200;
                        break;
                    case 8041:
                        printWidth = 3600;
                        break;
                    case 8043:
                        printWidth = 10800;
                        break;
                    case 8074:
                    case 8900:
                    case 8901:
                    case 8902:
                        printWidth = 2400;
                        break;
                    case 8058:
                    case 8060:
                    case 8062:
                    case 8064:
                    case 8066:
                    case 8068:
                    case 8070:
                    case 8072:
                        printWidth = 1906;
                        break;
                    case 8059:
                    case 8061:
                    case 8063:
                    case 8065:
                    case 8067:
                    case 8069:
                    case 8071:
                    case 8073:
                        printWidth = 1690;
                        break;
                    default:
                        // Unlisted layout sids get a print width of 1, which gives a near-zero
                        // upscale ratio, so they are treated as not low-res.
                        printWidth = 1;
                }

                // low resolution when the print width upscales the image beyond the allowed ratio
                boolean low = printWidth / (img.w / imageItem.ratio) * AppInfo.ratioLimitMargin > AppInfo.ratioLimit;

                if (low) {
                    // View changes must run on the UI thread. lowRes is updated there too, so the
                    // flag always matches the visible warning.
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            warnView.clearAnimation();
                            warnView.setVisibility(View.VISIBLE);
                            frameItem.lowRes = true;
                        }
                    });

                } else {
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            warnView.clearAnimation();
                            warnView.setVisibility(View.INVISIBLE);
                            frameItem.lowRes = false;
                        }
                    });
                }
            }
        }

    }

    /**
     * Returns the first frame the callback accepts, or null when none match or the list is empty.
     */
    FrameModels.FrameModel findFrame(ArrayList<FrameModels.FrameModel> list, listCallback callback) {
        FrameModels.FrameModel returnVal = null;

        for(int i = 0;i < list.size();i++) {
            if(callback.callback(list.get(i))) {
                returnVal = list.get(i);
                break;
            }
        }

        return returnVal;
    }

    /**
     * Returns the element with the smallest callback value, not the value itself. On ties the
     * earliest element is kept. The list must be non-empty, since list[0] is read unconditionally.
     */
    int minBy(int[] list, listCallbackInt callback) {
        int returnVal = list[0];
        int min = callback.callback(list[0]);
        int tempInt;
        for(int i = 1;i < list.length;i++) {
            tempInt = callback.callback(list[i]);
            if(tempInt < min) {
                min = tempInt;
                returnVal = list[i];
            }
        }

        return returnVal;
    }

    void setTxStatus() {

        // setTxStatusNum is never reset here. With a max of 3, attempts run at counts 0 through 3,
        // and after that the chain moves on to setTxCount without a confirmed status.
        if(setTxStatusNum> AppInfo.setTxStatusMax) {
            setTxCount();
        } else {
            Main.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Main.mSpinner.start();
                }
            });
            Util.updateLog("Set Tx status");

            Map<String, String> data =new HashMap(1);
            data.put("order_id", order.order_id);

            Util.ajax(new Util.ajaxArgs(ServerURL.SET_TX_STATUS, data, null, 0), new Util.ajaxCallback() {
                public void success(String res) {
                    // Any reply counts as success; the body is not checked.
                    setTxCount();
                }

                public void error(int code) {
                    setTxStatusNum++;
                    Util.updateLog("Set Tx status with internet error, retry #" + setTxStatusNum);
                    setTxStatus();
                }

                public void timeout(int code) {
                    setTxStatusNum++;
                    Util.updateLog("Set Tx status with internet timeout, retry #" + setTxStatusNum);
                    setTxStatus();
                }


                public void onProgress(int percent) {

                }

                public void complete() {

                }
            });
        }

    }

    void initStripe() {
        Util.updateLog("Stripe SDK init");

        // Called directly rather than through runOnUiThread, so initStripe is expected to run on
        // the UI thread.
        Main.mSpinner.start();

        // Truncating currencies send whole units cut toward zero, e.g. 1500.7 becomes "1500".
        // Other currencies send rounded minor units, e.g. 12.34 becomes "1234".
        String s = String.valueOf(currencyTruncate ? (int) order.amount : Math.round(order.amount * 100.0F));

        Map<String,String> data = new HashMap(6);
        data.put("token", userStripeId);
        data.put("amount", s);
        data.put("currency", currencyCode);
        data.put("order_id", order.order_id);
        data.put("app", "MeshCanvas App");
        data.put("use_customer", "true");
        // The JP server gets the key with a "meshcanvasjp:" prefix. The flag below selects that
        // server.
        data.put("update_key", useJPServer ? "meshcanvasjp:" + stripeIdempotencyKey : stripeIdempotencyKey);

        if(useJPServer) {
            data.put("use_jp_server", "true");
        }

        Util.ajax(new Util.ajaxArgs(ServerURL.STRIPE_CHECKOUT, data, null, 0), new Util.ajaxCallback() {

            public void success(String res) {
                Main.mSpinner.stop();

                try{
                    JSONObject jobj = new JSONObject(res);

                    // Only a present flag equal to 0 is success. If the failure reply lacks "msg",
                    // getString throws and the result falls to the parse-error path (1).
                    if(jobj.has("flag") && jobj.getInt("flag") == 0) {
                        Util.updateLog("Stripe SDK Success");
                        onStripeResult(0);
                    } else {
                        String msg = jobj.getString("msg");
                        Util.updateLog("Stripe SDK Fail: " + msg);
                        onStripeResult(3, msg);
                    }

                } catch (JSONException e) {
                    Util.updateLog("Stripe SDK parse error: " + res);
                    onStripeResult(1);
                }
            }

            public void error(int code) {
                Util.updateLog("Stripe SDK error");
                onStripeResult(1);
            }

            public void timeout(int code) {
                Util.updateLog("Stripe SDK timeout");
                onStripeResult(2);
            }

            public void onProgress(int percent) {

            }

            public void complete() {

            }
        });
    }

    /**
     * Codes: 0 success, 1 network or parse error, 2 timeout, anything else a server failure
     * carrying msg.
     */
    void onStripeResult(int res) {
        onStripeResult(res, "UNKNOWN ERROR OCCUR");
    }

    void onStripeResult(int res, String msg) {
        switch(res) {
            case 0:
                // Transaction bookkeeping starts before the success alert. Navigation after the
                // alert still waits for the log upload in setNavigator.
                setTxStatus();
                new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.pay_pay_pal_paymentSuccess)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                showReviewRequest();
                            }
                        })
                        .show();
                break;
            case 1:
                // Each failed attempt appends a letter, so the next checkout sends a different
                // update_key. Example: "k" becomes "kA" after a network error and "kAB" after a
                // later timeout.
                stripeIdempotencyKey = stripeIdempotencyKey + "A";

                new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.image_preview_stripe_network_error)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok)
                        .show();
                break;
            case 2:
                stripeIdempotencyKey = stripeIdempotencyKey + "B";

                new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.image_preview_stripe_network_timeout)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok)
                        .show();
                break;
            default:
                stripeIdempotencyKey = stripeIdempotencyKey + "C";

                new Alert("alert")
                        .setMsg(msg)
                        .setLeftButton(WordingModels.wordingCurrent.alert_ok)
                        .show();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press shows the canvas preview. Back leaves for the album only when the
        // preview is already visible or is disabled.
        if(canvasPreviewVisible || AppInfo.forceNoCanvasPreview) {
            goAlbum();
        } else {
            toggleCanvasPreview();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        Util.updateLog("ImagePreview onPause");
        // Once the order is finished the lists have been cleared, and saving here would write them
        // back.
        if(!AppInfo.orderFinish) {
            saveList();
        }
    }

    void initNaviBarPicker() {
    }

    void initTrimSwitcher() {
    }

    void initDimensionInfo() {
    }

    native void basicFilter(Bitmap bitmap, int mode, int amount, int width, int height, Context mContext);

    native byte [] specialFilter(Bitmap bitmap, String type, int brightness, int contrast, int saturation, int minimum, int difference, byte[] memory, Context mContext);

    void setTxCount() {
        // Same retry budget pattern as setTxStatus. When it is exhausted the order is still
        // finished locally.
        if(setTxCountNum> AppInfo.setTxCountMax) {
            setTxCountDone();
        } else {
            Main.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Main.mSpinner.start();
                }
            });
            Util.updateLog("Set Tx count");

            Map<String, String> data = new HashMap(2);
            data.put("app_index", AppInfo.appIndex);
            data.put("order_id", order.order_id);

            Util.ajax(new Util.ajaxArgs(ServerURL.SET_TX_COUNT, data, null, 0), new Util.ajaxCallback() {

                public void success(String res) {
                    try {
                        // The reply is a JSON array whose first object carries the flag. A
                        // non-zero flag or an unparsable reply is retried.
                        JSONObject jobj = (JSONObject) new JSONArray(res).get(0);
                        if (jobj.getInt("flag") == 0) {
                            setTxCountDone();
                        } else {
                            setTxCountNum++;
                            Util.updateLog("Set Tx count error, retry #" + setTxCountNum);
                            setTxCount();
                        }
                    } catch (JSONException e) {
                        setTxCountNum++;
                        Util.updateLog("Set Tx count with parse error, retry #" + setTxCountNum);
                        setTxCount();
                    }
                }

                public void error(int code) {
                    setTxCountNum++;
                    Util.updateLog("Set Tx count with internet error, retry #" + setTxCountNum);
                    setTxCount();
                }

                public void timeout(int code) {
                    setTxCountNum++;
                    Util.updateLog("Set Tx count with internet timeout, retry #" + setTxCountNum);
                    setTxCount();
                }


                public void onProgress(int percent) {

                }

                public void complete() {

                }
            });
        }
    }

    void setTxCountDone() {
        // Mail and coupon requests are fire-and-forget. Finishing the order does not wait for
        // them.
        sendEmailAfterPayment();

        // couponString must be non-null here. The stored couponCode is dropped only when a coupon
        // was actually applied.
        if (couponString.trim().length() > 0) {
            updateCouponQuick();

            if(Main.localStorage.contains("couponCode")) {
                Main.localStorageW.remove("couponCode").apply();
            }
        }

        // Set before the storage cleanup so that an onPause during or after it skips saveList and
        // does not restore the cleared lists.
        AppInfo.orderFinish = true;
        clearDBAfterPayment();
    }

    void updateCouponQuick() {
        Util.updateLog("Set coupon used");
        Map<String, String> data = new HashMap(2);
        data.put("order_id", order.order_id);
        data.put("cpid", couponString);

        Util.ajax(new Util.ajaxArgs(ServerURL.SET_COUNPON_USED, data, null, 0), new Util.ajaxCallback() {

            public void success(String res) {
            }

            public void error(int code) {

            }

            public void timeout(int code) {

            }


            public void onProgress(int percent) {

            }

            public void complete() {

            }
        });


    }

    void sendEmailAfterPayment() {
        // send mail background
        Util.updateLog("Send email");
        Util.NewLog("PayPayPal", "Send Mail");

        Map<String, String> data = new HashMap(3);
        data.put("app_index", AppInfo.appIndex);
        data.put("order_id", order.order_id);
        data.put("app", "1");

        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_ORDER_MAIL, data, null, 0), new Util.ajaxCallback() {

            public void success(String res) {
                Util.NewLog("PayPayPal", "Send Mail Done");
            }

            public void error(int code) {
                Util.NewLog("PayPayPal", "Send Mail Error");
                // Allows at most sendMailMax retries after the first send, i.e. sendMailMax + 1
                // requests in total.
                if(sendMailCount < sendMailMax) {
                    Util.NewLog("PayPayPal", "Send Mail Retry");
                    sendMailCount++;
                    sendEmailAfterPayment();
                }
            }

            public void timeout(int code) {
                Util.NewLog("PayPayPal", "Send Mail Timeout");
                if(sendMailCount < sendMailMax) {
                    Util.NewLog("PayPayPal", "Send Mail Retry");
                    sendMailCount++;
                    sendEmailAfterPayment();
                }
            }


            public void onProgress(int percent) {

            }

            public void complete() {

            }
        });
    }

    void clearDBAfterPayment() {
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Main.mSpinner.start();
            }
        });

        String productName = ProductInfo.curProduct.productName;
        Util.deleteImage(productName);

        // The removals are batched on the editor and written by the single apply below.
        Main.localStorageW.remove(productName + "ImageList");
        Main.localStorageW.remove(productName+"FrameList");

        if (Main.localStorage.contains(productName + "SpineEdited")) {
            Main.localStorageW.remove(productName + "SpineEdited");
        }
        Main.localStorageW.apply();

        if (getContext() != null) {
            try {
                double tempAmount;

                // Order amount converted to USD. Example: 3000 with toUSDRatio 30 gives 100.
                tempAmount = order.amount / AppInfo.toUSDRatio;
                AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                Bundle params = new Bundle();
                params.putString("fb_content",order.order_id);
                // Facebook gets the raw amount in JPY only when both the order and the configured
                // Facebook currency are JPY. Otherwise it gets the USD amount.
                if(currencyCode.equals("JPY") && AppInfo.fbCurrencyJP.equals("JPY")) {
                    logger.logPurchase(new BigDecimal((double) order.amount), Currency.getInstance(AppInfo.fbCurrencyJP), params);
                } else {
                    logger.logPurchase(new BigDecimal(tempAmount), Currency.getInstance("USD"), params);
                }



                if(AppInfo.useAppsFlyer) {
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_revenue", tempAmount);
                    eventValue.put("af_currency", "USD");
                    eventValue.put("af_order_id", order.order_id);
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "af_purchase", eventValue);
                }
                Util.NewLogFull("PayPayPal", "Payment Amount", (float) tempAmount);


                Bundle params2 = new Bundle();
                params2.putString("currency", "TWD");
                // The value is the USD amount times currency_ratio, labelled TWD. Example: 100 ×
                // 30 gives 3000.
                params2.putDouble("value", tempAmount * (double) AppInfo.currency_ratio);
                params2.putString("transaction_id", order.order_id);
                Main.mFirebaseAnalytics.logEvent("purchase", params2);

            } catch (Exception err) {
                // analytics errors are ignored
            }
        }

        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Main.mSpinner.stop();
            }
        });

        // Navigation depends on this upload: setNavigator waits for uploadLogDone.
        uploadLogAfterPayment();
    }



    void showReviewRequest() {
        // Counts every completed payment, whether or not the prompt is shown.
        int useCount = Main.localStorage.getInt("useCount", 0) + 1;
        Main.localStorageW.putInt("useCount", useCount).apply();

        // The prompt shows by default. "Ok" and "No" turn it off for good, while "Next time"
        // leaves it on.
        if(Main.localStorage.getBoolean("reviewRequest", true)) {
            new Alert("triple")
                    .setTitleText(WordingModels.wordingCurrent.image_preview_reviewRequestTitle)
                    .setMsg(WordingModels.wordingCurrent.image_preview_reviewRequestMsg)
                    .setLeftButton(WordingModels.wordingCurrent.image_preview_reviewRequestOk, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Util.NewLog("PayPayPal", "Rate App");
                            String playStoreUrl = "market://details?id=" + Main.mContext.getPackageName();
                            Intent reviewIntent = new Intent(Intent.ACTION_VIEW);
                            reviewIntent.setData(Uri.parse(playStoreUrl));
                            // Needed when starting an activity from a context that may not be an
                            // Activity.
                            reviewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Main.mContext.startActivity(reviewIntent);
                            Main.localStorageW.putBoolean("reviewRequest", false).apply();

                        }
                    })
                    .setMiddleButton(WordingModels.wordingCurrent.image_preview_reviewRequestNextTime, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Util.NewLog("PayPayPal", "Rate Later");
                        }
                    })
                    .setRightButton(WordingModels.wordingCurrent.image_preview_reviewRequestNo, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Util.NewLog("PayPayPal", "Rate Refuse");
                            Main.localStorageW.putBoolean("reviewRequest", false).apply();
                        }
                    })
                    .show();
        }

        setNavigator();
    }

    void setNavigator() {
        // Polls every 100 ms, with the spinner up, until the log upload's complete callback sets
        // uploadLogDone. Only then does it go to order history in ChooseProduct.
        if(uploadLogDone) {
            Main.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Main.mSpinner.start();
                    AppInfo.renewAppCaps = true;
                    AppInfo.scrollToOrderHistory = true;
                    Main.navigate("ChooseProduct", 1);
                }
            });
        } else {
            Main.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Main.mSpinner.start();
                }
            });
            Util.setTimeout(new Util.timeoutCallback(){
                public void runCallback() {
                    setNavigator();
                }
            }, 100);
        }
    }

    void uploadLogAfterPayment() {
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploadLog);
            }
        });
        Util.updateLog("Upload log");

        // writeLog returns the directory that holds the written userLog2.txt.
        String dir = Util.writeLog("userLog2.txt");
        Map<String, String> data = new HashMap(4);
        data.put("app_index", AppInfo.appIndex);
        data.put("destDir", "ToPrint\\" + order.image_path);
        data.put("login", "<UPLOAD_LOGIN>");
        data.put("pwd", "<UPLOAD_PASSWORD>");
        Map<String, String> files = new HashMap(3);
        files.put("uri", dir+"/userLog2.txt");
        files.put("type", "image/jpeg");
        files.put("field", "file");
        Util.ajax(new Util.ajaxArgs(useJPServer ? ServerURL.UPLOAD_IMAGE_SERVER_JP : ServerURL.UPLOAD_IMAGE_SERVER, data, files, 1), new Util.ajaxCallback() {

            public void success(String res) {
            }

            public void error(int code) {
                Util.updateLog("Upload log with internet error");
            }

            public void timeout(int code) {
                Util.updateLog("Upload log with internet timeout");
            }

            public void onProgress(int percent) {

            }

            // Runs after the upload finishes, whatever the result. It clears the log, stops the
            // spinner and releases setNavigator.
            public void complete() {
                Util.deleteLog();
                AppInfo.logInfo = "";

                Main.mSpinner.stop();
                uploadLogDone = true;
            }
        });
    }
}
