/*
 * Builds and drives the order-summary step of checkout: it prices the item from a per-country
 * table, asks the server for the member's coin balance and the delivery fee, and shows cost,
 * shipping, coupon, coin, tax and total rows. When the page opens, onCreateView renders the header
 * and the tagged option rows, then calls updateCurrency, then getCoin, whose completion calls
 * getShipping, whose response calls updateOrderSummary. Moving forward runs an optional coupon
 * check, then uploadOrder, then an optional coupon-used update, then either the payment page or
 * payByCoin when the total is zero. The fee, coupon, coin and total fields are shared state that
 * every step reads and rewrites, and the tagged views must exist before any step calls
 * updateOrderSummary.
 */
package com.velnetia.meshcanvas.views.photo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsLogger;
import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Button;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.Info;
import com.velnetia.meshcanvas.components.OptionText;
import com.velnetia.meshcanvas.components.TextInput;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.CountryInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The delivery choice and print choice are written to local storage so they come back on the next
 * visit. Every money value is a float that is rounded to cents at each step.
 */
public class OrderFill extends nuPhotoPage {

    /**
     * 0 selects the standard delivery row and 1 selects the express row, as set by their click
     * handlers. The value is sent to the server as deliver_select and ship_way.
     */
    int deliverType;
    /**
     * 0 or 1 picks the first or second print-surface row. It is only persisted by savePrefs, not
     * when it is tapped.
     */
    int printType;
    /**
     * Delivery fee from the last shipping response, in the display currency. It stays 0 until that
     * response arrives.
     */
    float deliverFee;
    float coupon;
    float total;
    /**
     * Member coin balance floored to two decimals, or to whole units when currencyTruncate is set.
     * It stays 0 when the status call fails or has no coin_left.
     */
    float coinLeft;
    /**
     * The part of coinLeft actually spent, capped at the running total so the coins never take the
     * total below zero.
     */
    float coinUsed;
    /**
     * Set by updateOrderSummary when the final total prints as 0.00. It is read after upload to
     * choose coin payment instead of the payment page.
     */
    boolean zeroPay;

    View mView;
    LinearLayout rootLayout;
    LayoutInflater inflater;

    OrderModel order;

    boolean loadPref;
    String couponString;

    /**
     * Currency code from the matched price-table entry. It is sent as the currency parameter when
     * the order is uploaded.
     */
    String currencyCode;
    /**
     * Format patterns get their sign from updateCurrency. String.format with no locale argument
     * uses the device locale, so the decimal separator shown can be a comma.
     */
    String costFormat;
    String discountFormat;
    String coinFormat;
    /**
     * When true, the coupon, coin balance, tax and total are floored to whole units, for
     * currencies listed in currency_limit.
     */
    boolean currencyTruncate;

    /**
     * Only sets defaults and page-layout flags. Views are not built until onCreateView.
     */
    public OrderFill () {
        try {
            mPageLayoutId = R.layout.order_fill;
            mContentLayoutId = R.id.order_fill_content;
            withHeader = true;
            withFooter = false;
            showNaviBar = false;

            order = OrderModel.getInstance();
            // The stored delivery choice defaults to 1 (express) and the stored print choice
            // defaults to 0 on first use.
            deliverType = Main.localStorage.getInt("shippingOption", 1);
            printType = Main.localStorage.getInt("printOption", 0);
            deliverFee = 0.0f;
            coupon = 0.0f;
            total = 0.0f;
            coinLeft = 0.0f;
            coinUsed = 0.0f;
            zeroPay = false;
            loadPref = false;
            couponString = "";
            currencyCode = "USD";
            costFormat = "$%.2f";
            discountFormat = "-$%.2f";
            coinFormat = "Printage Points ($%.2f)";
            currencyTruncate = false;
        } catch (Exception e) {
            // Any exception in setup restarts the app, but only when the fragment is already
            // attached to an activity.
            FragmentActivity activity = getActivity();
            if (activity != null)
                Util.restartApp(activity);
        }
    }

    /**
     * Saves both choices before leaving, so they are kept if the user returns to this page.
     */
    void goPrev () {
        Util.dismissKeyboard();

        savePrefs();
        Main.navigate("Shipping", -1);
    }

    /**
     * Kicks off the submit chain; no navigation happens here, each asynchronous step calls the
     * next.
     */
    void goNext () {
        Util.dismissKeyboard();

        // A coupon code that is only whitespace counts as no coupon.
        savePrefs();
        // Check coupon before uploading the order
        if (couponString.trim().length() != 0) {
            // Passing false makes checkCoupon continue into uploadOrder whether the check
            // succeeds, is rejected or fails, without showing its message.
            checkCoupon(false);
        } else {
            // Upload order directly if no coupon
            uploadOrder();
        }
    }

    /**
     * Both values go into one batch and are committed with apply, which writes asynchronously.
     */
    void savePrefs () {
        Main.localStorageW.putInt("shippingOption", deliverType);
        Main.localStorageW.putInt("printOption", printType);
        Main.localStorageW.apply();
    }

