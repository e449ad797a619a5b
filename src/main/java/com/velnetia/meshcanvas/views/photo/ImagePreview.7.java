package com.velnetia.meshcanvas.views.photo;
import android.content.Context;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Button;
import com.velnetia.meshcanvas.components.CustomSwitch;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.Info;
import com.velnetia.meshcanvas.components.Option;
import com.velnetia.meshcanvas.components.OptionText;
import com.velnetia.meshcanvas.components.TextInput;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AddressModels;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.PaymentModels;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePreview extends nuPhotoPage {
    String productName;
    int meshNum;
    static View mView;
    Animation showCanvasPreview, hideCanvasPreivew, fixFlicker;
    LinearLayout rootLayout;
    FrameLayout mCanvasPreview;
    RecyclerView mRecyclerViewP;
    PreviewAdapter mAdapterP;
    GestureDetector gestureDetectorP;
    CanvasView mCanvas;
    int canvasPreviewHeight;
    boolean showTapHint;
    boolean showFilterTapHint;
    class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // Only sets the flag; gestureDetectorP is built with this listener in
            // initCanvasPreview.
            longPress = true;
        }
    }
    AddressModels addressList;
    PaymentModels paymentList;
    void initCanvasPreview() {
        showTapHint = true;
        // The filter tap hint is read from storage and defaults to shown. The plain tap hint is
        // always reset to shown here.
        showFilterTapHint = Main.localStorage.getBoolean("tapHintFilter", true);
        Header header = mView.findViewById(R.id.canvas_preview_header);
        header.setPrevButton(R.string.canvas_preview_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick() {
                goPrev(false);
            }
        }).setTitle(WordingModels.wordingCurrent.canvas_preview_headerTitle).setNextButton(R.string.canvas_preview_headerNext, new Header.HeaderListener() {
            @Override
            public void onClick() {
                // Saves the list and releases the canvas before leaving for QnA.
                saveList();
                stopKeyboardListener();
                mCanvas.freeCanvas();
                // The stored path key is the product name plus "ImagePath", for example
                // "canvasImagePath".
                Main.localStorageW.remove(productName + "ImagePath").apply();
                Util.NewLog("ImagePreview", "Go QnA");
                Main.navigate("QnA", 1);
            }
        });
        View mCanvasPreviewCanvas;
        mCanvasPreviewCanvas = mView.findViewById(R.id.canvas_preview_content);
        LinearLayout.LayoutParams lParams2 = (LinearLayout.LayoutParams) mCanvasPreviewCanvas.getLayoutParams();
        // The list gets whatever height the header, canvas preview and footer leave. For example,
        // 1920 - 150 - 600 - 150 = 1020.
        int listContentHeight = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight - canvasPreviewHeight - DimensionInfo.layout.footerHeight;
        lParams2.height = listContentHeight;
        mCanvasPreviewCanvas.setLayoutParams(lParams2);
        mCanvasPreviewCanvas.setPadding(0, 0, 0, 0);
        gestureDetectorP = new GestureDetector(getContext(), new LongPressListener());

        mRecyclerViewP = mView.findViewById(R.id.canvas_preview_list);
        mRecyclerViewP.setHasFixedSize(false);
        // One-row grid scrolling horizontally, so the previews sit in a single strip.
        mRecyclerViewP.setLayoutManager(new GridLayoutManager(getContext(), 1, RecyclerView.HORIZONTAL, false));
        mAdapterP = new PreviewAdapter();
        // Stable ids require the adapter to return a distinct id for each item.
        mAdapterP.setHasStableIds(true);
        mRecyclerViewP.setAdapter(mAdapterP);

        mCanvasPreview = mView.findViewById(R.id.image_preview_canvas_preview);
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mCanvasPreview.getLayoutParams();
        lParams.width = DimensionInfo.layout.pageWidth;
        lParams.height = DimensionInfo.layout.pageHeight;
        lParams.setMargins(0, 0, 0, 0);
        mCanvasPreview.setLayoutParams(lParams);

        // Slides the preview up by a full page height. On end, the top margin is reset to 0 so the
        // view stays where the animation left it.
        showCanvasPreview = new TranslateAnimation(0, 0, 0, -DimensionInfo.layout.pageHeight);
        showCanvasPreview.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showCanvasPreview.setInterpolator(new AccelerateInterpolator(1));
        showCanvasPreview.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The zero-length fixFlicker replaces the finished translation before the margin
                // change, so the view is not drawn for a frame back at its old layout position.
                mCanvasPreview.startAnimation(fixFlicker);
                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mCanvasPreview.getLayoutParams();
                lParams.setMargins(0, 0, 0, 0);
                mCanvasPreview.setLayoutParams(lParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Mirror of the show animation: slides down one page height, then parks the view with a
        // top margin of pageHeight.
        hideCanvasPreivew = new TranslateAnimation(0, 0, 0, DimensionInfo.layout.pageHeight);
        hideCanvasPreivew.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideCanvasPreivew.setInterpolator(new AccelerateInterpolator(1));
        hideCanvasPreivew.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCanvasPreview.startAnimation(fixFlicker);
                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mCanvasPreview.getLayoutParams();
                lParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                mCanvasPreview.setLayoutParams(lParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Identity translation with zero duration, used only to replace a finished slide
        // animation.
        fixFlicker = new TranslateAnimation(0, 0, 0, 0);
        fixFlicker.setDuration(0);

        rootLayout = mView.findViewById(R.id.canvas_preview_content_item);
        LayoutInflater mInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //<editor-fold desc="Section - Shipping">

        Info paymentInfo;
        View payment;
        payment = mInflater.inflate(R.layout.option_item, null);
        paymentInfo = new Info(getContext(), "EMPTYINFO", true);
        paymentInfo.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_tinv));
        rootLayout.addView(paymentInfo);
        FrameLayout mContentPayment = payment.findViewById(R.id.option_content);
        OptionText payLabel = new OptionText(getContext(), R.string.user_info);
        FontManager.markAsIconContainer(payLabel);
        payLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        mContentPayment.addView(payLabel);
        String paymentString;
        if (paymentList.size() > 0) {
            PaymentModels.PaymentModel payment1 = paymentList.getById(paymentList.activeId);
            // Japanese name order needs both receiverCountry (default "JP") and localeCountry
            // (default "") to be "JP", so an unset localeCountry always gives the western order.
            if (Main.localStorage.getString("receiverCountry", "JP").equals("JP") && Main.localStorage.getString("localeCountry", "").equals("JP")) {
                if (AppInfo.mergeNameJP)
                    paymentString = WordingModels.wordingCurrent.canvas_preview_payment_prefix + payment1.fullName;
                else
                    paymentString = WordingModels.wordingCurrent.canvas_preview_payment_prefix + payment1.lastName + " " + payment1.firstName;
            } else {
                paymentString = WordingModels.wordingCurrent.canvas_preview_payment_prefix + payment1.firstName + " " + payment1.lastName;
            }
            // The email is trimmed so stray spaces do not appear after the comma.
            paymentString += ", " + payment1.email.trim();
        } else {
            paymentString = WordingModels.wordingCurrent.canvas_preview_payment;
        }
        OptionText paymentText = new OptionText(getContext());
        Util.parseHTML(paymentString, paymentText);
        // Indents the text past the icon label, for example an optionHeight of 120 gives 90 px.
        paymentText.setPadding(Math.round(DimensionInfo.layout.optionHeight * 0.75f), 0, 0, 0);
        mContentPayment.addView(paymentText);
        OptionText paymentEdit = new OptionText(getContext(), R.string.chevronRight, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        FontManager.markAsIconContainer(paymentEdit);
        paymentEdit.setTextColor(getResources().getColor(R.color.darkGray));
        paymentEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        mContentPayment.addView(paymentEdit);
        mContentPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.NewLog("ImagePreview", "Edit Payment");
                AnimationModel.backgroundTransition((View) v.getParent());
                // With no payment entries the user goes to the creation form; otherwise to the
                // editor.
                if (paymentList.size() == 0) {
                    Main.navigate("PaymentForm", 1);
                } else {
                    Main.navigate("EditPayment", 1);
                }
            }
        });
        rootLayout.addView(payment);


        View shipping1;
        shipping1 = mInflater.inflate(R.layout.option_item, null);
        FrameLayout mContent1 = shipping1.findViewById(R.id.option_content);
        // The string tags set on these rows make the views findable by tag. Changing a tag changes
        // which view such a lookup returns.
        mContent1.setTag("Shipping2Text");
        OptionText label1 = new OptionText(getContext(), R.string.address_card);
        FontManager.markAsIconContainer(label1);
        label1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        mContent1.addView(label1);
        String addressString;
        if (addressList.size() > 0) {
            AddressModels.AddressModel address1 = addressList.getById(addressList.activeId);

            if (address1 != null) {
                // Same JP test as the payment row. The JP branch lists state, then city, then the
                // country name. The other branch lists city, then state, then countryCode. Empty
                // state or city parts are skipped, not left as blank commas.
                if (Main.localStorage.getString("receiverCountry", "JP").equals("JP") && Main.localStorage.getString("localeCountry", "").equals("JP")) {
                    if (AppInfo.mergeNameJP)
                        addressString = WordingModels.wordingCurrent.canvas_preview_shipping_prefix + address1.fullName;
                    else
                        addressString = WordingModels.wordingCurrent.canvas_preview_shipping_prefix + address1.lastName + " " + address1.firstName;
                    if (address1.stateSelect.length() > 0)
                        addressString += ", " + address1.stateSelect;
                    if (address1.stateInput.length() > 0)
                        addressString += ", " + address1.stateInput;
                    if (address1.city.length() > 0)
                        addressString += ", " + address1.city;
                    addressString += ", " + address1.country;
                } else {
                    addressString = WordingModels.wordingCurrent.canvas_preview_shipping_prefix + address1.firstName + " " + address1.lastName;
                    if (address1.city.length() > 0)
                        addressString += ", " + address1.city;
                    if (address1.stateSelect.length() > 0)
                        addressString += ", " + address1.stateSelect;
                    if (address1.stateInput.length() > 0)
                        addressString += ", " + address1.stateInput;
                    addressString += ", " + address1.countryCode;
                }
            } else {
                addressString = WordingModels.wordingCurrent.canvas_preview_shipping;

            }
        } else {
            addressString = WordingModels.wordingCurrent.canvas_preview_shipping;

        }
        OptionText addressText = new OptionText(getContext());
        Util.parseHTML(addressString, addressText);
        addressText.setPadding(Math.round(DimensionInfo.layout.optionHeight * 0.75f), 0, 0, 0);

        mContent1.addView(addressText);
        OptionText addressEdit = new OptionText(getContext(), R.string.chevronRight, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        FontManager.markAsIconContainer(addressEdit);
        addressEdit.setTextColor(getResources().getColor(R.color.darkGray));
        addressEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        mContent1.addView(addressEdit);
        mContent1.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ResourceType")
            @Override
            public void onClick(View v) {
                Util.NewLog("ImagePreview", "Edit Address");
                AnimationModel.backgroundTransition((View) v.getParent());
                // With no addresses the user goes to address entry; otherwise to the editor.
                if (addressList.size() == 0) {
                    Main.navigate("Shipping", 1);
                } else {
                    Main.navigate("EditAddress", 1);
                }
            }
        });
        rootLayout.addView(shipping1);

        View shipping2;
        shipping2 = mInflater.inflate(R.layout.option_item, null);
        shipping2.setTag("switchWrapper");
        FrameLayout mContent2 = shipping2.findViewById(R.id.option_content);
        mContent2.setBackgroundDrawable(null);
        OptionText label = new OptionText(getContext(), R.string.shipping_fast);
        FontManager.markAsIconContainer5N(label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        mContent2.addView(label);
        OptionText text = new OptionText(getContext());
        // Locale.US keeps the price formatting the same regardless of device locale.
        Util.parseHTML(String.format(Locale.US, WordingModels.wordingCurrent.canvas_preview_shipping_fast, AppInfo.shippingFastPrice), text);
        text.setPadding(Math.round(DimensionInfo.layout.optionHeight * 0.75f), 0, 0, 0);

        mContent2.addView(text);
        // The switch starts on only when deliverType is 1.
        CustomSwitch switch1 = new CustomSwitch(getContext(), deliverType == 1, Gravity.RIGHT);
        switch1.setListener(new CustomSwitch.onCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean isOn) {
                // The choice is stored as "shippingOption" before the summary is refreshed. A
                // non-blank coupon is re-checked because the total changed.
                deliverType = isOn ? 1 : 0;
                Main.localStorageW.putInt("shippingOption", deliverType).apply();
                updateOrderSummary();
                if (couponString.trim().length() > 0 && AppInfo.couponEnable) checkCouponQuick();
            }
        });
        mContent2.addView(switch1);
        rootLayout.addView(shipping2);
        String deliveryInfo = getDeliveryInfo();
        Info deliveryInfo1 = new Info(getContext(), WordingModels.wordingCurrent.canvas_preview_price_info, deliveryInfo, true);
        deliveryInfo1.setTag("deliverText");
        deliveryInfo1.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_tinv2));
        rootLayout.addView(deliveryInfo1);

        View item;
        item = mInflater.inflate(R.layout.option_item, null);
        Option item2 = item.findViewById(R.id.option);
        item2.setHeight(Math.round(DimensionInfo.layout.optionHeight * 0.75f));
        FrameLayout mContent = item.findViewById(R.id.option_content);
        mContent.setBackgroundDrawable(null);
        // The item and cost texts start empty; nothing in this method fills them.
        OptionText item_text = new OptionText(getContext(), "");
        item_text.setTag("itemNum");
        mContent.addView(item_text);
        OptionText item_cost = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        item_cost.setTag("itemCost");
        mContent.addView(item_cost);

        rootLayout.addView(item);

        View reward;
        reward = mInflater.inflate(R.layout.option_item, null);
        Option item3 = reward.findViewById(R.id.option);
        item3.setHeight(Math.round(DimensionInfo.layout.optionHeight * 0.75f));
        reward.setTag("rewardText");
        FrameLayout mContent3 = reward.findViewById(R.id.option_content);
        mContent3.setBackgroundDrawable(null);
        OptionText reward_text = new OptionText(getContext(), "");
        reward_text.setTextColor(getResources().getColor(R.color.colorMain));
        reward_text.setTag("rewardTextContent");
        mContent3.addView(reward_text);
        OptionText reward_cost = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        reward_cost.setTextColor(getResources().getColor(R.color.colorMain));
        reward_cost.setTag("rewardCost");
        mContent3.addView(reward_cost);

        rootLayout.addView(reward);

        View coupon;
        coupon = mInflater.inflate(R.layout.option_item, null);
        Option item4 = coupon.findViewById(R.id.option);
        item4.setHeight(Math.round(DimensionInfo.layout.optionHeight * 0.75f));
        coupon.setTag("couponText");
        FrameLayout mContent4 = coupon.findViewById(R.id.option_content);
        mContent4.setBackgroundDrawable(null);
        OptionText coupon_text = new OptionText(getContext(), WordingModels.wordingCurrent.canvas_preview_couponDiscount);
        mContent4.addView(coupon_text);
        OptionText coupon_discount = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        coupon_discount.setTag("couponCost");
        mContent4.addView(coupon_discount);

        rootLayout.addView(coupon);

        View tax;
        tax = mInflater.inflate(R.layout.option_item, null);
        Option item_tax = tax.findViewById(R.id.option);
        item_tax.setHeight(Math.round(DimensionInfo.layout.optionHeight * 0.75f));
        tax.setTag("taxText");
        FrameLayout mContent_tax = tax.findViewById(R.id.option_content);
        mContent_tax.setBackgroundDrawable(null);
        OptionText tax_info = new OptionText(getContext(), WordingModels.wordingCurrent.canvas_preview_tax_info);
        mContent_tax.addView(tax_info);
        OptionText tax_cost = new OptionText(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tax_cost.setTag("taxCost");
        mContent_tax.addView(tax_cost);

        rootLayout.addView(tax);

        TextView cta;
        cta = mView.findViewById(R.id.canvas_preview_footer);
        cta.startAnimation(AnimationModel.ButtonShineQ());
        cta.setTag("footerButton");
        cta.setHeight(DimensionInfo.layout.footerHeight);
        cta.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        cta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                v.startAnimation(AnimationModel.filterClick());

                // Continues to the next step only with three or more meshes, or when the receiver
                // country is JP and AppInfo.singleJP is set. Otherwise it returns to the previous
                // page. Here receiverCountry falls back to geoCountry and then "US", unlike the
                // "JP" default used for name order above.
                if (meshNum >= 3 || (Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")).equals("JP") && AppInfo.singleJP)) {
                    goNext();
                } else {
                    goPrev(false);
                }
            }
        });
        //</editor-fold>
        if (AppInfo.couponEnable) {
            Info coupon_info = new Info(getContext(), WordingModels.wordingCurrent.canvas_preview_coupon, true);
            //noinspection deprecation
            coupon_info.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_tinv2));
            rootLayout.addView(coupon_info);

            View couponInput;
            couponInput = mInflater.inflate(R.layout.option_item, null);
            FrameLayout couponContent = couponInput.findViewById(R.id.option_content);
            TextInput couponField = new TextInput(getContext(), WordingModels.wordingCurrent.canvas_preview_coupon_input, Gravity.LEFT | Gravity.CENTER_VERTICAL, couponString);
            // The field takes 60% of the page width, for example 648 px on a 1080 px page.
            couponField.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.6f));
            couponField.setListener(new TextInput.textChangeListener() {
                @Override
                public void onTextChanged(String text) {
                    // Every edit is stored immediately under "couponCode", so a partly typed code
                    // is kept too.
                    couponString = text;
                    Main.localStorageW.putString("couponCode", couponString).apply();
                }
            });
            couponContent.addView(couponField);
            Button couponCheck = new Button(getContext(), WordingModels.wordingCurrent.canvas_preview_checkCoupon, Gravity.RIGHT);
            // Button text is 90% of the footer font, for example 40 px becomes 36 px.
            couponCheck.setButtonTextStyle(Math.round(DimensionInfo.font.footerFont * 0.9f), R.color.colorMain);
            couponCheck.setListener(new Button.onClickListener() {
                @Override
                public void onClick() {
                    // The keyboard is closed before the check runs.
                    Util.dismissKeyboard();
                    checkCoupon(true);

                }
            });
            couponContent.addView(couponCheck);
            rootLayout.addView(couponInput);
        }
        String country;
        // The active address's countryCode takes precedence over the stored geoCountry. An empty
        // geoCountry matches no code, so only a "US" entry can apply.
        if (addressList.size() > 0 && addressList.getById(addressList.activeId) != null) {
            country = addressList.getById(addressList.activeId).countryCode;
        } else {
            country = Main.localStorage.getString("geoCountry", "");
        }
        // With no appCaps, dollarSign, prices, currencyCode and currencyTruncate stay at whatever
        // they held before this method.
        if (AppInfo.appCaps != null) {
            try {
                //Updating initial currency
                JSONArray obj;
                switch (productName) {
                    case "canvas":
                    case "canvas_US":
                        obj = new JSONArray(AppInfo.appCaps.getString("global_price_info"));
                        break;
                    case "canvas_USsp":
                        obj = new JSONArray(AppInfo.appCaps.getString("global_price_info_s"));
                        break;
                    case "canvas2":
                        obj = new JSONArray(AppInfo.appCaps.getString("global_price_info2"));
                        break;
                    case "canvas3":
                        obj = new JSONArray(AppInfo.appCaps.getString("global_price_info3"));
                        break;
                    case "canvas4":
                    case "canvas4_US":
                        obj = new JSONArray(AppInfo.appCaps.getString("global_price_info4"));
                        break;
                    case "canvas4_USsp":
                        obj = new JSONArray(AppInfo.appCaps.getString("global_price_info4_s"));
                        break;
                    case "canvas5":
                        obj = new JSONArray(AppInfo.appCaps.getString("global_price_info5"));
                        break;
                    case "canvas6":
                        obj = new JSONArray(AppInfo.appCaps.getString("global_price_info6"));
                        break;
                    default:
                        obj = null;
                }
                // Walks every entry: a "US" entry is taken as a fallback, but the loop continues
                // and stops only on an exact country match, so the country entry wins whichever
                // order the two appear in. With no country match the last "US" entry seen stays in
                // effect. If country is "US", the first "US" entry ends the loop.
                for (int i = 0; i < obj.length(); i++) {
                    JSONObject item5 = obj.getJSONObject(i);
                    if (item5.getString("code").equals(country) || item5.getString("code").equals("US")) {
                        dollarSign = item5.getString("sign");
                        // Only the last character of the sign is kept, so a sign of "US$" becomes
                        // "$".
                        dollarSign = dollarSign.substring(dollarSign.length() - 1);
                        setPrice = (float) item5.getDouble("set");
                        surplusPrice = (float) item5.getDouble("surplus");
                        currencyCode = item5.getString("currency");
                        // This writes the global ratio in AppInfo, so it changes for every reader,
                        // not just this page.
                        AppInfo.toUSDRatio = (float) item5.getDouble("value");
                        if (item5.getString("code").equals(country)) {
                            break;
                        }
                    }
                }
                // Must run after the price loop because it looks up the currencyCode chosen there.
                // With no matching entry, currencyTruncate keeps its earlier value.
                JSONArray obj2 = new JSONArray(AppInfo.appCaps.getString("currency_limit"));
                for (int i = 0; i < obj2.length(); i++) {
                    JSONObject item5 = obj2.getJSONObject(i);
                    if (item5.getString("currency").equals(currencyCode)) {
                        currencyTruncate = item5.getBoolean("truncate");
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Filled from the price tables in initCanvasPreview.
     */
    String dollarSign;
    float surplusPrice, setPrice;
    String currencyCode;
    boolean currencyTruncate;
    String couponString;
    int deliverType;
}
