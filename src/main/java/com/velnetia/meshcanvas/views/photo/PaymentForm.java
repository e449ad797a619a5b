/*
 * Collects the buyer's name and email and stores them as one entry in the shared payment list. The
 * constructor fills the fields from local storage, falling back to the receiver's saved values.
 * onCreateView builds the header, the name and email inputs and the next button, and each input
 * writes back into the matching field as the user types. Forward and back both save the fields
 * first; forward then validates and calls updatePaymentList, which adds or replaces the entry,
 * persists the list and navigates to ImagePreview. The editIndex value in AppInfo decides between
 * adding an entry and replacing one.
 */
package com.velnetia.meshcanvas.views.photo;

import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.Info;
import com.velnetia.meshcanvas.components.OptionText;
import com.velnetia.meshcanvas.components.TextInput;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.PaymentModels;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.util.Locale;

public class PaymentForm extends nuPhotoPage {
    LinearLayout rootLayout;
    LayoutInflater inflater;
    View mView;
    /**
     * Singleton list from PaymentModels.getInstance(), so added or replaced entries are visible to
     * every other holder of that instance.
     */
    PaymentModels paymentList;
    /**
     * Next-button size in pixels: width is 65% of the page width, height is twice the footer font
     * size, and the vertical margin equals the footer font size.
     */
    int buttonWidth;
    int buttonHeight;
    int buttonMargin;
    String userFirstName;
    String userLastName;
    String userFullName;
    String userEmail;
    /**
     * True when the saved locale country is "JP"; checkValidity then accepts any character.
     */
    boolean bypassCheck;
    /**
     * When true, a single full-name input replaces the first and last name inputs, and only
     * userFullName is saved and checked.
     */
    boolean useFullName;