    /**
     * Sets the currency sign, currency code, USD ratio and truncate flag, then recomputes
     * order.cost from the chosen country's set price and per-unit surplus. Any JSONException
     * during the table reads is only printed, and the sign, set and surplus values then keep their
     * defaults.
     */
    void updateCurrency () {
        // Check currency
        String currencyCountry = Main.localStorage.getString("receiverCountry", "US");
        String sign = "$";
        float set = 46.0f;
        float surplus = 10.0f;
        try {
            // The product's nameL selects which price table in the app capabilities to parse.
            // Names with no case leave curArray null, and the early return then also skips the
            // format and cost updates below.
            String type = ProductInfo.products.get(ProductInfo.getId(order.product)).nameL;
            JSONArray curArray = null;
            switch (type) {
                case "canvas":
                case "canvas_US":
                    curArray = new JSONArray(AppInfo.appCaps.getString("global_price_info"));
                    break;
                case "canvas_USsp":
                    curArray = new JSONArray(AppInfo.appCaps.getString("global_price_info_s"));
                    break;
                case "canvas2":
                    curArray = new JSONArray(AppInfo.appCaps.getString("global_price_info2"));
                    break;
                case "canvas3":
                    curArray = new JSONArray(AppInfo.appCaps.getString("global_price_info3"));
                    break;
                case "canvas4":
                case "canvas4_US":
                    curArray = new JSONArray(AppInfo.appCaps.getString("global_price_info4"));
                    break;
                case "canvas4_USsp":
                    curArray = new JSONArray(AppInfo.appCaps.getString("global_price_info4_s"));
                    break;
                case "canvas5":
                    curArray = new JSONArray(AppInfo.appCaps.getString("global_price_info5"));
                    break;
                case "canvas6":
                    curArray = new JSONArray(AppInfo.appCaps.getString("global_price_info6"));
                    break;
            }
            // No price table for this product (books, prints): the cart's cost stays.
            if (curArray == null) return;

            // A "US" entry is taken as a fallback without stopping, and only an exact country
            // match ends the loop. So with [US, FR] and country FR, the US values are loaded and
            // then replaced by FR's. With country DE and no DE entry, the US values are kept.
            for (int i = 0; i < curArray.length(); i++) {
                JSONObject item = curArray.getJSONObject(i);
                String code = item.getString("code");
                if (code.equals(currencyCountry) ||
                    code.equals("US")) {
                    sign = item.getString("sign");
                    set = (float) item.getDouble("set");
                    surplus = (float) item.getDouble("surplus");
                    currencyCode = item.getString("currency");
                    AppInfo.toUSDRatio = (float) item.getDouble("value");

                    // This also sets AppInfo.toUSDRatio, the global ratio clearClearDB-style
                    // purchase logging later divides by, so the last matched entry decides it.
                    if (code.equals(currencyCountry))
                        break;
                }
            }

            // Check if need truncate
            curArray = new JSONArray(AppInfo.appCaps.getString("currency_limit"));
            // currency_limit is keyed by currency code, not country, so it is looked up only after
            // currencyCode has been settled above.
            for (int i = 0; i < curArray.length(); i++) {
                JSONObject item = curArray.getJSONObject(i);
                String currency = item.getString("currency");
                if (currency.equals(currencyCode)) {
                    currencyTruncate = item.getBoolean("truncate");
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The formats are rebuilt with the matched sign even when a JSON error stopped the lookup
        // part way, in which case the default "$" is used.
        costFormat = sign + "%.2f";
        discountFormat = "-" + sign + "%.2f";
        coinFormat = "Printage Points (" + sign + "%.2f)";

        // Item cost
        String materialStr = order.showStr.split(" ")[2];
        // The third space-separated word of order.showStr must be an integer count. Otherwise
        // split indexing or parseInt throws, and onCreateView then restarts the app.
        int num = Integer.parseInt(materialStr);
        // Three units cost the set price, and each unit above three adds surplus. With set 46 and
        // surplus 10, a count of 5 gives 46 + 2 × 10 = 66, and a count of 2 gives 46.
        order.cost = num > 3 ? set + (num - 3) * surplus : set;
    }

    /**
     * Fetches the delivery fee and day ranges for the current deliverType and item cost, updates
     * the delivery and print rows, and then refreshes the totals. It is called after the coin
     * lookup and again whenever a delivery row is tapped.
     */
    void getShipping () {
        Util.updateLog("Get shipping");
        Main.mSpinner.start(WordingModels.wordingCurrent.spinner_checkDelivery);

        // The item cost is sent as the items value, so updateCurrency must have run before this,
        // or the default cost is quoted.
        Map<String, String> params = new HashMap<>(5);
        params.put("app_index", AppInfo.appIndex);
        params.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        params.put("product_order", AppInfo.productOrder);
        params.put("deliver_select", Integer.toString(deliverType));
        params.put("items", Float.toString(order.cost));

        Util.ajax(new Util.ajaxArgs(ServerURL.CHECK_DELIVER_FEE_V2, params, null, 0),
        new Util.ajaxCallback() {
            @Override
            public void timeout(int step) {
                Util.updateLog("Get shipping with internet timeout");
                getShippingFail();
            }

            @Override
            public void error(int step) {
                Util.updateLog("Get shipping with internet error");
                getShippingFail();
            }

            @Override
            public void success(String resp) {
                Main.mSpinner.stop();

                try {
                    JSONObject rJSON = new JSONObject(resp);
                    // A missing deliver_fee is read as 0 instead of failing, while the other keys
                    // read below use getString and getInt. A missing key makes those throw, and
                    // the empty catch then leaves the summary without an update.
                    deliverFee = Util.getJSONFloat(rJSON, "deliver_fee", 0.0f);

                    // Replaces the shared express-text template with the server's text before it
                    // is formatted below, so later renders of the express row use the new
                    // template.
                    AppInfo.shippingOption[1] = rJSON.getString("tx_twoday_ship_txt");

                    // Update delivery text
                    ((OptionText)rootLayout.findViewWithTag("shipText0")).setText(
                        String.format(
                            AppInfo.shippingOption[0],
                            rJSON.getInt("standard_day1") + rJSON.getInt("production_day1"),
                            rJSON.getInt("standard_day2") + rJSON.getInt("production_day2")
                        )
                    );

                    // Both day ranges add production days to shipping days, for example standard
                    // 3–5 plus production 2–3 shows 5–8. Express takes its shipping days from
                    // AppInfo.twoday_day1 and twoday_day2 instead of the response.
                    if (rJSON.getInt("ship_way_num") == 2) {
                        // Update express delivery text
                        ((OptionText)rootLayout.findViewWithTag("shipText1")).setText(
                            String.format(
                                AppInfo.shippingOption[1],
                                AppInfo.twoday_day1 + rJSON.getInt("production_day1"),
                                AppInfo.twoday_day2 + rJSON.getInt("production_day2")
                            )
                        );

                        // Restore recently picked delivery if picked
                        deliverType = Main.localStorage.getInt("shippingOption", 1);
                        // Reloads the stored choice, which updateDeliverCheck writes on every tap,
                        // so the check mark matches the user's last pick once express is shown
                        // again.
                        updateDeliverCheck();
                    } else {
                        // Only standard delivery available, express option not shown
                        rootLayout.findViewWithTag("standard").setBackgroundDrawable(null);
                        rootLayout.findViewWithTag("exp").setVisibility(View.GONE);
                        // With express hidden, the choice is forced to standard, and
                        // updateDeliverCheck also stores this 0, replacing the saved preference.
                        deliverType = 0;
                        updateDeliverCheck();
                    }

                    // Show print option?
                    if (rJSON.getInt("print_select_off") == 1) {
                        // No print option
                        rootLayout.findViewWithTag("printTitle").setVisibility(View.GONE);
                        rootLayout.findViewWithTag("printOption0").setVisibility(View.GONE);
                        rootLayout.findViewWithTag("printOption1").setVisibility(View.GONE);
                    } else {
                        // The print-title text is replaced only when the server sends one;
                        // otherwise the rendered wording stays.
                        if (rJSON.has("tx_print_finish_title"))
                            ((Info)rootLayout.findViewWithTag("printTitle")).setInfoText(rJSON.getString("tx_print_finish_title"));

                        // Show options
                        rootLayout.findViewWithTag("printTitle").setVisibility(View.VISIBLE);
                        rootLayout.findViewWithTag("printOption0").setVisibility(View.VISIBLE);
                        rootLayout.findViewWithTag("printOption1").setVisibility(View.VISIBLE);
                    }

                    Util.updateLog("Update shipping fee: " + deliverFee);

                    // Runs only when every key above parsed, so a fee change is never shown
                    // without the delivery rows it came with.
                    updateOrderSummary();
                } catch (JSONException e) {}
            }

            @Override
            public void onProgress(int progress) {}

            @Override
            public void complete() {}
        });
    }

    /**
     * Shared by the timeout and error callbacks. It resets the order id through order.initOrderId
     * and offers a retry that repeats the whole getShipping request.
     */
    void getShippingFail () {
        Main.mSpinner.stop();
        order.initOrderId();

        new Alert("alert")
            .setMsg(WordingModels.wordingCurrent.order_fill_getDeliverFeeFailed)
            .setLeftButton(WordingModels.wordingCurrent.alert_retry, new Alert.AlertJListener() {
                @Override
                public void onClick() {
                    getShipping();
                }
            })
            .show();
    }

    /**
     * Reads the stored login to fetch the member's coin balance. Its completion callback always
     * chains into getShipping, so delivery pricing starts whether or not the balance arrived.
     */
    void getCoin () {
        Main.mSpinner.start();

        // Get user status
        Map<String, String> params = new HashMap<>(3);
        params.put("umail", Main.localStorage.getString("userEmail", ""));
        params.put("upwd", Main.localStorage.getString("userPassword", ""));
        params.put("ver_no", "DROID_#_" + AppInfo.appVersion);

        Util.ajax(new Util.ajaxArgs(ServerURL.GET_MEMBER_STATUS, params, null, 0),
        new Util.ajaxCallback() {
            @Override
            public void timeout(int code) {
                showNetworkError(WordingModels.wordingCurrent.login_form_loginNetworkErrorTitle, WordingModels.wordingCurrent.login_form_loginNetworkTimeoutMsg);
            }

            @Override
            public void error(int code) {
                showNetworkError(WordingModels.wordingCurrent.login_form_loginNetworkErrorTitle, WordingModels.wordingCurrent.login_form_loginNetworkErrorMsg);
            }

            @Override
            public void success(String resp) {
                try {
                    JSONObject rJSON = new JSONObject(resp);
                    // A nonzero flag or missing coin_left leaves coinLeft at its previous value, 0
                    // on a fresh page.
                    if (rJSON.getInt("flag") == 0) {
                        if (rJSON.has("coin_left")) {
                            coinLeft = (float)rJSON.getDouble("coin_left");

                            // Floor to 2 decimal points
                            coinLeft = (float)(Math.floor(coinLeft * 100.0f) / 100.0);
                        }
                    }
                    // Runs before the delivery fee is known, so the first summary shows a shipping
                    // cost of 0 until getShipping answers.
                    updateOrderSummary();
                } catch (JSONException e) {
                    new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.login_form_loginFail)
                        .show();
                }
            }

            @Override
            public void complete() {
                Main.mSpinner.stop();

                // Spinner shutdown and the shipping request happen here, not in success, so
                // timeouts and errors still go on to price delivery.
                getShipping();
            }

            @Override
            public void onProgress(int code) {}
        });
    }

    /**
     * Shows a titled alert for the coin lookup's network failure; the page stays usable with a
     * coin balance of 0.
     */
    void showNetworkError (String title, String msg) {
        new Alert("alert")
            .setTitleText(title)
            .setMsg(msg)
            .show();
    }

    /**
     * Rebuilds every price row from cost, fee, coupon and coin balance, and recomputes total,
     * coinUsed and zeroPay. The views tagged in renderOptions must exist before this is called.
     * For example cost 66, fee 8.5, coupon 10, coins 20 and a tax ratio of 0.1 give 66 → 74.5 →
     * 64.5 → 44.5, tax 4.45 and a total of 48.95.
     */
    void updateOrderSummary () {
        total = 0.0f;

        ((OptionText)rootLayout.findViewWithTag("itemCost"))
            .setText(String.format(costFormat, order.cost));
        // Round to 2 decimal points
        total = total + (float)(Math.floor(Math.round(order.cost * 100.0f)) / 100.0);
        // Math.round on a float returns an int, so the floor does nothing and each step rounds to
        // the nearest cent. For example 7.499 → 749.9 → 750 → 7.50.
        total = (float)(Math.floor(Math.round(total * 100.0f)) / 100.0);

        ((OptionText)rootLayout.findViewWithTag("shippingCost"))
            .setText(String.format(costFormat, deliverFee));
        // Round to 2 decimal points
        total = total + (float)(Math.floor(Math.round(deliverFee * 100.0f)) / 100.0);
        total = (float)(Math.floor(Math.round(total * 100.0f)) / 100.0);

        // A coupon of 0 hides its row instead of showing "-0.00". Truncating the field itself
        // means later refreshes reuse the floored amount.
        if (coupon > 0.0f) {
            // Truncate
            if (currencyTruncate)
                coupon = (float)Math.floor(coupon);

            rootLayout.findViewWithTag("couponText").setVisibility(View.VISIBLE);
            ((OptionText)rootLayout.findViewWithTag("couponCost"))
                .setText(String.format(discountFormat, coupon));
            // Round to 2 decimal points
            total = total - (float)(Math.floor(Math.round(coupon * 100.0f)) / 100.0);
            total = (float)(Math.floor(Math.round(total * 100.0f)) / 100.0);
        } else {
            rootLayout.findViewWithTag("couponText").setVisibility(View.GONE);
        }

        // The coin row appears only with a positive balance, and coinUsed is the smaller of the
        // balance and the running total. With 20 coins and 64.5 due, 20 is used; with 80 coins,
        // 64.5 is used and the total becomes 0.
        if (coinLeft > 0.0f) {
            // Truncate
            if (currencyTruncate)
                coinLeft = (float)Math.floor(coinLeft);

            rootLayout.findViewWithTag("coinText").setVisibility(View.VISIBLE);
            ((TextView) rootLayout.findViewWithTag("coinTextContent"))
                .setText(String.format(coinFormat, coinLeft));
            // Calculate how much will be used
            coinUsed = coinLeft < total
                ? coinLeft
                : total;
            ((OptionText)rootLayout.findViewWithTag("coinCost"))
                .setText(String.format(discountFormat, coinUsed));
            // Round to 2 decimal points
            total = total - (float)(Math.floor(Math.round(coinUsed * 100.0f)) / 100.0);
            total = (float)(Math.floor(Math.round(total * 100.0f)) / 100.0);
        } else {
            rootLayout.findViewWithTag("coinText").setVisibility(View.GONE);
        }

        // Round to 2 decimal points
        float tax = total * AppInfo.tax_ratio;
        // Truncate
        if (currencyTruncate) tax = (float)Math.floor(tax);
        // Tax is charged on the amount after the coupon and coins. With truncation on, 4.45
        // becomes 4 before the cent rounding.
        tax = (float)(Math.floor(Math.round(tax * 100.0f)) / 100.0);
        ((OptionText)rootLayout.findViewWithTag("taxCost"))
            .setText(String.format(costFormat, tax));

        // Round to 2 decimal points
        total = total + tax;
        // With truncation on, the final total is floored again, so 48.95 shows as 48.
        total = (float)(Math.floor(Math.round(total * 100.0f)) / 100.0);
        // Truncate
        if (currencyTruncate) total = (float)Math.floor(total);

        ((OptionText)rootLayout.findViewWithTag("totalCost"))
            .setText(String.format(costFormat, total));

        Util.updateLog("Update total: " + total);

        // The total is compared as a Locale.US string, so any total under half a cent, such as
        // 0.004, counts as zero pay, and a device locale using commas does not affect the check.
        if (String.format(Locale.US, "%.2f", total).equals("0.00")) {
            zeroPay = true;
        } else {
            zeroPay = false;
        }
    }

    /**
     * Copies the receiver and sender details from local storage and the computed amounts into the
     * shared OrderModel, then posts the whole order. Success leads to the coupon-used update, coin
     * payment or the payment page, and failure resets the order id and shows an alert.
     */
    void uploadOrder () {
        // Check shipping info
        String rec_country = Main.localStorage.getString("receiverCountry", "");
        String rec_company = "";
        String rec_state = "";
        // The stored country has to be one of the supported countries. Its entry supplies the
        // phone prefix and whether a state list exists.
        int index = Util.findCountryIndex(rec_country);
        CountryInfo.countryItem curCountry = AppInfo.supportCountryInfo.country.get(index);
        String tel_country = curCountry.code;
        boolean hasState = curCountry.select;
        // Countries with a state list store an index in receiverStateSelect, which defaults to 0,
        // into the district list found for that country.
        if (hasState) {
            // Has state option for this country, find state name
            int districtIndex = Util.findDistrictIndex(rec_country);
            ArrayList<CountryInfo.districtItem> curState = AppInfo.supportCountryInfo.district.get(districtIndex).districts;

            // Outside the US, the English state name is sent as the county and its abbreviation as
            // the company, falling back to the full name when the abbreviation is empty. For the
            // US, the abbreviation fills both.
            if (!rec_country.equals("US")) {
                rec_state = curState.get(Main.localStorage.getInt("receiverStateSelect", 0)).ename;
                String shortName = curState.get(Main.localStorage.getInt("receiverStateSelect", 0)).abbr;

                rec_company = shortName.length() == 0 ? rec_state : shortName;
            } else {
                rec_state = curState.get(Main.localStorage.getInt("receiverStateSelect", 0)).abbr;
                rec_company = rec_state;
            }
        } else {
            // State entered manually
            rec_company = Main.localStorage.getString("receiverStateInput", "");
            rec_state = rec_company;
        }
        // Guards against nulls in the state data so the request map never holds a null value.
        rec_company = rec_company == null ? "" : rec_company;
        rec_state = rec_state == null ? "" : rec_state;

        order.uname = Main.localStorage.getString("userFirstName", "");
        order.uname_l = Main.localStorage.getString("userLastName", "");
        order.utel = Main.localStorage.getString("receiverPhone", "");
        order.umail = Main.localStorage.getString("userEmail", "");
        order.rec_name = Main.localStorage.getString("receiverFirstName", "");
        order.rec_name_l = Main.localStorage.getString("receiverLastName", "");
        order.rec_address = Main.localStorage.getString("receiverAddress1", "");
        order.rec_address2 = Main.localStorage.getString("receiverAddress2", "");
        order.rec_city = Main.localStorage.getString("receiverCity", "");
        // The receiver phone is "+" followed by the country's dialing code and the stored number.
        // The separate tel_country field below is sent empty.
        order.rec_phone = "+" + tel_country + Main.localStorage.getString("receiverPhone", "");
        order.rec_country = rec_country;
        order.rec_company = rec_company;
        order.rec_county = rec_state;
        order.rec_zip = Main.localStorage.getString("receiverZIPCode", "");
        // The delivery choice goes in as ship_way, while printType is not part of this request.
        order.ship_way = deliverType;

        order.tel_country = "";
        // The status value depends only on zeroPay, so updateOrderSummary must have run after the
        // last coupon or fee change.
        order.tx_status = zeroPay == true ? 8 : 0;
        order.tx_type = 4;
        // The amount is the displayed total after coupon, coins and tax. The coupon code and coin
        // amount travel alongside it as text.
        order.amount = total;
        order.bank_id = "";
        order.item_number = "";
        order.deliver_fee = Float.toString(deliverFee);
        order.amount_msg = "";
        order.receipt_no = "";
        order.cpid = couponString;
        order.coin_used = Float.toString(coinUsed);
        order.coin_add = "";
        order.prime_join = 0;
        order.prime_cnt = 0;
        order.prime_cnt_add = "+0";

        Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploadOrder);
        Util.updateLog("Upload order");

        // Every value is sent as a string, with ints and floats converted through toString and
        // newlines in amount_msg turned into spaces.
        Map<String, String> params = new HashMap<>(58);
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
        params.put("amount_msg", order.amount_msg.replace("\n", " "));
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
        // Sends the currency code chosen in updateCurrency, "USD" if no table entry matched.
        params.put("currency", currencyCode);

        Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploadOrder);
        Util.updateLog("Upload order");

        // The request is posted to the order-info endpoint. Timeout and error both go to
        // uploadOrderError.
        Util.ajax(new Util.ajaxArgs(ServerURL.SET_ORDER_INFO_SERVER, params, null, 1),
        new Util.ajaxCallback() {
            @Override
            public void timeout(int step) {
                Util.updateLog("Upload order with internet timeout");
                uploadOrderError();
            }

            @Override
            public void error(int step) {
                Util.updateLog("Upload order with internet error");
                uploadOrderError();
            }

            @Override
            public void success(String resp) {
                // goOn stays false on a parse error or a nonzero flag, so both cases fall through
                // to the error alert below.
                boolean goOn = false;
                try {
                    JSONArray rJSON = new JSONArray(resp);

                    // The response is a JSON array, and only its first object's flag is checked.
                    goOn = ((JSONObject) rJSON.get(0)).getInt("flag") == 0 ? true : false;

                    // A non-blank coupon text always goes through updateCoupon, which then makes
                    // the same zeroPay choice itself.
                    if (goOn) {
                        Main.mSpinner.stop();

                        if (couponString.trim().length() > 0) {
                            // Go update coupon before navigate to payment
                            updateCoupon();
                        } else if (zeroPay) {
                            // Zero pay
                            payByCoin();
                        } else {
                            // Go to pay
                            Main.navigate("PayPayPal", 1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Resets the order id so a retry is not sent with the same one.
                if (!goOn) {
                    Main.mSpinner.stop();

                    Util.updateLog("Upload order error");
                    order.initOrderId();

                    new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.image_preview_uploadOrderErrorMsg)
                        .show();
                }
            }

            @Override
            public void onProgress(int step) {}

            @Override
            public void complete() {}
        });
    }

    /**
     * Network failure path for the order upload: it stops the spinner, resets the order id and
     * shows the network-error message, with no retry button.
     */
    void uploadOrderError () {
        Main.mSpinner.stop();
        order.initOrderId();

        new Alert("alert")
            .setMsg(WordingModels.wordingCurrent.image_preview_uploadOrderNetworkErrorMsg)
            .show();
    }

    /**
     * Tells the server the entered code is used for this order id. Its success step then chooses
     * between coin payment and the payment page using zeroPay.
     */
    void updateCoupon () {
        Main.mSpinner.start();

        Util.updateLog("Set coupon used");

        // Update coupon to used
        Map<String, String> params = new HashMap<>(2);
        params.put("order_id", order.order_id);
        params.put("cpid", couponString);

        // Any reply that reaches success counts as done, because the body is not parsed. Only
        // timeout or network error goes to setCouponFail.
        Util.ajax(new Util.ajaxArgs(ServerURL.SET_COUNPON_USED, params, null, 0),
        new Util.ajaxCallback() {
            @Override
            public void timeout(int step) {
                Util.updateLog("Set coupon used with internet timeout");
                setCouponFail();
            }

            @Override
            public void error(int step) {
                Util.updateLog("Set coupon used with internet error");
                setCouponFail();
            }

            @Override
            public void success(String resp) {
                // Coin payment runs when the total after the coupon and coins is zero; otherwise
                // the payment page is opened.
                Main.mSpinner.stop();

                // Step to next page
                if (zeroPay) {
                    // Zero pay
                    payByCoin();
                } else {
                    // Go to pay
                    Main.navigate("PayPayPal", 1);
                }
            }

            @Override
            public void onProgress(int step) {}

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Stops the flow on this page after the order was already uploaded. It resets the order id so
     * the next attempt uploads a fresh order.
     */
    void setCouponFail () {
        Main.mSpinner.stop();
        order.initOrderId();

        new Alert("alert").setMsg(WordingModels.wordingCurrent.order_fill_updateCouponFailed).show();
    }

    /**
     * Completes an order the coins fully covered without the payment page: it requests the order
     * mail, flags the order as finished and runs the local clean-up.
     */
    void payByCoin () {
        // Send email
        sendEmail();

        // Mark order as finished
        AppInfo.orderFinish = true;

        clearDB();
    }

    /**
     * Requests the order mail without waiting for it, and failures are only logged.
     */
    void sendEmail () {
        Util.updateLog("Send email");

        Map<String, String> params = new HashMap<> (3);
        params.put("app_index", AppInfo.appIndex);
        params.put("order_id", order.order_id);
        params.put("app", "1");

        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_ORDER_MAIL, params, null, 0),
        new Util.ajaxCallback() {
            @Override
            public void timeout(int step) {
                Util.updateLog("Send email with internet timeout");
            }

            @Override
            public void error(int step) {
                Util.updateLog("Send email with internet error");
            }

            @Override
            public void success(String resp) {}

            @Override
            public void onProgress(int step) {}

            @Override
            public void complete() {}
        });
    }

    /**
     * Post-order clean-up. It removes this product's saved images and list keys, appends the order
     * id to the stored order list, logs the purchase, uploads the log, may ask for a review, and
     * then navigates away. The spinner calls are posted to the UI thread because this runs from a
     * network callback.
     */
    void clearDB () {
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show spinner
                Main.mSpinner.start();
            }
        });

        // Clear saved images of this product
        String productName = ProductInfo.curProduct.productName;
        // curProduct's name prefixes the stored image and frame list keys, so those two keys are
        // removed for the same product.
        Util.deleteImage(productName);

        Main.localStorageW.remove(productName + "ImageList");
        Main.localStorageW.remove(productName + "FrameList");
        Main.localStorageW.apply();

        // Record this order
        String orderList = Main.localStorage.getString("orderList", "");
        // orderList is a comma-separated history. An empty list becomes "A1", and "A1" becomes
        // "A1,B2".
        if (orderList.length() > 0)
            orderList += ",";
        orderList += order.order_id;
        Main.localStorageW.putString("orderList", orderList);
        Main.localStorageW.apply();

        // Record purchase
        if (getContext() != null) {
            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            // Converts the local-currency amount to US dollars using the ratio set in
            // updateCurrency. For example 300 with a ratio of 30 logs 10.
            double usd = order.amount / AppInfo.toUSDRatio;
            logger.logPurchase(new BigDecimal(usd), Currency.getInstance("USD"));
        }

        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main.mSpinner.stop();
            }
        });

        // Upload log
        uploadLog();

        // Should alert to REVIEW?
        int count = Main.localStorage.getInt("useCount", 0) + 1;
        // Counts completed orders for the review prompt and saves the count before any prompt is
        // shown.
        Main.localStorageW.putInt("useCount", count).apply();

        // The prompt appears on every second order (counts 2, 4, 6…) until the user picks the
        // store button or declines. "Next time" leaves the flag on.
        if (Main.localStorage.getBoolean("reviewRequest", true) && count % 2 == 0) {
            new Alert("triple")
                .setTitleText(WordingModels.wordingCurrent.image_preview_reviewRequestTitle)
                .setMsg(WordingModels.wordingCurrent.image_preview_reviewRequestMsg)
                .setLeftButton(WordingModels.wordingCurrent.image_preview_reviewRequestOk, new Alert.AlertJListener() {
                    @Override
                    public void onClick () {
                        // Opens the app's own store page through a market details URI built from
                        // the package name. The new-task flag is needed because it starts from the
                        // application context.
                        String appUrl = "market://details?id=" + Main.mContext.getPackageName();
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                        rateIntent.setData(Uri.parse(appUrl));
                        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Main.mContext.startActivity(rateIntent);

                        Main.localStorageW.putBoolean("reviewRequest", false).apply();
                    }
                })
                .setMiddleButton(WordingModels.wordingCurrent.image_preview_reviewRequestNextTime, new Alert.AlertJListener() {
                    @Override
                    public void onClick () {}
                })
                .setRightButton(WordingModels.wordingCurrent.image_preview_reviewRequestNo, new Alert.AlertJListener() {
                    // Declining clears the flag so the prompt never appears again.
                    @Override
                    public void onClick () {
                        Main.localStorageW.putBoolean("reviewRequest", false).apply();
                    }
                })
                .show();
        }

        // Go to order list page
        setNavigator();
    }

    /**
     * Writes the session log to a file and uploads it as a file part beside the order's images.
     * Once the request ends, the log file and the in-memory log are cleared.
     */
    void uploadLog () {
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploadLog);
            }
        });

        Util.updateLog("Upload log");

        // Write log to file
        String path = Util.writeLog("userLog2.txt");

        // Send log to server
        Map<String, String> params = new HashMap<> (4);
        // destDir joins a fixed folder with the order's image path using a backslash.
        params.put("app_index", AppInfo.appIndex);
        params.put("destDir", "ToPrint\\" + order.image_path);
        params.put("login", "<UPLOAD_LOGIN>");
        params.put("pwd", "<UPLOAD_PASSWORD>");

        // The file part is the written log file, under the form field "file".
        Map<String, String> file = new HashMap<> (3);
        file.put("uri", path + "/userLog2.txt");
        file.put("type", "image/jpeg");
        file.put("field", "file");

        Util.ajax(new Util.ajaxArgs(ServerURL.UPLOAD_IMAGE_SERVER, params, file, 1),
        new Util.ajaxCallback() {
            @Override
            public void timeout(int step) {
                Util.updateLog("Upload log with internet timeout");
            }

            @Override
            public void error(int step) {
                Util.updateLog("Upload log with internet error");
            }

            @Override
            public void success(String resp) {}

            @Override
            public void onProgress(int step) {}

            @Override
            public void complete() {
                // Clear the log and log info
                Util.deleteLog();
                // Clears the log in completion, so it is emptied whether or not the upload worked.
                AppInfo.logInfo = "";

                Main.mSpinner.stop();
            }
        });
    }

    /**
     * Leaves this page on the UI thread after an order is done. It marks the app capabilities for
     * refresh, then goes to the order list when online, or to product selection otherwise.
     */
    void setNavigator () {
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main.mSpinner.start();
                // Makes the next capability load fetch fresh values, which updateCurrency's price
                // tables depend on.
                AppInfo.renewAppCaps = true;

                if (checkOnLine()) {
                    Main.navigate("OrderList", 1);
                } else {
                    Main.navigate("ChooseProduct", 1);
                }
            }
        });
    }

    /**
     * Returns true when a connection is available. Otherwise it stops the spinner, shows the
     * network alert and returns false.
     */
    boolean checkOnLine () {
        Util.dismissKeyboard();

        if (Util.isOnline()) return true;

        Main.mSpinner.stop();

        new Alert("alert")
            .setMsg(WordingModels.wordingCurrent.alert_networkErrorMsg)
            .show();

        return false;
    }

    /**
     * Asks the server for the discount on couponString given the item cost. showMsg true is the
     * "check" button, which only shows the server's message; false is the submit path, which
     * continues into uploadOrder whatever the outcome.
     */
    void checkCoupon (final boolean showMsg) {
        Main.mSpinner.start(WordingModels.wordingCurrent.spinner_checkCoupon);
        Util.updateLog("Check coupon");

        Map<String, String> params = new HashMap<> (4);
        params.put("cpid", couponString);
        params.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        params.put("product", "0");
        // The discount is checked against the item cost alone, without shipping or tax, and the
        // product value sent is "0".
        params.put("amount", Float.toString(order.cost));

        Util.ajax(new Util.ajaxArgs(ServerURL.GET_COUPON_STATUS, params, null, 0),
        new Util.ajaxCallback() {
            @Override
            public void timeout(int step) {
                Util.updateLog("Check coupon with internet timeout");
                checkCouponFail(showMsg);
            }

            @Override
            public void error(int step) {
                Util.updateLog("Check coupon with internet error");
                checkCouponFail(showMsg);
            }

            @Override
            public void success(String resp) {
                Main.mSpinner.stop();

                JSONObject rJSON = null;
                boolean fine = false;
                try {
                    // fine means only that the reply parsed, not that the coupon is valid. A
                    // rejected coupon still sets fine and shows the server's reason.
                    rJSON = new JSONObject(resp);
                    fine = true;

                    if (rJSON.getInt("flag") == 0) {
                        coupon = Util.getJSONFloat(rJSON, "coupon_num", 0.0f);
                        // A valid discount is rounded to cents. For example 4.996 → 499.6 → 500 →
                        // 5.00. Any nonzero flag zeroes the coupon.
                        coupon = (float)(Math.floor(Math.round(coupon * 100.0f)) / 100.0);
                    } else {
                        coupon = 0.0f;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                updateOrderSummary();

                // On the button path a reply that failed to parse shows no alert. On the submit
                // path the upload proceeds even then, with the coupon unchanged.
                if (showMsg && fine) {
                    // Show API result message
                    new Alert("alert")
                        .setMsg(Util.getJSONString(rJSON, "msg", ""))
                        .show();
                } else if (!showMsg) {
                    // Checked while going next, continue uploading the order
                    uploadOrder();
                }
            }

            @Override
            public void onProgress(int step) {}

            @Override
            public void complete() {}
        });
    }

    /**
     * The failure path drops any earlier discount before refreshing, so the total never keeps a
     * coupon the server did not confirm this time.
     */
    void checkCouponFail (final boolean showMsg) {
        coupon = 0.0f;
        updateOrderSummary();

        Main.mSpinner.stop();

        if (showMsg) {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.order_fill_getCouponFailed).show();
        } else {
            uploadOrder();
        }
    }

    // Override event handlers
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {
        // The base class inflates the page layout. The calls below need mView, and renderOptions
        // must run before anything that looks views up by tag.
        mView = super.onCreateView(inflater, container, savedInstanceSate);

        try {
            // Render header
            renderHeader();

            // Render options
            renderOptions();

            // Pricing is set here, before getCoin starts the fee request that sends order.cost.
            updateCurrency();

            // Get coin
            getCoin();
        } catch (Exception e) {
            FragmentActivity activity = getActivity();
            if (activity != null)
                Util.restartApp(activity);
        }
        return mView;
    }

    void renderHeader () {
        // Render header
        ((Header)mView.findViewById(R.id.order_fill_header))
            .setPrevButton(R.string.order_fill_headerPrev, new Header.HeaderListener() {
                @Override
                public void onClick() {
                    goPrev();
                }
            })
            .setTitle(WordingModels.wordingCurrent.order_fill_headerTitle)
            .setNextButton(WordingModels.wordingCurrent.order_fill_headerNext, new Header.HeaderListener() {
                @Override
                public void onClick() {
                    goNext();
                }
            });
    }

    void renderOptions () {
        // Every row below is added to this container with a string tag. updateOrderSummary,
        // getShipping and the check helpers find them through findViewWithTag, so a tag change
        // here must be matched there.
        rootLayout = mView.findViewById(R.id.order_fill_content_item);

        // getContext must be non-null here; a null would throw, and onCreateView would then
        // restart the app.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Add title
        Info titleInfo = new Info(getContext(), WordingModels.wordingCurrent.login_form_loginInfo);
        // The first info block gets the top-edge background variant.
        titleInfo.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_t));
        rootLayout.addView(titleInfo);

        // Item cost
        View row = inflater.inflate(R.layout.option_item, null);
        // Each price row holds a left label and a right-aligned value view whose tag carries the
        // amount text. Clearing the content background leaves a single line under the tax row,
        // which keeps its background.
        FrameLayout content = row.findViewById(R.id.option_content);
        content.setBackgroundDrawable(null);
        content.addView(new OptionText(getContext(), WordingModels.wordingCurrent.order_fill_itemCost));
        OptionText sub = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        sub.setTag("itemCost");
        content.addView(sub);
        rootLayout.addView(row);

        // Shipping cost
        row = inflater.inflate(R.layout.option_item, null);
        content = row.findViewById(R.id.option_content);
        content.setBackgroundDrawable(null);
        content.addView(new OptionText(getContext(), WordingModels.wordingCurrent.order_fill_shippingCost));
        sub = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        sub.setTag("shippingCost");
        content.addView(sub);
        rootLayout.addView(row);

        // Coupon
        row = inflater.inflate(R.layout.option_item, null);
        // The whole coupon row carries the tag, so updateOrderSummary can hide it when there is no
        // discount.
        row.setTag("couponText");
        content = row.findViewById(R.id.option_content);
        content.setBackgroundDrawable(null);
        content.addView(new OptionText(getContext(), WordingModels.wordingCurrent.order_fill_couponDiscount));
        sub = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        sub.setTag("couponCost");
        content.addView(sub);
        rootLayout.addView(row);

        // Coins
        row = inflater.inflate(R.layout.option_item, null);
        // The coin row's label is also tagged, because its text holds the formatted balance
        // instead of fixed wording.
        row.setTag("coinText");
        content = row.findViewById(R.id.option_content);
        content.setBackgroundDrawable(null);
        sub = new OptionText(getContext(), "");
        sub.setTag("coinTextContent");
        content.addView(sub);
        sub = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        sub.setTag("coinCost");
        content.addView(sub);
        rootLayout.addView(row);

        // Tax
        row = inflater.inflate(R.layout.option_item, null);
        content = row.findViewById(R.id.option_content);
        content.addView(new OptionText(getContext(), WordingModels.wordingCurrent.order_fill_taxCost));
        sub = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        sub.setTag("taxCost");
        content.addView(sub);
        rootLayout.addView(row);

        // Total
        row = inflater.inflate(R.layout.option_item, null);
        content = row.findViewById(R.id.option_content);
        content.setBackgroundDrawable(null);
        content.addView(new OptionText(getContext(), WordingModels.wordingCurrent.order_fill_totalCost));
        sub = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        sub.setTag("totalCost");
        content.addView(sub);
        rootLayout.addView(row);

        // Shipping info
        Info shippingInfo = new Info(getContext(), WordingModels.wordingCurrent.order_fill_shipping);
        rootLayout.addView(shippingInfo);

        // Standard
        row = inflater.inflate(R.layout.option_item, null);
        content = row.findViewById(R.id.option_content);
        // The standard content view carries the tag, so getShipping can remove its background when
        // express is hidden and standard becomes the last row.
        content.setTag("standard");
        // A tap sets the choice, requests a new fee for it, and then stores the choice and moves
        // the check mark.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliverType = 0;
                getShipping();
                updateDeliverCheck();
            }
        });
        sub = new OptionText(getContext(), AppInfo.shippingOption[0]);
        sub.setTag("shipText0");
        content.addView(sub);
        TextView icon = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        icon.setTag("ship0");
        icon.setTextColor(getContext().getResources().getColor(R.color.colorMain));
        FontManager.markAsIconContainer(icon);
        content.addView(icon);
        rootLayout.addView(row);

        // Express
        row = inflater.inflate(R.layout.option_item, null);
        // The express row is tagged as a whole so getShipping can remove it from the layout when
        // only one delivery way exists.
        row.setTag("exp");
        content = row.findViewById(R.id.option_content);
        content.setBackgroundDrawable(null);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliverType = 1;
                getShipping();
                updateDeliverCheck();
            }
        });
        sub = new OptionText(getContext(), AppInfo.shippingOption[1]);
        sub.setTag("shipText1");
        content.addView(sub);
        icon = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        icon.setTag("ship1");
        icon.setTextColor(getContext().getResources().getColor(R.color.colorMain));
        FontManager.markAsIconContainer(icon);
        content.addView(icon);
        rootLayout.addView(row);

        // Shows the check mark for the stored choice before any fee arrives, and writes that
        // choice back to storage.
        updateDeliverCheck();

        // Print surface info
        Info printInfo = new Info(getContext(), WordingModels.wordingCurrent.order_fill_printSurface);
        // The print title and both print rows are tagged so getShipping can hide them when
        // print_select_off is 1.
        printInfo.setTag("printTitle");
        rootLayout.addView(printInfo);

        // First print option
        row = inflater.inflate(R.layout.option_item, null);
        row.setTag("printOption0");
        content = row.findViewById(R.id.option_content);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A print tap only moves the check mark. The choice is persisted only when goPrev
                // or goNext calls savePrefs.
                printType = 0;
                updatePrintCheck();
            }
        });
        content.addView(new OptionText(getContext(), AppInfo.printOption[0]));
        icon = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        icon.setTag("print0");
        icon.setTextColor(getContext().getResources().getColor(R.color.colorMain));
        FontManager.markAsIconContainer(icon);
        content.addView(icon);
        rootLayout.addView(row);

        // Second print option
        row = inflater.inflate(R.layout.option_item, null);
        row.setTag("printOption1");
        content = row.findViewById(R.id.option_content);
        content.setBackgroundDrawable(null);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printType = 1;
                updatePrintCheck();
            }
        });
        content.addView(new OptionText(getContext(), AppInfo.printOption[1]));
        icon = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        icon.setTag("print1");
        icon.setTextColor(getContext().getResources().getColor(R.color.colorMain));
        FontManager.markAsIconContainer(icon);
        content.addView(icon);
        rootLayout.addView(row);

        updatePrintCheck();

        // Coupon
        Info couponInfo = new Info(getContext(), WordingModels.wordingCurrent.order_fill_coupon);
        rootLayout.addView(couponInfo);

        // Add coupon input
        row = inflater.inflate(R.layout.option_item, null);
        content = row.findViewById(R.id.option_content);
        // The input starts with the current couponString, which is empty on a new page instance,
        // and each edit writes back to it so checkCoupon and goNext read the latest text.
        final TextInput coupon = new TextInput(getContext(), WordingModels.wordingCurrent.order_fill_coupon_input, Gravity.CENTER | Gravity.LEFT, couponString);
        // The input takes 60 percent of the page width. For example a 1080-wide page gives
        // round(648.0) = 648.
        coupon.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.6f));
        coupon.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged (String text) {
                couponString = text;
            }
        });
        content.addView(coupon);

        Button couponButton = new Button(getContext(), WordingModels.wordingCurrent.order_fill_checkCoupon, Gravity.RIGHT);
        // The button text is 90 percent of the footer font size. For example 40 becomes 36.
        couponButton.setButtonTextStyle(Math.round(DimensionInfo.font.footerFont * 0.9f), R.color.colorMain);
        couponButton.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                Util.dismissKeyboard();

                // The keyboard is closed before the check so the result alert is not covered.
                checkCoupon(true);
            }
        });
        content.addView(couponButton);
        rootLayout.addView(row);
    }

    /**
     * Stores the delivery choice at once, unlike printType, and shows the check on the matching
     * row only.
     */
    void updateDeliverCheck () {
        Main.localStorageW.putInt("shippingOption", deliverType).apply();

        // INVISIBLE keeps the hidden icon's space, so the row text does not shift when the choice
        // changes.
        if (deliverType == 0) {
            rootLayout.findViewWithTag("ship0").setVisibility(View.VISIBLE);
            rootLayout.findViewWithTag("ship1").setVisibility(View.INVISIBLE);
        } else {
            rootLayout.findViewWithTag("ship0").setVisibility(View.INVISIBLE);
            rootLayout.findViewWithTag("ship1").setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same toggle as updateDeliverCheck for the print rows, without touching storage.
     */
    void updatePrintCheck () {
        if (printType == 0) {
            rootLayout.findViewWithTag("print0").setVisibility(View.VISIBLE);
            rootLayout.findViewWithTag("print1").setVisibility(View.INVISIBLE);
        } else {
            rootLayout.findViewWithTag("print0").setVisibility(View.INVISIBLE);
            rootLayout.findViewWithTag("print1").setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back behaves like the header's previous button, so the choices are saved before leaving.
     */
    @Override
    public void onBackPressed () {
        goPrev();
    }
}
