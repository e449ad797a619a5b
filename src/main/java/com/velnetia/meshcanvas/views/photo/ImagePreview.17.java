package com.velnetia.meshcanvas.views.photo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AddressModels;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.PaymentModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePreview extends nuPhotoPage {
    ImageModels imageList;
    FrameModels.FrameModel frameItem;
    int canvasNum, imgId, txtId, curFrameOrder;
    boolean drawing, upload;

    String
        productName, productGroup,
        currencyCode, couponString, stripeIdempotencyKey;

    OrderModel order;
    AddressModels addressList;
    PaymentModels paymentList;

    boolean useFullName, useJPServer;

    boolean uploadLogDone;
    int deliverType, rewardUsed, meshNum;
    String sharerId, amountMsg, parseError;

    String[] pageNameList;

    FrameLayout mStripeWrapper;

    Animation showStripeWrapper;

    /**
     * Builds the order from stored user details when forceNoCanvasPreview is set, otherwise from
     * the active payment and address entries, then posts it. Each call regenerates the order id
     * first.
     */
    void uploadOrder() {
        order.initOrderId();
        int sft = deliverType;

        // Shipping choice is sent only for US receivers (an unset country counts as US), when the
        // choice is shown and meshNum is within usShipNum. Otherwise ship_way is 0.
        if (meshNum > AppInfo.usShipNum
            || !AppInfo.showShippingChoice
            || !Main.localStorage.getString("receiverCountry", "US").equals("US")) {
            sft = 0;
        }

        if (AppInfo.forceNoCanvasPreview) {
            order.product_num = 1;

            order.uname = Main.localStorage.getString("userFirstName", "");
            order.uname_l = Main.localStorage.getString("userLastName", "");
            order.utel = "";
            order.umail = Main.localStorage.getString("userEmail", "").trim();

            order.rec_name = "";
            order.rec_name_l = "";
            order.rec_address = "";
            order.rec_phone = "";
            // Receiver country falls back to geoCountry when none is stored, then to "US".
            order.rec_country = Main.localStorage.getString("receiverCountry", "").length() > 0
                ? Main.localStorage.getString("receiverCountry", "")
                : Main.localStorage.getString("geoCountry", "US");
            order.rec_company = "";
            order.rec_county = "";
            order.rec_zip = "";
            order.ship_way = sft;
            order.tel_country = "";
            order.tx_status = 13;
            order.tx_type = 20;
            // This path sends a zero amount and blank address fields, so the success handler adds
            // to the cart instead of opening payment.
            order.amount = 0F;
            order.bank_id = "";
            order.item_number = "";
            order.deliver_fee = "";
            order.amount_msg = amountMsg;
            order.receipt_no = "";
            order.cpid = "";
            order.coin_used = "";
            order.coin_add = "";
            order.prime_join = 0;
            order.prime_cnt = 0;
            order.prime_cnt_add = "";
        } else {
            PaymentModels.PaymentModel payment = this.paymentList.getById(this.paymentList.activeId);
            AddressModels.AddressModel address = this.addressList.getById(this.addressList.activeId);

            // With full names the whole name goes in the first-name field and the last-name field
            // is sent empty.
            if (useFullName) {
                this.order.uname = payment.fullName;
                this.order.uname_l = "";
                this.order.rec_name = address.fullName;
                this.order.rec_name_l = "";
            } else {
                this.order.uname = payment.firstName;
                this.order.uname_l = payment.lastName;
                this.order.rec_name = address.firstName;
                this.order.rec_name_l = address.lastName;
            }

            this.order.utel = address.phone;
            this.order.umail = payment.email.trim();

            // Shipping
            this.order.rec_address = address.address1;
            this.order.rec_address2 = address.address2;
            this.order.rec_city = address.city;
            // A number already containing "+" is used as is. Otherwise the country code is
            // prefixed, e.g. phoneCode "1" and phone "5550100" give "+15550100".
            this.order.rec_phone = address.phone.contains("+") ? address.phone : "+" + address.phoneCode + address.phone;
            this.order.rec_country = address.countryCode;
            this.order.rec_company = address.stateSelectCode;
            // Free-typed state text is used only when no state was picked from the list.
            this.order.rec_county = address.stateSelectE.length() == 0 ? address.stateInput : address.stateSelectE;
            this.order.rec_zip = address.zipCode;
            this.order.ship_way = sft;
            this.order.tel_country = "";
            this.order.tx_status = 0;
            this.order.tx_type = 20;
            this.order.amount = order.cost;
            this.order.bank_id = "";
            this.order.item_number = "";
            // Float.toString(0F) sends "0.0", while the other branch sends "" for the same field.
            this.order.deliver_fee = Float.toString(0F);
            this.order.amount_msg = amountMsg;
            this.order.receipt_no = "";
            this.order.cpid = couponString;

            this.order.coin_used = Float.toString(0F);
            this.order.coin_add = "";
            this.order.prime_join = 0;
            this.order.prime_cnt = 0;
            this.order.prime_cnt_add = "+0";
        }

        // public_count is sent as "" rather than "0" when no image is public.
        int publicCount = 0;
        for (int i = 0; i < imageList.size(); i++) {
            if (((ImageModels.ImageModel) imageList.get(i)).isPublic) {
                publicCount++;
            }
        }

        Map<String, String> params = new HashMap<>(62);
        params.put("app", order.app);
        params.put("order_id", order.order_id);
        params.put("app_index", order.app_index);
        params.put("product", Integer.toString(order.product));
        params.put("product_num", Integer.toString(order.product_num));
        params.put("uname", order.uname);
        params.put("uname_l", order.uname_l);
        params.put("utel", order.utel);
        params.put("umail", order.umail);
        params.put("rec_name", order.rec_name);
        params.put("rec_name_l", order.rec_name_l);
        params.put("rec_address", order.rec_address);
        params.put("rec_address2", order.rec_address2);
        params.put("rec_city", order.rec_city);
        params.put("rec_phone", order.rec_phone);
        params.put("rec_country", order.rec_country);
        params.put("rec_company", order.rec_company);
        params.put("rec_county", order.rec_county);
        params.put("rec_zip", order.rec_zip);
        params.put("ship_way", Integer.toString(order.ship_way));
        params.put("tel_country", order.tel_country);
        params.put("image_number", Integer.toString(order.image_number));
        params.put("image_filename", order.image_filename);
        params.put("image_path", order.image_path);
        params.put("duplicate_num", order.duplicate_num);
        params.put("image_ISO", order.image_ISO);
        params.put("model_name", order.model_name);
        params.put("original_width", order.original_width);
        params.put("original_height", order.original_height);
        params.put("date_time", order.date_time);
        params.put("style_id", order.style_id);
        params.put("caption", order.caption);
        params.put("tx_status", Integer.toString(order.tx_status));
        params.put("tx_type", Integer.toString(order.tx_type));
        params.put("print_datetime", Integer.toString(order.print_datetime));
        params.put("amount", Float.toString(order.amount));
        params.put("ver_no", order.ver_no);
        params.put("device", order.device);
        params.put("os_ver", order.os_ver);
        params.put("bank_id", order.bank_id);
        params.put("item_number", order.item_number);
        params.put("onemore", order.onemore);
        params.put("style_ver", Integer.toString(order.style_ver));
        params.put("merge_order_id", order.merge_order_id);
        params.put("deliver_fee", order.deliver_fee);
        params.put("amount_msg", order.amount_msg);
        params.put("mode", Integer.toString(order.mode));
        params.put("receipt_no", order.receipt_no);
        params.put("cpid", order.cpid);
        params.put("coin_used", order.coin_used);
        params.put("coin_add", order.coin_add);
        params.put("prime_join", Integer.toString(order.prime_join));
        params.put("prime_cnt", Integer.toString(order.prime_cnt));
        params.put("prime_cnt_add", order.prime_cnt_add);
        params.put("calendar1_stmonth", order.calendar1_stmonth);
        params.put("product_model", order.product_model);
        params.put("resp", Integer.toString(AppInfo.comp_resp));
        params.put("currency", currencyCode);
        params.put("user_id", AppInfo.uniqueId);
        params.put("sharer_id", sharerId);
        params.put("tile_used", Integer.toString(rewardUsed));
        params.put("bank_name", Main.localStorage.getString("FBAdString", ""));
        params.put("public_count", publicCount > 0 ? Integer.toString(publicCount) : "");

        // The idempotency key follows the order id. Every call and every failure regenerates that
        // id, so a retry never reuses an old key.
        stripeIdempotencyKey = order.order_id;

        Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploadOrder);
        Util.updateLog("Upload order");
        Util.ajax(new Util.ajaxArgs(useJPServer ? ServerURL.SET_ORDER_INFO_SERVER_JP : ServerURL.SET_ORDER_INFO_SERVER, params, null, 1), new Util.ajaxCallback() {
            @Override
            public void success(String js) {
                boolean errFlag = false;
                // The raw response is kept before parsing, so it is still held when parsing
                // throws.
                parseError = js;
                try {
                    Util.NewLog("ImagePreview", "Upload Order");
                    JSONArray jsArray = new JSONArray(js);
                    // Only flag 0 counts as success. An empty array or a missing "flag" throws
                    // JSONException, which takes the parse-error path.
                    if (((JSONObject) jsArray.get(0)).getInt("flag") != 0) {
                        sendErrorOrderMail(0);
                        Util.NewLog("ImagePreview", "Upload Order Flag1");
                        errFlag = true;
                    } else {
                        // On the error path the spinner is stopped further down instead.
                        Main.mSpinner.stop();
                        boolean areOrdersExist;
                        // Order ids are kept as one comma-joined string, e.g. "A1" plus "B2" gives
                        // "A1,B2". The id is recorded before any payment is taken.
                        String oList = Main.localStorage.getString("orderList", "");
                        areOrdersExist = oList.length() > 0;
                        if (areOrdersExist) {
                            oList += ",";
                        }
                        oList += order.order_id;

                        Main.localStorageW.putString("orderList", oList);
                        Main.localStorageW.apply();

                        // The cart path sends the order mail at once. Local data is cleared only
                        // after the user taps OK.
                        if (AppInfo.forceNoCanvasPreview) {
                            new Alert("alert")
                                .setMsg(WordingModels.wordingCurrent.image_preview_addToCartMsg)
                                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        AppInfo.orderFinish = true;
                                        clearDB();
                                    }
                                })
                                .show();

                            sendEmail();
                        } else {
                            Util.NewLog("ImagePreview", "Go PayPal");

                            uploadLogDone = false;
                            // Analytics are logged only while a context is available; payment
                            // continues either way.
                            boolean isfbAppRegistered = getContext() != null;
                            if (isfbAppRegistered) {
                                // For example, an amount of 300 with toUSDRatio 30 is reported as
                                // 10 USD.
                                double paymentPriceInUSD = order.amount / AppInfo.toUSDRatio;

                                AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                                Bundle parameters = new Bundle();
                                // The amount is reported in JPY only when both the order currency
                                // and fbCurrencyJP are JPY. Otherwise the converted USD value is
                                // used.
                                if (currencyCode.equals("JPY") && AppInfo.fbCurrencyJP.equals("JPY")) {
                                    double paymentPriceInJPY = order.amount;
                                    parameters.putString("fb_currency", "JPY");
                                    logger.logEvent("fb_mobile_initiated_checkout", paymentPriceInJPY, parameters);
                                } else {
                                    parameters.putString("fb_currency", "USD");
                                    logger.logEvent("fb_mobile_initiated_checkout", paymentPriceInUSD, parameters);
                                }

                                boolean useAppsFlyer = AppInfo.useAppsFlyer;
                                if (useAppsFlyer) {
                                    Map<String, Object> eventValue_al = new HashMap<>();
                                    eventValue_al.put("af_price", paymentPriceInUSD);
                                    eventValue_al.put("af_currency", "USD");
                                    AppsFlyerLib.getInstance().trackEvent(getContext(), "af_initiated_checkout", eventValue_al);
                                }

                                Bundle firebaseParams = new Bundle();
                                firebaseParams.putString("currency", "TWD");
                                // The Firebase value is the USD amount times currency_ratio,
                                // labelled TWD.
                                firebaseParams.putDouble("value", paymentPriceInUSD * AppInfo.currency_ratio);
                                Main.mFirebaseAnalytics.logEvent("begin_checkout", firebaseParams);
                            }

                            double valueToSum = order.amount;

                            // A zero or negative total skips Stripe and marks the transaction
                            // directly.
                            if (valueToSum > 0) {
                                updateStripeWrapper();
                                mStripeWrapper.startAnimation(showStripeWrapper);
                            } else {
                                setTxStatus();

                                Util.NewLog("PayPayPal", "Zero Pay");
                                new Alert("alert")
                                    .setMsg(WordingModels.wordingCurrent.pay_pay_pal_paymentSuccess)
                                    .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            showReviewRequest();
                                        }
                                    })
                                    .show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    sendErrorOrderMail(1);
                    errFlag = true;
                    Util.NewLog("ImagePreview", "Upload Order ParseError");
                    e.printStackTrace();
                }

                // A fresh order id is drawn so that a resubmission is not treated as the failed
                // attempt.
                if (errFlag) {
                    Main.mSpinner.stop();
                    Util.updateLog("Upload order error");
                    order.initOrderId();
                    abortUpload();
                    new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.image_preview_uploadOrderErrorMsg)
                        .show();
                }
            }

            @Override
            public void error(int code) {
                Main.mSpinner.stop();
                Util.updateLog("Upload order with internet error");
                order.initOrderId();
                abortUpload();
                new Alert("alert")
                    .setMsg(WordingModels.wordingCurrent.image_preview_uploadOrderNetworkErrorMsg)
                    .show();
            }

            @Override
            public void timeout(int code) {
                Main.mSpinner.stop();
                Util.updateLog("Upload order with internet timeout");
                order.initOrderId();
                abortUpload();
                new Alert("alert")
                    .setMsg(WordingModels.wordingCurrent.image_preview_uploadOrderNetworkErrorMsg)
                    .show();
            }

            @Override
            public void onProgress(int percent) {}

            @Override
            public void complete() {}
        });
    }

    /**
     * Fire-and-forget: failures are only logged and never retried or shown to the user.
     */
    void sendEmail() {
        Util.updateLog("Send email");

        Map<String, String> params = new HashMap<>(3);
        params.put("app_index", AppInfo.appIndex);
        params.put("order_id", order.order_id);
        params.put("app", "1");

        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_ORDER_MAIL, params, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String js) {}

            @Override
            public void error(int code) {
                Util.updateLog("Send email with internet error");
            }

            @Override
            public void timeout(int code) {
                Util.updateLog("Send email with internet timeout");
            }

            @Override
            public void onProgress(int percent) {}

            @Override
            public void complete() {}
        });
    }

    /**
     * Removes this product's stored images and frame data, counts a use, may ask for a review,
     * then returns to the shop cart.
     */
    void clearDB() {
        Main.mSpinner.start();

        String pName = ProductInfo.curProduct.productName;

        Util.deleteImage(pName);
        Main.localStorageW.remove(pName + "ImageList");
        Main.localStorageW.remove(pName + "FrameList");
        if (Main.localStorage.contains(pName + "SpineEdited")) {
            Main.localStorageW.remove(pName + "SpineEdited");
        }
        Main.localStorageW.apply();

        Main.mSpinner.stop();

        int useCount = Main.localStorage.getInt("useCount", 0);

        // A count of 0 stays 0; only a count that has already started grows.
        if (useCount > 0) {
            useCount += 1;
        }

        Main.localStorageW.putInt("useCount", useCount).apply();

        // The prompt keeps appearing until the user picks OK or No. "Next time" leaves the flag as
        // it is. Navigation below does not wait for a button.
        if (Main.localStorage.getBoolean("reviewRequest", true)) {
            new Alert("triple")
                .setTitleText(WordingModels.wordingCurrent.image_preview_reviewRequestTitle)
                .setMsg(WordingModels.wordingCurrent.image_preview_reviewRequestMsg)
                .setLeftButton(WordingModels.wordingCurrent.image_preview_reviewRequestOk, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        String url = "market://details?id=" + Main.mContext.getPackageName();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Main.mContext.startActivity(i);

                        Main.localStorageW
                            .putBoolean("reviewRequest", false)
                            .apply();
                    }
                })
                .setMiddleButton(WordingModels.wordingCurrent.image_preview_reviewRequestNextTime, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {}
                })
                .setRightButton(WordingModels.wordingCurrent.image_preview_reviewRequestNo, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        Main.localStorageW
                            .putBoolean("reviewRequest", false)
                            .apply();
                    }
                })
                .show();
        }

        // The spinner is started again and left running for the navigation.
        Main.mSpinner.start();
        AppInfo.renewAppCaps = true;
        Main.navigate("ShopCart", 1);
    }

    void updateText() {
        // Ignored while a draw or upload is running. drawing is set before any work so that
        // re-entry is blocked.
        if (drawing || upload) return;
        drawing = true;

        ArrayList<FrameModels.FrameModel.ContentTxt> frameTxt = frameItem.contentTxt;

        // On the cover frame of books, the title in box 0 is copied (newlines turned to spaces)
        // into box 1 for note1 or box 2 for other books. book5 gets no copy. Copying stops once
        // that target box has been edited.
        if (productGroup.equals("GROUP_BOOK") && curFrameOrder == 0) {
            if (txtId == 0 && !Main.localStorage.getBoolean(productName + "SpineEdited", false)) {
                if (productName.equals("note1")) {
                    frameTxt.get(1).text = frameTxt.get(0).text.replace("\n", " ");
                }
                else if (!productName.equals("book5")) {
                    frameTxt.get(2).text = frameTxt.get(0).text.replace("\n", " ");
                }
            }

            // Editing the target box itself sets the flag, so later title edits stop overwriting
            // it.
            if (productName.equals("note1")) {
                if (txtId == 1) {
                    Main.localStorageW.putBoolean(productName + "SpineEdited", true).apply();
                }
            }
            else if (!productName.equals("book5")) {
                if (txtId == 2) {
                    Main.localStorageW.putBoolean(productName + "SpineEdited", true).apply();
                }
            }
        }

        Util.updateLog("Update text on frame #" + curFrameOrder
                + " text box #" + txtId
                + " with font: " + frameTxt.get(txtId).font
                + ", size: " + frameTxt.get(txtId).size + "px");

        // The frame must be uploaded again and its thumbnail redrawn after any text change.
        frameItem.uploaded = false;
        frameItem.thumbNeedUpdate = true;

        // A text box with negative height needs the images reloaded
        boolean canGrabCut = false;
        for (int i = 0; i < frameItem.layout.textPos.size(); i++) {
            if (frameItem.layout.textPos.get(i).h < 0) {
                canGrabCut = true;
                break;
            }
        }
        if (canGrabCut) {
            // Reloading restarts from the first image. Without a negative-height box a redraw is
            // enough.
            imgId = 0;
            loadImages();
        } else {
            drawCanvas();
        }
    }

    void genPageNameList() {
        boolean check;
        // book3 and book6 name even indices as left pages; other books use odd indices.
        int pageNameForLeft = productName.equals("book3") || productName.equals("book6") ? 0 : 1;

        // The array length is canvasNum, so 0 canvases give an empty list.
        pageNameList = new String[canvasNum];
        for (int i = 0; i < canvasNum; i++) {
            String pageName;

            if (!productGroup.equals("GROUP_CALENDAR") && !productGroup.equals("GROUP_BOOK")) {
                // OTHER PRODUCT
                if (productGroup.equals("GROUP_KEYCHAIN")) {
                    // Two canvases per keychain: index 0 is the front of #1, 1 the back of #1, 2
                    // the front of #2.
                    check = (i % 2) == 0;
                    int kcNum = (int) Math.floor((float) i / 2f) + 1;
                    // Locale.US keeps the formatted numbers in ASCII digits whatever the device
                    // locale is.
                    pageName = check
                        ? String.format(Locale.US, WordingModels.wordingCurrent.image_preview_keychainFrontPage, kcNum)
                        : String.format(Locale.US, WordingModels.wordingCurrent.image_preview_keychainBackPage, kcNum);
                } else {
                    // Other products are numbered from 1.
                    pageName = Integer.toString(i + 1);
                }
            } else {
                // CALENDAR AND BOOK
                if (i == 0) {
                    pageName = WordingModels.wordingCurrent.image_preview_cover;
                } else if (productGroup.equals("GROUP_CALENDAR")) {
                    int year = AppInfo.calendarInfo.startYear;
                    // Each month takes two canvases, odd for the front and even for the back. For
                    // example, startMonth 11 at i=5 gives 11+3-1=13, which wraps to month 1 of the
                    // next year.
                    int month = AppInfo.calendarInfo.startMonth + (int) Math.ceil((float) i / 2f) - 1;
                    while (month > 12) {
                        month -= 12;
                        year++;
                    }

                    pageName = ((i % 2) == 1)
                        ? String.format(Locale.US, WordingModels.wordingCurrent.image_preview_frontPage, year, month)
                        : String.format(Locale.US, WordingModels.wordingCurrent.image_preview_backPage, year, month);
                } else {
                    // BOOK
                    if (i == (canvasNum - 1)) {
                        pageName = WordingModels.wordingCurrent.image_preview_back;
                    } else {
                        check = (i % 2) == pageNameForLeft; // page names for left
                        pageName = check
                            ? String.format(Locale.US, WordingModels.wordingCurrent.image_preview_leftPage, i)
                            : String.format(Locale.US, WordingModels.wordingCurrent.image_preview_rightPage, i);
                    }
                }
            }
            pageNameList[i] = pageName;
        }
    }
}