    public PaymentForm() {
        super();
        try {
            this.mPageLayoutId = R.layout.payment_form;
            this.mContentLayoutId = R.id.payment_form_content;
            this.withHeader = true;
            this.withFooter = false;
            this.showNaviBar = false;
            this.paymentList = PaymentModels.getInstance();
            this.buttonWidth = Math.round(DimensionInfo.layout.pageWidth * 0.65f);
            this.buttonHeight = DimensionInfo.font.footerFont * 2;
            this.buttonMargin = DimensionInfo.font.footerFont;
            // Each name falls back to the receiver's saved value when the user's own value is
            // empty, so a first visit can start with the receiver's name filled in.
            this.userFirstName = Main.localStorage.getString("userFirstName", "");
            this.userFirstName = this.userFirstName.length() == 0 ? Main.localStorage.getString("receiverFirstName", "") : this.userFirstName;
            this.userLastName = Main.localStorage.getString("userLastName", "");
            this.userLastName = this.userLastName.length() == 0 ? Main.localStorage.getString("receiverLastName", "") : this.userLastName;
            this.userFullName = Main.localStorage.getString("userFullName", "");
            this.userFullName = this.userFullName.length() == 0 ? Main.localStorage.getString("receiverFullName", "") : this.userFullName;
            this.userEmail = Main.localStorage.getString("userEmail", "").trim();
            this.bypassCheck = Main.localStorage.getString("localeCountry", "").equals("JP");
            // True only when all three hold: the receiver country (default "JP") is "JP", the
            // locale country is "JP", and AppInfo.mergeNameJP is set. renderOptions tests the same
            // conditions to choose its field layout.
            this.useFullName = !Main.localStorage.getString("receiverCountry", "JP").equals("JP") || !Main.localStorage.getString("localeCountry", "").equals("JP") || !AppInfo.mergeNameJP ? false : true;
        } catch (Exception e) {
            // On any setup failure, restarts the app when an activity can be reached.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Util.restartApp(activity);
            }
        }
    }

    /**
     * Saves the fields before asking, so typed values persist in storage whichever button is
     * chosen.
     */
    void goPrev() {
        Util.dismissKeyboard();
        saveInfo();
        new Alert("confirm").setMsg(WordingModels.wordingCurrent.payment_form_goBack).setLeftButton(WordingModels.wordingCurrent.payment_form_goBackQuit, new Alert.AlertJListener() {
            @Override 
            public void onClick() {
                Util.NewLog("PaymentForm", "Quit Form");
                // When forceNoCanvasPreview is set, quitting only closes the alert and stays on
                // this page. Otherwise it goes to ImagePreview when the list is empty and to
                // EditPayment when entries already exist.
                if (!AppInfo.forceNoCanvasPreview) {
                    if (PaymentForm.this.paymentList.size() == 0) {
                        Main.navigate("ImagePreview", -1);
                    } else {
                        Main.navigate("EditPayment", -1);
                    }
                }
            }
        }).setRightButton(WordingModels.wordingCurrent.payment_form_goBackAdd, new Alert.AlertJListener() {
            @Override 
            public void onClick() {
                // The "add" choice runs the same validation and save path as the next button.
                PaymentForm.this.goNext();
            }
        }).show();
    }

    void goNext() {
        Util.dismissKeyboard();
        saveInfo();
        // On failure, checkInfo has already shown an alert and focused the bad field, so nothing
        // more happens here.
        if (checkInfo()) {
            String email = this.userEmail;
            // Ask for confirmation when the address likely has a ".com" typo
            if (email.substring(email.length() - 4).equals(".con")) {
                new Alert("confirm").setMsg(WordingModels.wordingCurrent.login_form_suspiciousEmail).setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                    @Override 
                    public void onClick() {
                        ((TextInput) PaymentForm.this.rootLayout.findViewWithTag("emailTextInput")).setFocus();
                    }
                }).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override 
                    public void onClick() {
                        PaymentForm.this.updatePaymentList();
                    }
                }).show();
                // Returning here keeps the entry from being saved until the user answers the
                // alert.
                return;
            }
            Util.NewLog("PaymentForm", "Save Form");
            updatePaymentList();
        }
    }

    /**
     * Writes only the name fields used in the current mode, so the unused name keys keep their
     * earlier stored values.
     */
    void saveInfo() {
        if (this.useFullName) {
            Main.localStorageW.putString("userFullName", this.userFullName);
        } else {
            Main.localStorageW.putString("userFirstName", this.userFirstName);
            Main.localStorageW.putString("userLastName", this.userLastName);
        }
        Main.localStorageW.putString("userEmail", this.userEmail);
        Main.localStorageW.apply();
    }

    /**
     * Checks the fields in screen order and stops at the first problem: names first, then email.
     * Empty or whitespace-only names fail, and so does any name holding a character that
     * checkValidity rejects.
     */
    boolean checkInfo() {
        if (!this.useFullName) {
            if (this.userFirstName.trim().length() == 0) {
                ((TextInput) this.rootLayout.findViewWithTag("firstNameTextInput")).setFocus();
                new Alert("alert").setMsg(WordingModels.wordingCurrent.payment_form_noUserFirstName).show();
                return false;
            } else if (checkValidity(this.userFirstName).length() > 0) {
                ((TextInput) this.rootLayout.findViewWithTag("firstNameTextInput")).setFocus();
                // AppInfo.patternWarn is used as a format string with the first rejected character
                // as its argument.
                new Alert("alert").setMsg(String.format(Locale.US, AppInfo.patternWarn, checkValidity(this.userFirstName))).show();
                return false;
            } else if (this.userLastName.trim().length() == 0) {
                ((TextInput) this.rootLayout.findViewWithTag("lastNameTextInput")).setFocus();
                new Alert("alert").setMsg(WordingModels.wordingCurrent.payment_form_noUserLastName).show();
                return false;
            } else if (checkValidity(this.userLastName).length() > 0) {
                ((TextInput) this.rootLayout.findViewWithTag("lastNameTextInput")).setFocus();
                new Alert("alert").setMsg(String.format(Locale.US, AppInfo.patternWarn, checkValidity(this.userLastName))).show();
                return false;
            }
        } else if (this.userFullName.trim().length() == 0) {
            ((TextInput) this.rootLayout.findViewWithTag("firstNameTextInput")).setFocus();
            new Alert("alert").setMsg(WordingModels.wordingCurrent.payment_form_noUserFullName).show();
            return false;
        } else if (checkValidity(this.userFullName).length() > 0) {
            ((TextInput) this.rootLayout.findViewWithTag("firstNameTextInput")).setFocus();
            new Alert("alert").setMsg(String.format(Locale.US, AppInfo.patternWarn, checkValidity(this.userFullName))).show();
            return false;
        }
        // The address is trimmed before matching, and the stored value is already trimmed by the
        // constructor and the email listener.
        if (this.userEmail.trim().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(this.userEmail.trim()).matches()) {
            ((TextInput) this.rootLayout.findViewWithTag("emailTextInput")).setFocus();
            Util.NewLog("ImagePreview", "xe: " + this.userEmail);
            new Alert("alert").setMsg(WordingModels.wordingCurrent.login_form_errorEmailFormat).show();
            return false;
        }
        return true;
    }

    public void updatePaymentList() {
        PaymentModels.PaymentModel paymentModel = new PaymentModels.PaymentModel();
        // A new entry takes the last entry's id plus one, or 0 for an empty list, so ids [0, 1, 4]
        // give 5. An edit keeps the id of the entry at editIndex.
        paymentModel.id = AppInfo.editIndex == -1 ? this.paymentList.size() > 0 ? 1 + this.paymentList.get(this.paymentList.size() - 1).id : 0 : this.paymentList.get(AppInfo.editIndex).id;
        paymentModel.firstName = this.userFirstName;
        paymentModel.lastName = this.userLastName;
        paymentModel.fullName = this.userFullName;
        paymentModel.email = this.userEmail;
        if (AppInfo.editIndex == -1) {
            // Only the first entry ever added sends the registration events: to Facebook app
            // events, to AppsFlyer when enabled, and as "add_shipping_info" to Firebase.
            if (this.paymentList.size() == 0 && getContext() != null) {
                AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                Bundle bundle = new Bundle();
                bundle.putString("fb_currency", "USD");
                logger.logEvent("fb_mobile_complete_registration", 0.0d, bundle);
                if (AppInfo.useAppsFlyer) {
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "af_complete_registration", null);
                }
                Main.mFirebaseAnalytics.logEvent("add_shipping_info", null);
            }
            this.paymentList.add(paymentModel);
        } else {
            this.paymentList.set(AppInfo.editIndex, paymentModel);
        }
        // Marks the saved entry as the active one before the list is persisted.
        this.paymentList.activeId = paymentModel.id;
        Util.savePaymentList(this.paymentList);
        // AppInfo.userName follows the same mode as the form. Separate names are joined with one
        // space, so "Ann" and "Lee" give "Ann Lee".
        if (this.useFullName) {
            AppInfo.userName = this.userFullName;
        } else {
            AppInfo.userName = this.userFirstName + " " + this.userLastName;
        }
        Main.navigate("ImagePreview", -1);
    }

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base page inflates the layout set in the constructor. The render calls below need
        // that view, and they run in this order so the button goes in after the inputs.
        this.mView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            renderHeader();
            renderOptions();
            renderNextButton();
        } catch (Exception e) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Util.restartApp(activity);
            }
        }
        return this.mView;
    }

    /**
     * The title is the "add" wording when editIndex is -1 and the "edit" wording otherwise.
     */
    void renderHeader() {
        ((Header) this.mView.findViewById(R.id.payment_form_header)).setPrevButton(R.string.payment_form_headerPrev, new Header.HeaderListener() {
            @Override 
            public void onClick() {
                PaymentForm.this.goPrev();
            }
        }).setTitle(AppInfo.editIndex == -1 ? WordingModels.wordingCurrent.payment_form_title : WordingModels.wordingCurrent.payment_form_title2);
    }

    void renderOptions() {
        this.rootLayout = this.mView.findViewById(R.id.payment_form_content_item);
        // The inflater and rootLayout stored here are used by renderFirstName and renderLastName,
        // so they must be set before either is called.
        this.inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        Info info = new Info(getContext(), WordingModels.wordingCurrent.login_form_loginInfo);
        info.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_t));
        this.rootLayout.addView(info);
        // Japanese layout puts the last name before the first name. With mergeNameJP set,
        // useFullName is also true, so only the first-name slot is shown and it holds the full
        // name.
        if (Main.localStorage.getString("receiverCountry", "JP").equals("JP") && Main.localStorage.getString("localeCountry", "").equals("JP")) {
            if (!AppInfo.mergeNameJP) {
                renderLastName();
            }
            renderFirstName();
        } else {
            renderFirstName();
            renderLastName();
        }
        View optionView = this.inflater.inflate(R.layout.option_item, null);
        FrameLayout frameLayout = optionView.findViewById(R.id.option_content);
        frameLayout.addView(new OptionText(getContext(), WordingModels.wordingCurrent.payment_form_userEmail));
        TextInput textInput = new TextInput(getContext(), WordingModels.wordingCurrent.payment_form_userEmailExample, 21, this.userEmail);
        textInput.setTag("emailTextInput");
        textInput.setTextInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        textInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.6f));
        textInput.setListener(new TextInput.textChangeListener() {
            @Override 
            public void onTextChanged(String text) {
                // Email is trimmed as it is typed, but the name listeners store raw text.
                PaymentForm.this.userEmail = text.trim();
            }
        });
        frameLayout.addView(textInput);
        this.rootLayout.addView(optionView);
    }

    void renderFirstName() {
        View optionView = this.inflater.inflate(R.layout.option_item, null);
        FrameLayout frameLayout = optionView.findViewById(R.id.option_content);
        // One method serves both modes: the label, the hint, the starting value and the field it
        // writes all switch on useFullName.
        frameLayout.addView(new OptionText(getContext(), this.useFullName ? WordingModels.wordingCurrent.payment_form_fullName : WordingModels.wordingCurrent.payment_form_firstName));
        TextInput textInput = new TextInput(getContext(), this.useFullName ? WordingModels.wordingCurrent.payment_form_inputFullName : WordingModels.wordingCurrent.payment_form_inputFirstName, 21, this.useFullName ? this.userFullName : this.userFirstName);
        textInput.setTag("firstNameTextInput");
        textInput.setTextInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        textInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.6f));
        textInput.setListener(new TextInput.textChangeListener() {
            @Override 
            public void onTextChanged(String text) {
                if (PaymentForm.this.useFullName) {
                    PaymentForm.this.userFullName = text;
                } else {
                    PaymentForm.this.userFirstName = text;
                }
            }
        });
        frameLayout.addView(textInput);
        this.rootLayout.addView(optionView);
    }

    void renderLastName() {
        View optionView = this.inflater.inflate(R.layout.option_item, null);
        FrameLayout frameLayout = optionView.findViewById(R.id.option_content);
        frameLayout.addView(new OptionText(getContext(), WordingModels.wordingCurrent.payment_form_lastName));
        TextInput textInput = new TextInput(getContext(), WordingModels.wordingCurrent.payment_form_inputLastName, 21, this.userLastName);
        textInput.setTag("lastNameTextInput");
        textInput.setTextInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        textInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.6f));
        textInput.setListener(new TextInput.textChangeListener() {
            @Override 
            public void onTextChanged(String text) {
                PaymentForm.this.userLastName = text;
            }
        });
        frameLayout.addView(textInput);
        this.rootLayout.addView(optionView);
    }

    void renderNextButton() {
        TextView textView = this.mView.findViewById(R.id.payment_form_button);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        textView.setWidth(this.buttonWidth);
        textView.setHeight(this.buttonHeight);
        textView.setText(WordingModels.wordingCurrent.payment_form_button);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        // Changes the existing layout params in place rather than setting new ones.
        layoutParams.setMargins(0, this.buttonMargin, 0, this.buttonMargin);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View view) {
                // Plays the click animation and dismisses the keyboard before goNext runs.
                view.startAnimation(AnimationModel.ButtonClick());
                Util.dismissKeyboard();
                PaymentForm.this.goNext();
            }
        });
    }

    /**
     * Returns the first character of str that is missing from AppInfo.pattern, or "" when all
     * characters are allowed. For example, with a pattern of letters only, "Ann3" returns "3". An
     * empty pattern or bypassCheck turns the check off.
     */
    String checkValidity(String str) {
        if (AppInfo.pattern.length() > 0 && !this.bypassCheck) {
            for (int i = 0; i < str.length(); i++) {
                char character = str.charAt(i);
                if (AppInfo.pattern.indexOf(character) == -1) {
                    String invalidChar = String.valueOf(character);
                    Util.NewLog("ImagePreview", "x: " + str);
                    return invalidChar;
                }
            }
            return "";
        }
        return "";
    }

    @Override 
    public void onBackPressed() {
        // Hardware back takes the same save-and-confirm path as the header's back button.
        goPrev();
    }
}
