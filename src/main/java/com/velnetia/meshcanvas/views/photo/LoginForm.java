/*
 * Runs a combined sign-up and login screen that collects name, email and password, checks them
 * locally, and posts them to the server's register or member-status endpoint. A Facebook login can
 * also fill the same fields and take the sign-up path with a generated password. The text inputs
 * write into the user fields through change listeners, and the two tabs switch the state string
 * that updateState reads to show or hide rows and relabel the main button. After a successful
 * reply, the credentials go into Main.localStorage, and confirming the alert calls goNext. In the
 * "P" flow, goNext uploads a cart order, requests an order mail and runs clearDB; in other flows
 * it navigates onward. setType is expected before goPrev or goNext run, because they read nextPage
 * and toCart, which the constructor leaves unset.
 */
package com.velnetia.meshcanvas.views.photo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Button;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.Info;
import com.velnetia.meshcanvas.components.OptionText;
import com.velnetia.meshcanvas.components.TextInput;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page built on nuPhotoPage whose form values live in plain fields shared by the render methods,
 * the validators and the server callbacks.
 */
public class LoginForm extends nuPhotoPage {

    Header headerView;
    View mView;
    LayoutInflater inflater;
    LinearLayout rootLayout;
    /**
     * Option rows for the first and last name, kept so updateState can hide them in login state
     * and show them in signup state.
     */
    View  firstNameOption,//first name
            lastNameOption;//last name
    /**
     * Link-style button inside the password row; updateState shows it only in login state.
     */
    Button queryPassword;
    /**
     * Created in initFBLoginButton and fed every activity result in onActivityResult so the
     * Facebook callback fires.
     */
    CallbackManager callbackManager;

    TextView signupTab;
    TextView loginTab;
    TextView loginButton;

    /**
     * These four values mirror the text inputs: each input's listener overwrites its field on
     * every change, and validation and requests read the fields, not the widgets.
     */
    String userFirstName;
    String userLastName;
    String userEmail;
    String userPassword;

    /**
     * True only after setType("P"); goNext then uploads an order instead of navigating.
     */
    boolean toCart;

    /**
     * Target page for goNext and the branch key for goPrev; setType sets it to "ShopCart" or
     * "Setting", and goNext may replace it with AppInfo.nextPage.
     */
    String nextPage;
    int buttonWidth;
    int buttonHeight;
    int buttonMargin;

    /**
     * Either "signup" or "login"; the tabs set it, updateState renders it, and the main button's
     * click handler picks signUp or loginCheck from it.
     */
    String state;

    OrderModel order;
    /**
     * Product type code, "P" until setType replaces it.
     */
    String mType;

    /**
     * Preloads the form from stored values and sizes the buttons; any exception restarts the app
     * through Util.restartApp, but only when getActivity returns an activity.
     */
    public LoginForm () {
        try {
            /* global properties */
            mPageLayoutId = R.layout.login_form;
            mContentLayoutId = R.id.login_form_content;
            withHeader = true;
            withFooter = true;
            showNaviBar = false;

            /* current values */
            userFirstName = Main.localStorage.getString("userFirstName", "");
            userLastName = Main.localStorage.getString("userLastName", "");
            userEmail = Main.localStorage.getString("userEmail", "").trim();
            // The saved password is restored only while the stored userLogin flag is true;
            // otherwise the password field starts empty.
            userPassword = Main.localStorage.getBoolean("userLogin", false) ?
                    Main.localStorage.getString("userPassword", "") :
                    "";
            // A user whose stored userLogin flag is true starts on the login tab, and everyone
            // else starts on sign-up.
            state = Main.localStorage.getBoolean("userLogin", false) ? "login" : "signup";

            /* products */
            order = OrderModel.getInstance();

            /* product type */
            mType = "P";

            /* dimension */
            buttonWidth = Math.round(DimensionInfo.layout.pageWidth * 0.65f);
            // Height and margin scale with the footer font: a footerFont of 20 gives a 40 px high
            // button with 20 px above and below.
            buttonHeight = DimensionInfo.font.footerFont * 2;
            buttonMargin = DimensionInfo.font.footerFont;
        } catch(Exception e) {
            FragmentActivity activity = getActivity();
            if (activity != null)
                Util.restartApp(activity);
        }
    }

    /**
     * Maps the type to the follow-up flow: "P" gives nextPage "ShopCart" and toCart true, while
     * any other value, such as "B", gives "Setting" and false.
     */
    public void setType(String pType) {
        mType = pType;
        nextPage = pType.equals("P") ? "ShopCart" : "Setting";
        toCart = pType.equals("P");
    }

    /**
     * Picks the back target from the flow. In the cart flow it goes to ImagePreview when the order
     * already has images, otherwise to ChooseAlbum. In other flows with a pending
     * AppInfo.nextPage, it returns to Main.prevPage, or to ChooseProduct when that is null, and
     * with no pending page it goes to Setting.
     */
    void goPrev () {
        Util.dismissKeyboard();
        if (nextPage.equals("ShopCart") && order.image_number > 0) {
            Main.navigate("ImagePreview", -1);
        }
        else if (nextPage.equals("ShopCart")) {
            Main.navigate("ChooseAlbum", -1);
        }
        else {
            if (AppInfo.nextPage.length() > 0) {
                if (Main.prevPage != null) {
                    Main.navigate(Main.prevPage, -1);
                }
                else {
                    Main.navigate("ChooseProduct", -1);
                }
            }
            else {
                Main.navigate("Setting", -1);
            }
        }
    }

    /**
     * Navigates to the named page only while Util.isOnline reports a connection; offline, it shows
     * the no-network alert and stays put.
     */
    void goWebView (String url) {
        Util.dismissKeyboard();
        if (Util.isOnline()) {
            Main.navigate(url, 1);
        }
        else {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_noNetworkMsg)
                    .show();
        }
    }

    /**
     * Redraws everything that depends on state: header title, tab backgrounds and text colours,
     * name-row visibility, the query-password button and the main button label. It uses views from
     * renderHeader, renderOptions and renderFooter, so those must have run first.
     */
    void updateState () {
        if (state.equals("signup")) {
            headerView.setTitle(WordingModels.wordingCurrent.login_form_headerTitleA);

            signupTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_tab_on_background));
            signupTab.setTextColor(getResources().getColor(R.color.white));

            loginTab.setBackgroundDrawable(getResources().getDrawable((R.drawable.right_tab_off_background)));
            loginTab.setTextColor(getResources().getColor(R.color.colorMain));

            firstNameOption.setVisibility(View.VISIBLE);
            lastNameOption.setVisibility(View.VISIBLE);
            queryPassword.setVisibility(View.GONE);

            loginButton.setText(WordingModels.wordingCurrent.login_form_signup);
        }
        else {
            headerView.setTitle(WordingModels.wordingCurrent.login_form_headerTitleB);

            signupTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_tab_off_background));
            signupTab.setTextColor(getResources().getColor(R.color.colorMain));

            loginTab.setBackgroundDrawable(getResources().getDrawable((R.drawable.right_tab_on_background)));
            loginTab.setTextColor(getResources().getColor(R.color.white));

            firstNameOption.setVisibility(View.GONE);
            lastNameOption.setVisibility(View.GONE);
            queryPassword.setVisibility(View.VISIBLE);

            loginButton.setText(WordingModels.wordingCurrent.login_form_login);
        }
    }

    /**
     * Validates in a fixed order: first name, last name, email, password, then the ".con" ending.
     * The first failing check shows its alert and stops, and proceedSignUp runs only when all
     * pass. fbLogin is 0 from the form button and 1 from the Facebook path and is sent to the
     * server as is.
     */
    void signUp (final int fbLogin) {
        if (userFirstName.trim().length() == 0) {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_noFirstName)
                    .show();
        }
        else if (userLastName.trim().length() == 0) {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_noLastName)
                    .show();
        }
        else if (userEmail.length() == 0 || ! Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_errorEmailFormat)
                    .show();
        }
        else if (userPassword.trim().length() == 0) {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_emptyPassword)
                    .show();
        }
        else if (userEmail.substring(userEmail.length() - 4).equals(".con")) {
            new Alert("confirm").setMsg(WordingModels.wordingCurrent.login_form_suspiciousEmail)
                    .setLeftButton(WordingModels.wordingCurrent.alert_cancel)
                    .setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            proceedSignUp(fbLogin);
                        }
                    })
                    .show();
        }
        else {
            proceedSignUp(fbLogin);
        }
    }

    /**
     * Posts the registration to ServerURL.REGISTER with the spinner running; complete stops it.
     * The form fields are read here, at call time, so a confirm dialog in signUp picks up any
     * edits made while it was open.
     */
    void proceedSignUp (final int fbLogin) {
        Main.mSpinner.start();

        // Update register info
        Map<String, String> handlerParam = new HashMap<>(7);
        handlerParam.put("umail", userEmail.trim()); // Shopping account
        handlerParam.put("upwd", userPassword); // Password
        handlerParam.put("uname", userFirstName); // user first name
        handlerParam.put("uname_l", userLastName); // user last name
        // The version string is "DROID_#_" followed by AppInfo.appVersion; the same format is used
        // in proceedLogin.
        handlerParam.put("ver_no", "DROID_#_" + AppInfo.appVersion); // version no
        handlerParam.put("fb_logined", Integer.toString(fbLogin)); // FB login flag
        handlerParam.put("app", "1");

        Util.ajaxArgs args = new Util.ajaxArgs(ServerURL.REGISTER, handlerParam, null, 0);
        Util.ajax(args, new Util.ajaxCallback() {
            @Override
            public void onProgress(int percent) {}

            @Override
            public void success(String responseStr) {
                // A reply flag of 0 means success. Only then is userLogin set and the names, email
                // and password stored, and the badge refreshed. The server's "msg" is shown for
                // both outcomes, but its OK button calls goNext only on success.
                boolean finalSuccess = false;
                try {
                    JSONObject response = new JSONObject(responseStr);
                    if (response.getInt("flag") == 0) {
                        finalSuccess = true;

                        Main.localStorageW.putBoolean("userLogin", true);
                        Main.localStorageW.putString("userFirstName", userFirstName);
                        Main.localStorageW.putString("userLastName", userLastName);
                        Main.localStorageW.putString("userEmail", userEmail);
                        // When the reply carries "upwd", that value replaces the typed or
                        // generated password and is what gets stored.
                        if (response.has("upwd")) {
                            userPassword = response.getString("upwd");
                        }
                        Main.localStorageW.putString("userPassword", userPassword);
                        Main.localStorageW.apply();
                        Util.updateBadge();
                    }

                    // Copied to a final local because the anonymous alert listener below can only
                    // capture final values.
                    final boolean FINAL_SUCCESS = finalSuccess;
                    new Alert("alert").setMsg(response.getString("msg"))
                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    if (FINAL_SUCCESS) {
                                        goNext();
                                    }
                                }
                            })
                            .show();
                } catch (JSONException e) {
                    new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_signupFail)
                            .show();
                }
            }

            @Override
            public void timeout(int state) {
                showNetworkError(WordingModels.wordingCurrent.login_form_loginNetworkErrorTitle,
                        WordingModels.wordingCurrent.login_form_signupNetworkTimeoutMsg);
            }

            @Override
            public void error(int state) {
                showNetworkError(WordingModels.wordingCurrent.login_form_loginNetworkErrorTitle,
                        WordingModels.wordingCurrent.login_form_signupNetworkErrorMsg);
            }

            @Override
            public void complete() {
                Main.mSpinner.stop();
            }
        });
    }

    /**
     * Shared alert for network failures in both request flows and for an empty Facebook profile
     * reply.
     */
    void showNetworkError (String title, String msg) {
        new Alert("alert").setTitleText(title)
                .setMsg(msg)
                .show();
    }

    /**
     * Logs the email, then applies the same email, password and ".con" checks as signUp, without
     * the name checks. proceedLogin runs only when everything passes, or after the user confirms
     * the ".con" dialog.
     */
    void loginCheck () {
        Util.updateLog("User Email: " + userEmail);
        if (userEmail.length() == 0 || ! Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_errorEmailFormat)
                    .show();
        }
        else if (userPassword.trim().length() == 0) {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_emptyPassword)
                    .show();
        }
        else if (userEmail.substring(userEmail.length() - 4).equals(".con")) {
            new Alert("confirm").setMsg(WordingModels.wordingCurrent.login_form_suspiciousEmail)
                    .setLeftButton(WordingModels.wordingCurrent.alert_cancel)
                    .setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            proceedLogin();
                        }
                    })
                    .show();
        }
        else {
            proceedLogin();
        }
    }

    /**
     * Has its own guard requiring an '@' in the email and a non-blank password before posting the
     * three login parameters to ServerURL.GET_MEMBER_STATUS.
     */
    void proceedLogin () {
        Util.updateLog("User Email: " + this.userEmail);
        if (this.userEmail.indexOf('@') ==  -1) {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_errorEmailFormat)
                    .show();
        }
        else if (this.userPassword.trim().length() == 0) {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_emptyPassword)
                    .show();
        }
        else {
            Main.mSpinner.start();

            Map<String, String> handlerParam = new HashMap<>(3);
            handlerParam.put("umail", this.userEmail.trim());
            handlerParam.put("upwd", this.userPassword);
            handlerParam.put("ver_no", "DROID_#_" + AppInfo.appVersion);

            Util.ajaxArgs args = new Util.ajaxArgs(ServerURL.GET_MEMBER_STATUS, handlerParam, null, 0);
            Util.ajax(args, new Util.ajaxCallback() {
                @Override
                public void onProgress(int percent) {}

                @Override
                public void success(String responseStr) {
                    // On flag 0, the stored first and last names come from the reply's "uname" and
                    // "uname_l", not from the hidden name inputs. Email and password are stored as
                    // typed. A reply missing either name key throws and shows the login failure
                    // alert.
                    boolean finalSuccess = false;
                    try {
                        JSONObject response = new JSONObject(responseStr);
                        if (response.getInt("flag") == 0) {
                            finalSuccess = true;

                            Main.localStorageW.putBoolean("userLogin", true);
                            Main.localStorageW.putString("userFirstName", response.getString("uname"));
                            Main.localStorageW.putString("userLastName", response.getString("uname_l"));
                            Main.localStorageW.putString("userEmail", userEmail);
                            Main.localStorageW.putString("userPassword", userPassword);
                            Main.localStorageW.apply();
                            Util.updateBadge();
                        }

                        final boolean FINAL_SUCCESS = finalSuccess;
                        new Alert("alert").setMsg(response.getString("msg"))
                                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        if (FINAL_SUCCESS) {
                                            goNext();
                                        }
                                    }
                                })
                                .show();
                    } catch (JSONException e) {
                        new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_loginFail)
                                .show();
                    }
                }

                @Override
                public void timeout(int state) {
                    showNetworkError(
                            WordingModels.wordingCurrent.login_form_loginNetworkErrorTitle,
                            WordingModels.wordingCurrent.login_form_loginNetworkTimeoutMsg
                    );
                }

                @Override
                public void error(int state) {
                    showNetworkError(
                            WordingModels.wordingCurrent.login_form_loginNetworkErrorTitle,
                            WordingModels.wordingCurrent.login_form_loginNetworkErrorMsg
                    );
                }

                @Override
                public void complete() {
                    // Stops the spinner started before the request.
                    Main.mSpinner.stop();
                }
            });
        }
    }

    /**
     * In the cart flow, success leads to an order upload. Otherwise a non-empty AppInfo.nextPage
     * overrides nextPage before navigating, so a pending target set elsewhere wins over "Setting".
     */
    void goNext () {
        if (toCart) {
            uploadOrder();
        }
        else {
            if (AppInfo.nextPage.length() > 0) {
                nextPage = AppInfo.nextPage;
            }
            Main.navigate(nextPage, 1);
        }
    }

    /**
     * Prepares the shared OrderModel for the server. It calls initOrderId, sets a product count of
     * 1, copies the stored user name and email, and blanks receiver, payment and coin fields. It
     * sets tx_status to 13 and zeroes the numeric fields. Image, style and device fields keep
     * whatever earlier pages left in the model.
     */
    void uploadOrder () {
        order.initOrderId();
        order.product_num = 1;
        order.uname = Main.localStorage.getString("userFirstName", "");
        order.uname_l = Main.localStorage.getString("userLastName", "");
        order.utel = "";
        order.umail = Main.localStorage.getString("userEmail", "").trim();
        order.rec_name = "";
        order.rec_name_l = "";
        order.rec_address = "";
        order.rec_phone = "";
        // Receiver country falls back in two steps: the stored receiverCountry when non-empty,
        // else the stored geoCountry, else "US".
        order.rec_country = Main.localStorage.getString("receiverCountry", "").length() > 0 ? Main.localStorage.getString("receiverCountry", "") : Main.localStorage.getString("geoCountry", "US");
        order.rec_company = "";
        order.rec_county = "";
        order.rec_zip = "";
        order.ship_way = 0;
        order.tel_country = "";
        order.tx_status = 13;
        order.tx_type = 0;
        order.amount = 0;
        order.bank_id = "";
        order.item_number = "";
        order.deliver_fee = "";
        order.amount_msg = "";
        order.receipt_no = "";
        order.cpid = "";
        order.coin_used = "";
        order.coin_add = "";
        order.prime_join = 0;
        order.prime_cnt = 0;
        order.prime_cnt_add = "";

        // Upload order param
        Map<String, String> orderState = new HashMap<>(57);
        orderState.put("app", order.app);
        orderState.put("order_id", order.order_id); // Order ID
        orderState.put("app_index", order.app_index); // App index
        orderState.put("product", Integer.toString(order.product)); // Product type
        orderState.put("product_num", Integer.toString(order.product_num)); // Product count
        orderState.put("uname", order.uname); // User first name
        orderState.put("uname_l", order.uname_l); // User last name
        orderState.put("utel", order.utel); // User phone
        orderState.put("umail", order.umail); // User E-mail
        orderState.put("rec_name", order.rec_name); // Receiver first name
        orderState.put("rec_name_l", order.rec_name_l); // Receiver last name
        orderState.put("rec_address", order.rec_address); // Shipping address 1
        orderState.put("rec_address2", order.rec_address2); // Shipping address 2
        orderState.put("rec_city", order.rec_city); // city
        orderState.put("rec_phone", order.rec_phone); // Shipping phone
        orderState.put("rec_country", order.rec_country); // Country
        orderState.put("rec_company", order.rec_company); // Company
        orderState.put("rec_county", order.rec_county); // County
        orderState.put("rec_zip", order.rec_zip); // Zip code;
        orderState.put("ship_way", Integer.toString(order.ship_way));// Shipping way
        orderState.put("tel_country", order.tel_country); // Country code for phones
        orderState.put("image_number", Integer.toString(order.image_number)); // Image number
        // Image details
        orderState.put("image_filename", order.image_filename); // Image file name
        orderState.put("image_path", order.image_path); // Image path
        orderState.put("duplicate_num", order.duplicate_num);
        orderState.put("image_ISO", order.image_ISO);
        orderState.put("model_name", order.model_name);
        orderState.put("original_width", order.original_width); // Original image width
        orderState.put("original_height", order.original_height); // Original image height
        orderState.put("date_time", order.date_time); // Photo date time
        // Style id and caption
        orderState.put("style_id", order.style_id);
        orderState.put("caption", order.caption);
        orderState.put("tx_status", Integer.toString(order.tx_status)); // Order status
        orderState.put("tx_type", Integer.toString(order.tx_type)); // Order type
        orderState.put("print_datetime", Integer.toString(order.print_datetime)); // Print time
        orderState.put("amount", Float.toString(order.amount)); // total money for payment
        orderState.put("ver_no", order.ver_no); // Version
        orderState.put("device", order.device); // Device information
        orderState.put("os_ver", order.os_ver); // Operating system information
        orderState.put("bank_id", order.bank_id);
        orderState.put("item_number", order.item_number);
        orderState.put("onemore", order.onemore);
        orderState.put("style_ver", Integer.toString(order.style_ver));
        orderState.put("merge_order_id", order.merge_order_id);
        orderState.put("deliver_fee", order.deliver_fee);
        // Line breaks in the amount message are flattened, so "a\nb" is sent as "a b".
        orderState.put("amount_msg", order.amount_msg.replace("\n", " "));
        orderState.put("mode", Integer.toString(order.mode));
        orderState.put("receipt_no", order.receipt_no);
        orderState.put("cpid", order.cpid);
        orderState.put("coin_used", order.coin_used);
        orderState.put("coin_add", order.coin_add);
        orderState.put("prime_join", Integer.toString(order.prime_join));
        orderState.put("prime_cnt", Integer.toString(order.prime_cnt));
        orderState.put("prime_cnt_add", order.prime_cnt_add);
        orderState.put("calendar1_stmonth", order.calendar1_stmonth);
        orderState.put("product_model", order.product_model);
        orderState.put("resp", Integer.toString(AppInfo.comp_resp));

        // The spinner shows the upload message and is stopped by each outcome branch, since
        // complete does nothing.
        Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploadOrder);
        Util.updateLog("Upload order");
        Util.ajaxArgs args = new Util.ajaxArgs(ServerURL.SET_ORDER_INFO_SERVER, orderState, null, 1);
        Util.ajax(args, new Util.ajaxCallback() {
            @Override
            public void onProgress(int percent) {}

            @Override
            public void success(String response) {
                boolean finalSuccess = false;
                try {
                    // This endpoint answers with a JSON array, and only the first element's flag
                    // is read. An empty array or a non-JSON body throws into the catch and falls
                    // to the failure branch below.
                    JSONArray resultArray = new JSONArray(response);
                    JSONObject result = (JSONObject)resultArray.get(0);
                    if (result.getInt("flag") == 0) {
                        finalSuccess = true;

                        // Upload Order Success:
                        Main.mSpinner.stop();
                        new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_addToCartMsg)
                                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        AppInfo.orderFinish = true;
                                        clearDB();
                                    }
                                })
                                .show();
                        sendEmail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Covers both a non-zero flag and a parse failure. initOrderId is called again
                // before the error alert so a retry starts from a fresh order id call.
                if (!finalSuccess) {
                    // Upload Order Error.
                    Main.mSpinner.stop();
                    Util.updateLog("Upload order error");
                    order.initOrderId();
                    new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_uploadOrderErrorMsg)
                            .show();
                }
            }

            @Override
            public void timeout(int state) {
                Main.mSpinner.stop();
                Util.updateLog("Upload order with internet timeout");
                order.initOrderId();
                new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_uploadOrderNetworkErrorMsg)
                        .show();
            }

            @Override
            public void error(int state) {
                Main.mSpinner.stop();
                Util.updateLog("Upload order with internet error");
                order.initOrderId();
                new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_uploadOrderNetworkErrorMsg)
                        .show();
            }

            @Override
            public void complete() { }
        });
    }

    /**
     * Fire-and-forget request to ServerURL.SEND_ORDER_MAIL with the app index and order id; the
     * reply is ignored, and only timeouts and errors are logged.
     */
    void sendEmail () {
        Util.updateLog("Send email");
        // Upload E-mail parameters
        Map<String, String> orderMail = new HashMap<>(3);
        orderMail.put("app_index", AppInfo.appIndex); // APP index number
        orderMail.put("order_id", order.order_id); // Order ID
        orderMail.put("app", "1");

        Util.ajaxArgs emailArgs = new Util.ajaxArgs(ServerURL.SEND_ORDER_MAIL, orderMail, null, 0);
        Util.ajax(emailArgs, new Util.ajaxCallback() {
            @Override
            public void onProgress(int percent) {}

            @Override
            public void success(String responseStr) {}

            @Override
            public void timeout(int state) {
                Util.updateLog("Send email with internet timeout");
            }

            @Override
            public void error(int state) {
                Util.updateLog("Send email with internet error");
            }

            @Override
            public void complete() {}
        });
    }

    /**
     * Clears the finished product's local data and records the order. It deletes the product's
     * images and removes its ImageList, FrameList and SpineEdited keys, appends the order id to
     * orderList and may prompt for a review. It then always navigates to ShopCart.
     */
    void clearDB () {
        Main.mSpinner.start();

        // Storage keys are prefixed with the current product's name, so only this product's lists
        // are removed.
        final String productName = ProductInfo.curProduct.productName;

        // Delete all images
        Util.deleteImage(productName);

        Main.localStorageW.remove(productName + "ImageList");
        Main.localStorageW.remove(productName + "FrameList");
        if (Main.localStorage.contains(productName + "SpineEdited")) {
            Main.localStorageW.remove(productName + "SpineEdited");
        }
        Main.localStorageW.apply();

        // Save purchase list.
        String orderList = Main.localStorage.getString("orderList", "");
        if (orderList.length() > 0) orderList += ",";
        orderList += order.order_id;
        Main.localStorageW.putString("orderList", orderList);
        Main.localStorageW.apply();

        Main.mSpinner.stop();

        // useCount only grows once it is already positive: 0 stays 0, and 3 becomes 4.
        int useCount = Main.localStorage.getInt("useCount", 0);
        if (useCount > 0) useCount ++;
        Main.localStorageW.putInt("useCount", useCount).apply();

        // The review prompt appears only while reviewRequest is unset or true and the new useCount
        // is a positive even number, for example 4 but not 3. Accepting opens the store page and
        // clears the flag, "next time" changes nothing so it can ask again at the next even count,
        // and declining clears the flag.
        if (Main.localStorage.getBoolean("reviewRequest", true)) {
            if (useCount > 0 && useCount % 2 == 0) {
                new Alert("triple").setTitleText(WordingModels.wordingCurrent.image_preview_reviewRequestTitle)
                        .setMsg(WordingModels.wordingCurrent.image_preview_reviewRequestMsg)
                        .setLeftButton(WordingModels.wordingCurrent.image_preview_reviewRequestOk, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                String myAppUrl = "market://details?id=" + Main.mContext.getPackageName();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(myAppUrl));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Main.mContext.startActivity(intent);
                                Main.localStorageW.putBoolean("reviewRequest", false).apply();
                            }
                        })
                        .setMiddleButton(WordingModels.wordingCurrent.image_preview_reviewRequestNextTime, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {

                            }
                        })
                        .setRightButton(WordingModels.wordingCurrent.image_preview_reviewRequestNo, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                Main.localStorageW.putBoolean("reviewRequest", false).apply();
                            }
                        })
                        .show();
            }
        }

        // Navigation happens right after the prompt is shown, not after it is answered, with the
        // spinner started and AppInfo.renewAppCaps set for the cart page.
        Main.mSpinner.start();
        AppInfo.renewAppCaps = true;
        Main.navigate("ShopCart", 1);
    }

    /**
     * Builds the view through nuPhotoPage, then fills it. The order matters: header, options and
     * footer must exist before renderLoginButton calls updateState. The Facebook button is wired
     * last. Any exception restarts the app.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            renderHeader();
            renderOptions();
            renderFooter();
            renderLoginButton();
            initFBLoginButton();
        } catch(Exception e) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Util.restartApp(activity);
            }
        }

        return mView;
    }

    /**
     * The back button runs goPrev. The title set here is the sign-up one, and updateState replaces
     * it if state is "login".
     */
    void renderHeader () {
        headerView = mView.findViewById(R.id.login_form_header);
        headerView.setPrevButton(R.string.login_form_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick() {
                goPrev();
            }
        })
			.setTitle(WordingModels.wordingCurrent.login_form_headerTitleA);
    }

    /**
     * Adds an info block and four option_item rows: first name, last name, email and password.
     * Each TextInput starts from its field's current value and writes back to it on every change.
     * The name rows and the query-password button are kept in fields for updateState.
     */
    void renderOptions () {
        rootLayout = mView.findViewById(R.id.login_form_content_item);

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // info
        Info infoView = new Info(getContext(), WordingModels.wordingCurrent.login_form_loginInfo);
        // Only the info view's first child gets the top background drawable.
        infoView.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_t));
        rootLayout.addView(infoView);

        //first name
        View view = inflater.inflate(R.layout.option_item, null);
        FrameLayout cLay = view.findViewById(R.id.option_content);
        cLay.addView(new OptionText(getContext(), WordingModels.wordingCurrent.login_form_userFirstName));
        TextInput textInput = new TextInput(getContext(), WordingModels.wordingCurrent.login_form_userFirstNameExample, Gravity.CENTER_VERTICAL | Gravity.RIGHT, userFirstName);
        // Each input is 60% of the page width rounded, so a 1000 px page gives 600 px.
        textInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.6f));
        textInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String result) {
                userFirstName = result;
            }
        });
        cLay.addView(textInput);
        firstNameOption = view;
        rootLayout.addView(view);

        //last name
        view = inflater.inflate(R.layout.option_item, null);
        cLay = view.findViewById(R.id.option_content);
        cLay.addView(new OptionText(getContext(), WordingModels.wordingCurrent.login_form_userLastName));
        textInput = new TextInput(getContext(), WordingModels.wordingCurrent.login_form_userLastNameExample, Gravity.CENTER_VERTICAL | Gravity.RIGHT, userLastName);
        textInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.6f));
        textInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String result) {
                userLastName = result;
            }
        });
        cLay.addView(textInput);
        lastNameOption = view;
        rootLayout.addView(view);

        //Email Address
        view = inflater.inflate(R.layout.option_item, null);
        cLay = view.findViewById(R.id.option_content);
        cLay.addView(new OptionText(getContext(), WordingModels.wordingCurrent.login_form_userEmail));
        textInput = new TextInput(getContext(), WordingModels.wordingCurrent.login_form_userEmailExample, Gravity.CENTER_VERTICAL | Gravity.RIGHT, userEmail);
        textInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.6f));
        // Email keyboard for the email row and masked text for the password row.
        textInput.setTextInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        textInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String result) {
                userEmail = result;
            }
        });
        cLay.addView(textInput);
        rootLayout.addView(view);

        //Password
        view = inflater.inflate(R.layout.option_item, null);
        cLay = view.findViewById(R.id.option_content);
        cLay.addView(new OptionText(getContext(), WordingModels.wordingCurrent.login_form_userPassword));
        textInput = new TextInput(getContext(), WordingModels.wordingCurrent.login_form_userPasswordExample, Gravity.CENTER_VERTICAL | Gravity.RIGHT, userPassword);
        textInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.6f));
        textInput.setTextInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        textInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String result) {
                userPassword = result;
            }
        });
        cLay.addView(textInput);
        // Sits in the password row and opens the QueryAccount page through goWebView, so it is
        // blocked offline. Its text is 90% of the footer font, so 20 becomes 18.
        queryPassword = new Button(getContext(), WordingModels.wordingCurrent.login_form_queryPassword, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        queryPassword.setButtonTextStyle(Math.round(DimensionInfo.font.footerFont * 0.9f), R.color.colorMain);
        queryPassword.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                goWebView("QueryAccount");
            }
        });
        cLay.addView(queryPassword);
        rootLayout.addView(view);
    }

    /**
     * Sizes the footer and its two tabs. Each tab is 40% of the page width and 80% of the footer
     * height, so a 100 px footer gives 80 px tabs. A tab click sets state and redraws through
     * updateState.
     */
    void renderFooter () {
        LinearLayout footer = mView.findViewById(R.id.login_form_footer);
        LinearLayout.LayoutParams footerParam = (LinearLayout.LayoutParams) footer.getLayoutParams();
        footerParam.height = DimensionInfo.layout.footerHeight;
        int tabWidth = Math.round(DimensionInfo.layout.pageWidth * 0.40f);
        int tabHeight = Math.round(DimensionInfo.layout.footerHeight * 0.8f);

        signupTab = mView.findViewById(R.id.login_form_signup_tab);
        signupTab.setWidth(tabWidth);
        signupTab.setHeight(tabHeight);

        signupTab.setText(WordingModels.wordingCurrent.login_form_signupTab);
        signupTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = "signup";
                updateState();
            }
        });

        loginTab = mView.findViewById(R.id.login_form_login_tab);
        loginTab.setWidth(tabWidth);
        loginTab.setHeight(tabHeight);
        loginTab.setText(WordingModels.wordingCurrent.login_form_loginTab);
        loginTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = "login";
                updateState();
            }
        });
    }

    /**
     * Sizes the main button like the Facebook button and sets the "or" label. The click animates
     * the button and hides the keyboard, then routes to loginCheck in login state or to signUp(0)
     * otherwise. The closing updateState applies the initial state chosen in the constructor.
     */
    void renderLoginButton () {
        loginButton = mView.findViewById(R.id.login_button);
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        loginButton.setWidth(buttonWidth);
        loginButton.setHeight(buttonHeight);
        LinearLayout.LayoutParams buttonParam = (LinearLayout.LayoutParams) loginButton.getLayoutParams();
        buttonParam.setMargins(0, buttonMargin, 0, buttonMargin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                Util.dismissKeyboard();

                if (state.equals("login")) {
                    loginCheck();
                }
                else {
                    signUp(0);
                }
            }
        });

        TextView labelOr = mView.findViewById(R.id.login_or);
        labelOr.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        labelOr.setText(WordingModels.wordingCurrent.login_form_or);

        updateState();
    }

    /**
     * Wires the Facebook LoginButton with email and public_profile read permissions.
     * setFragment(this) routes its result to this fragment's onActivityResult, which forwards it
     * to callbackManager.
     */
    void initFBLoginButton () {
        callbackManager = CallbackManager.Factory.create();
        LoginButton fBLoginButton = mView.findViewById(R.id.login_fb);
        fBLoginButton.setReadPermissions(Arrays.asList("email", "public_profile"));
        fBLoginButton.setFragment(this);
        fBLoginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        fBLoginButton.setWidth(buttonWidth);
        fBLoginButton.setHeight(buttonHeight);
        LinearLayout.LayoutParams buttonParam = (LinearLayout.LayoutParams) fBLoginButton.getLayoutParams();
        buttonParam.setMargins(0, buttonMargin, 0, buttonMargin);
        fBLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // After a login, a Graph "me" request fetches the email and names. onCompleted
                // rejects a null profile as a network error and a missing field with its own
                // alert. Otherwise it fills the form fields with a generated password and runs
                // signUp(1), so the usual validation, including the ".con" confirm, still applies.
                AccessToken accessToken = loginResult.getAccessToken();
                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                if (object == null) {
                                    showNetworkError(WordingModels.wordingCurrent.login_form_loginNetworkErrorTitle,
                                            WordingModels.wordingCurrent.login_form_loginNetworkErrorMsg);
                                }
                                else if (!object.has("email")) {
                                    new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_noFBEmail)
                                            .show();
                                }
                                else if (!object.has("first_name")) {
                                    new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_noFBFirstName)
                                            .show();
                                }
                                else if (!object.has("last_name")) {
                                    new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_noFBLastName)
                                            .show();
                                }
                                else {
                                    try {
                                        userFirstName = object.getString("first_name");
                                        userLastName = object.getString("last_name");
                                        userEmail = object.getString("email");
                                        userPassword = genPassword();

                                        signUp(1);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Restricts the Graph reply to the three fields checked in onCompleted.
                parameters.putString("fields", "email, first_name, last_name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancelling the Facebook dialog only logs; the form stays as it was.
                Log.d("onCancel", "onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
                new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_loginFail)
                        .show();
            }
        });
    }

    /**
     * Builds a 6-character password, each character drawn by SecureRandom from the 62 letters and
     * digits in pool. That gives 62^6, about 56.8 billion, combinations.
     */
    String genPassword () {
        String password = "";
        String pool = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 6; i ++) {
            password += pool.charAt(random.nextInt(pool.length()));
        }
        return password;
    }

    /**
     * Hands every activity result to callbackManager so the Facebook callback above receives it,
     * then hides the keyboard.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Util.dismissKeyboard();
    }

    /**
     * The hardware back key follows the same route as the header's back button.
     */
    @Override
    public void onBackPressed() {
        goPrev();
    }
}
