/*
 * Presents a recipient shipping form, validates it and stores the result as an address record.
 * Values start from local storage, and each input's change listener copies its text into a rec*
 * field. saveInfo writes those fields back, checkInfo then validates them in a fixed order, and
 * checkPostCode can ask the server to confirm the postal code before updateAddressList saves the
 * record. Which rows are visible, their labels, the state list and the phone length limit all come
 * from the selected entry of AppInfo.supportCountryInfo.country, which is fetched or decoded once
 * and filtered by the current product. A country change either updates the rows in place through
 * updateAddressFormat or rebuilds the whole form through refreshView, and because many methods
 * find rows by tag, every tagged row must exist before they run.
 */
package com.velnetia.meshcanvas.views.photo;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Button;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.Info;
import com.velnetia.meshcanvas.components.OptionText;
import com.velnetia.meshcanvas.components.Picker;
import com.velnetia.meshcanvas.components.TextInput;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AddressModels;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.CountryInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.JPStateMap;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.PostCodeInfo;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shipping extends nuPhotoPage {
  // View
  View mView;
  /**
   * Hidden by refreshView while the rows are rebuilt, then shown again after a short delay.
   */
  LinearLayout scrollLayout;
  /**
   * Holds every option row; saveInfo, checkInfo, updateAddressList and updateAddressFormat find
   * rows in it by tag and read their visibility.
   */
  LinearLayout rootLayout;
  LayoutInflater inflater;
  // Variable
  Float inputWidth = 0.45f;
  /**
   * True when the current country is listed in AppInfo.noPhoneCodeCountry; updateAddressFormat
   * then drops the dialling code from the phone label.
   */
  boolean noPhoneCode = false;
  /**
   * True only for country JP under locale JP; selects the JP-specific hints for address, city and
   * postal code.
   */
  boolean jpOnly = false;
  /**
   * When true one full-name field replaces the first and last name fields; updateInputWidth
   * recomputes it on every country change.
   */
  boolean useFullName;
  /**
   * Set by updateInputWidth when inputWidth changed, telling the country picker listener to
   * rebuild instead of updating in place.
   */
  boolean forceUpdate = false;
  /**
   * With locale JP, checkValidity accepts every character.
   */
  boolean bypassCheck;
  int buttonMargin;
  int buttonWidth;
  int buttonHeight;
  /**
   * Index into the product-filtered AppInfo.supportCountryInfo.country list, not countryFull; the
   * country picker uses the same index.
   */
  int recCountry;
  // 收件人資訊
  String recFirstName;
  String recLastName;
  String recFullName;
  String recAddress1;
  String recAddress2;
  String recCity;
  String recStateInput;
  String recZip;
  /**
   * Index into districts, or -1 while the placeholder is selected; checkInfo rejects -1 when the
   * state picker row is visible.
   */
  int recState;
  String recPhone;
  // Zip code variable
  String zipCodeName;
  /**
   * Raw body of the last postal-code address lookup, scanned by getXMLValue.
   */
  String zipAddress = "";
  // Order Data
  OrderModel order;
  AddressModels addressList;
  // Shipping support state
  ArrayList<CountryInfo.districtItem> districts;
  // Picker
  Picker countryPicker;
  Picker statePicker;

  public Shipping() {
    super();

    try {
      mPageLayoutId = R.layout.shipping;
      mContentLayoutId = R.id.shipping_content;

      withHeader = true;
      withFooter = false;
      showNaviBar = false;

      order = OrderModel.getInstance();
      addressList = AddressModels.getInstance();

      buttonWidth = Math.round(DimensionInfo.layout.pageWidth * 0.65f);
      buttonHeight = DimensionInfo.font.footerFont * 2;
      buttonMargin = DimensionInfo.font.footerFont;

      recFirstName = Main.localStorage.getString("receiverFirstName", "");
      // When no receiver name was saved yet, fall back to the account's own name so the form
      // starts filled.
      recFirstName = recFirstName.length() == 0 ? Main.localStorage.getString("userFirstName", "") : recFirstName;
      recLastName = Main.localStorage.getString("receiverLastName", "");
      recLastName = recLastName.length() == 0 ? Main.localStorage.getString("userLastName", "") : recLastName;
      recFullName = Main.localStorage.getString("receiverFullName", "");
      recFullName = recFullName.length() == 0 ? Main.localStorage.getString("userFullName", "") : recFullName;
      recAddress1 = Main.localStorage.getString("receiverAddress1", "");
      recAddress2 = Main.localStorage.getString("receiverAddress2", "");
      recCity = Main.localStorage.getString("receiverCity", "");
      // Placeholder value only; loadPrefs sets the real selection after the rows are built.
      recState = 0;
      recStateInput = Main.localStorage.getString("receiverStateInput", "");
      zipCodeName = "";
      recZip = Main.localStorage.getString("receiverZIPCode", "");
      recPhone = Main.localStorage.getString("receiverPhone", "");

      countryPicker = null;
      statePicker = null;

      bypassCheck = Main.localStorage.getString("localeCountry", "").equals("JP");
      // receiverCountry defaults to JP here, so with nothing saved a JP-locale user starts in
      // full-name mode when AppInfo.mergeNameJP is set; updateInputWidth later recomputes this
      // from the real country.
      useFullName = Main.localStorage.getString("receiverCountry", "JP").equals("JP") && Main.localStorage.getString("localeCountry", "").equals("JP") && AppInfo.mergeNameJP ? true : false;
      zipAddress = "";
    } catch (Exception excp) {
      // Any failure while reading storage or the singletons restarts the app, but only if
      // getActivity returns an activity at that moment.
      FragmentActivity activity = getActivity();
      if (activity != null) Util.restartApp(activity);
    }
  }

  void goPrev() {
    Util.dismissKeyboard();
    // Saving before the dialog keeps the draft in storage even when the user chooses to quit.
    saveInfo();

    new Alert("confirm")
        .setMsg(AppInfo.forceNoCanvasPreview ? WordingModels.wordingCurrent.shipping_goBack : WordingModels.wordingCurrent.shipping_goBack2)
        .setLeftButton(
            AppInfo.forceNoCanvasPreview ? WordingModels.wordingCurrent.alert_cancel : WordingModels.wordingCurrent.shipping_goBackQuit,
            new Alert.AlertJListener() {
              @Override
              public void onClick() {
                // Only outside forceNoCanvasPreview mode does the left button abandon the form; in
                // that mode it is a plain cancel that leaves the user on this page.
                if (!AppInfo.forceNoCanvasPreview) {
                  // 使用者放棄此次編輯
                  Util.NewLog("Shipping", "Quit Form");
                  // Stores the chosen country as geoCountry so getGeoCountry preselects it the
                  // next time no receiver country is saved.
                  Main.localStorageW.putString("geoCountry", AppInfo.supportCountryInfo.country.get(recCountry).abbr).apply();
                  // With no saved address there is no list to return to, so the user goes back to
                  // ImagePreview; otherwise to EditAddress.
                  if (addressList.size() == 0) Main.navigate("ImagePreview", -1); else Main.navigate("EditAddress", -1);
                }
              }
            }
        )
        .setRightButton(
            AppInfo.forceNoCanvasPreview ? WordingModels.wordingCurrent.alert_ok : WordingModels.wordingCurrent.shipping_goBackAdd,
            new Alert.AlertJListener() {
              @Override
              public void onClick() {
                if (AppInfo.forceNoCanvasPreview) {
                  // In forceNoCanvasPreview mode confirming replaces the order singleton with a
                  // fresh instance and opens the cart, discarding this order.
                  order = OrderModel.resetInstance();
                  Main.navigate("ShopCart", -1);
                } else {
                  // Outside that mode the right button saves the address, taking the same path as
                  // the Next button.
                  goNext();
                }
              }
            }
        )
        .show();
  }

  void goNext() {
    Util.dismissKeyboard();
    saveInfo();
    // Saving happens before validation so storage holds the current text even when a check fails;
    // the postal-code check runs only after every local check passes.
    if (checkInfo()) checkPostCode();
  }

  /**
   * Writes all rec* fields through Main.localStorageW and applies once at the end. Rows hidden for
   * the current country are skipped, so their earlier stored values stay untouched.
   */
  void saveInfo() {
    if (useFullName) {
      Main.localStorageW.putString("receiverFullName", recFullName);
    } else {
      Main.localStorageW.putString("receiverFirstName", recFirstName);
      Main.localStorageW.putString("receiverLastName", recLastName);
    }
    // The country is stored as its abbreviation rather than an index, because the filtered list
    // depends on the product; loadCountry turns it back into an index with Util.findCountryIndex.
    Main.localStorageW.putString("receiverCountry", AppInfo.supportCountryInfo.country.get(recCountry).abbr);
    Main.localStorageW.putString("receiverAddress1", recAddress1);
    Main.localStorageW.putString("receiverAddress2", recAddress2);

    if (rootLayout.findViewWithTag("city").getVisibility() == View.VISIBLE) Main.localStorageW.putString("receiverCity", recCity);
    // The state is stored as an index into the current districts list; updateAddressList reads
    // this stored value back to build the record.
    if (rootLayout.findViewWithTag("stateSelect").getVisibility() == View.VISIBLE) Main.localStorageW.putInt("receiverStateSelect", recState);
    if (rootLayout.findViewWithTag("stateInput").getVisibility() == View.VISIBLE) Main.localStorageW.putString("receiverStateInput", recStateInput);
    if (rootLayout.findViewWithTag("zipCode").getVisibility() == View.VISIBLE) Main.localStorageW.putString("receiverZIPCode", recZip);
    Main.localStorageW.putString("receiverPhone", recPhone);
    Main.localStorageW.apply();
  }

  /**
   * Checks fields in a fixed order and stops at the first failure: it focuses the offending input,
   * shows one alert and returns false. It returns true only when every check passes.
   */
  boolean checkInfo() {
    // In full-name mode the single name field carries the firstNameTextInput tag, because
    // renderFirstName builds it for both modes.
    if (!useFullName) {
      if (recFirstName.trim().length() == 0) {
        // First Name
        TextInput text = rootLayout.findViewWithTag("firstNameTextInput");
        text.setFocus();
        new Alert("alert").setMsg(WordingModels.wordingCurrent.shipping_noRecFirstName).show();
        return false;
      }
      // checkValidity returns the first character missing from AppInfo.pattern, and patternWarn
      // formats it into the message; for example, if the pattern lacks '#', "Apt #5" yields "#".
      if (checkValidity(recFirstName).length() > 0) {
        // First Name
        TextInput text = rootLayout.findViewWithTag("firstNameTextInput");
        text.setFocus();
        new Alert("alert").setMsg(String.format(Locale.US, AppInfo.patternWarn, checkValidity(recFirstName))).show();
        return false;
      }
      if (recLastName.trim().length() == 0) {
        // Last Name
        TextInput text = rootLayout.findViewWithTag("lastNameTextInput");
        text.setFocus();
        new Alert("alert").setMsg(WordingModels.wordingCurrent.shipping_noRecLastName).show();
        return false;
      }
      if (checkValidity(recLastName).length() > 0) {
        // Last Name
        TextInput text = rootLayout.findViewWithTag("lastNameTextInput");
        text.setFocus();
        new Alert("alert").setMsg(String.format(Locale.US, AppInfo.patternWarn, checkValidity(recLastName))).show();
        return false;
      }
    } else {
      // Full Name
      if (recFullName.trim().length() == 0) {
        // Full Name
        TextInput text = rootLayout.findViewWithTag("firstNameTextInput");
        text.setFocus();
        new Alert("alert").setMsg(WordingModels.wordingCurrent.shipping_noRecFullName).show();
        return false;
      }
      if (checkValidity(recFullName).length() > 0) {
        // Full Name
        TextInput text = rootLayout.findViewWithTag("firstNameTextInput");
        text.setFocus();
        new Alert("alert").setMsg(String.format(Locale.US, AppInfo.patternWarn, checkValidity(recFullName))).show();
        return false;
      }
    }
    if (recAddress1.trim().length() == 0) {
      // Address 1
      TextInput text = rootLayout.findViewWithTag("address1TextInput");
      text.setFocus();
      new Alert("alert").setMsg(WordingModels.wordingCurrent.shipping_noAddress).show();
      return false;
    }
    if (checkValidity(recAddress1).length() > 0) {
      // Address 1
      TextInput text = rootLayout.findViewWithTag("address1TextInput");
      text.setFocus();
      new Alert("alert").setMsg(String.format(Locale.US, AppInfo.patternWarn, checkValidity(recAddress1))).show();
      return false;
    }
    if (recAddress2.length() > 0) {
      if (checkValidity(recAddress2).length() > 0) {
        // Address 2
        TextInput text = rootLayout.findViewWithTag("address2TextInput");
        text.setFocus();
        new Alert("alert").setMsg(String.format(Locale.US, AppInfo.patternWarn, checkValidity(recAddress2))).show();
        return false;
      }
    }
    String address1;
    // The address is upper-cased before the substring test against each AppInfo.poboxList entry,
    // so lower-case input still matches an upper-case entry.
    address1 = recAddress1.toUpperCase();
    for (int i = 0; i < AppInfo.poboxList.length; i ++) {
      if(address1.contains(AppInfo.poboxList[i])) {
        TextInput text = rootLayout.findViewWithTag("address1TextInput");
        text.setFocus();
        new Alert("alert").setMsg(WordingModels.wordingCurrent.shipping_noSupportPO).show();
        return false;
      }
    }
    String address2;
    address2 = recAddress2.toUpperCase();
    for (int i = 0; i < AppInfo.poboxList.length; i ++) {
      if(address2.contains(AppInfo.poboxList[i])) {
        TextInput text = rootLayout.findViewWithTag("address2TextInput");
        text.setFocus();
        new Alert("alert").setMsg(WordingModels.wordingCurrent.shipping_noSupportPO).show();
        return false;
      }
    }

    // The city and state checks apply only when their row is visible for the current country, so
    // values left over from another country never block saving.
    if (recCity.trim().length() == 0 && rootLayout.findViewWithTag("city").getVisibility() == View.VISIBLE) {
      // City
      TextInput text = rootLayout.findViewWithTag("cityTextInput");
      OptionText optionText = rootLayout.findViewWithTag("cityText");
      text.setFocus();
      new Alert("alert").setMsg(String.format(Locale.US, WordingModels.wordingCurrent.shipping_noCity, optionText.getText())).show();
      return false;
    }
    if (checkValidity(recCity).length() > 0 && rootLayout.findViewWithTag("city").getVisibility() == View.VISIBLE) {
      // City
      TextInput text = rootLayout.findViewWithTag("cityTextInput");
      text.setFocus();
      new Alert("alert").setMsg(String.format(Locale.US, AppInfo.patternWarn, checkValidity(recCity))).show();
      return false;
    }
    if (recStateInput.trim().length() == 0 && rootLayout.findViewWithTag("stateInput").getVisibility() == View.VISIBLE) {
      // State
      TextInput text = rootLayout.findViewWithTag("stateInputTextInput");
      OptionText optionText = rootLayout.findViewWithTag("stateInputText");
      text.setFocus();
      new Alert("alert").setMsg(String.format(Locale.US, WordingModels.wordingCurrent.shipping_noState, optionText.getText())).show();
      return false;
    }
    if (checkValidity(recStateInput).length() > 0 && rootLayout.findViewWithTag("stateInput").getVisibility() == View.VISIBLE) {
      // State
      TextInput text = rootLayout.findViewWithTag("stateInputTextInput");
      text.setFocus();
      new Alert("alert").setMsg(String.format(Locale.US, AppInfo.patternWarn, checkValidity(recStateInput))).show();
      return false;
    }
    // -1 means the placeholder is still selected; the alert's OK button reopens the state picker
    // through performClick.
    if (recState == -1 && rootLayout.findViewWithTag("stateSelect").getVisibility() == View.VISIBLE) {
      // Selection
      OptionText optionText = rootLayout.findViewWithTag("stateSelectText");
      new Alert("alert")
          .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.shipping_noStateSelect, optionText.getText()))
          .setLeftButton(
              WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                @Override
                public void onClick() {
                  statePicker.mPicker.performClick();
                }
              }
          ).show();
      return false;
    }
    // Phone Number
    int telLen = AppInfo.supportCountryInfo.country.get(recCountry).telLen;
    // if telLen > 0 then check str = telLen; else check str >= -telLen
    // str == 0 always fail
    if ((telLen > 0 && recPhone.trim().length() != telLen) || recPhone.trim().length() == 0 || (telLen < 0 && recPhone.trim().length() < -telLen)) {
      // Phone Number
      TextInput text = rootLayout.findViewWithTag("phoneTextInput");
      text.setFocus();
      new Alert("alert").setMsg(WordingModels.wordingCurrent.shipping_noPhone).show();
      return false;
    }
    // The digit check runs only for an exact length and uses the untrimmed text, so surrounding
    // spaces fail here; with telLen 0 or below, characters such as '+' or '-' are accepted.
    if (telLen > 0 && !checkValidityNum(recPhone)) {
      // Phone Number
      TextInput text = rootLayout.findViewWithTag("phoneTextInput");
      text.setFocus();
      new Alert("alert").setMsg(WordingModels.wordingCurrent.shipping_numberOnly).show();
      return false;
    }
    return true;
  }

  /**
   * Verifies the postal code on the server when the country shows that row, otherwise proceeds
   * directly; either way the next step is OrderFill in forceNoCanvasPreview mode, or
   * updateAddressList.
   */
  void checkPostCode() {
    if (rootLayout.findViewWithTag("zipCode").getVisibility() == View.VISIBLE) {
      // 檢查收件人郵遞區號
      Main.mSpinner.start();
      // The request carries only the country abbreviation and the code as typed.
      Map<String, String> data = new HashMap<>(2);
      data.put("country_code", AppInfo.supportCountryInfo.country.get(recCountry).abbr);
      data.put("post_code", recZip);
      Util.ajax(new Util.ajaxArgs(ServerURL.CHECK_POSTCODE, data, null, 0),
          new Util.ajaxCallback() {
            @Override
            public void success(String res) {
              try {
                JSONObject result = new JSONObject(res);
                // The server's "result" replaces the typed code and is written to the input and to
                // storage before the flag is read, so the returned form is kept even when the code
                // is rejected.
                recZip = result.getString("result");
                TextInput text = rootLayout.findViewWithTag("zipCodeTextInput");
                text.setText(recZip);
                Main.localStorageW.putString("receiverZIPCode", recZip).apply();
                // A flag of 0 accepts the code; any other value keeps the user on the form with
                // the server's message.
                if (result.getInt("flag") == 0) {
                  if (AppInfo.forceNoCanvasPreview) Main.navigate("OrderFill", 1); else {
                    updateAddressList();
                  }
                } else {
                  TextInput zipCodeInput = rootLayout.findViewWithTag("zipCodeTextInput");
                  zipCodeInput.setFocus();
                  new Alert("alert").setMsg(result.getString("msg")).show();
                }
              } catch (JSONException excp) {
                // A malformed response gives the same alert as a timeout or HTTP error.
                new Alert("alert").setMsg(WordingModels.wordingCurrent.shipping_checkCodeError).show();
              }
            }
            @Override
            public void timeout(int id) {
              new Alert("alert").setMsg(WordingModels.wordingCurrent.shipping_checkCodeError).show();
            }
            @Override
            public void error(int status) {
              new Alert("alert").setMsg(WordingModels.wordingCurrent.shipping_checkCodeError).show();
            }
            @Override
            public void complete() {
              // Stops the spinner started before the request.
              Main.mSpinner.stop();
            }
            @Override
            public void onProgress(int percent) {
            }
          }
      );
    } else {
      // Without a postal-code row there is nothing to verify remotely, so the record is saved at
      // once.
      if (AppInfo.forceNoCanvasPreview) Main.navigate("OrderFill", 1); else {
        Util.NewLog("Shipping", "Save Form");
        updateAddressList();
      }
    }
  }

  /**
   * Builds an address record from the rec* fields, adds it or replaces the one being edited, marks
   * it active, persists the list and returns to ImagePreview.
   */
  public void updateAddressList() {
    int editId = 0;
    AddressModels.AddressModel record = new AddressModels.AddressModel();
    if (AppInfo.editIndex == -1) {
      // A new record gets the id of the last record plus one; with ids 0, 1, 4 the new id is 5,
      // and with an empty list it is 0.
      editId = addressList.size() > 0 ? addressList.get(addressList.size() - 1).id + 1 : 0;
      record.id = editId;
    } else {
      // Editing keeps the record's existing id, so activeId and any lookups by id still point to
      // it.
      editId = addressList.get(AppInfo.editIndex).id;
      record.id = editId;
    }
    record.firstName = recFirstName;
    record.lastName = recLastName;
    record.fullName = recFullName;
    record.country = AppInfo.supportCountryInfo.country.get(recCountry).name;
    record.countryCode = AppInfo.supportCountryInfo.country.get(recCountry).abbr;
    record.address1 = recAddress1;
    record.address2 = recAddress2;
    // Rows hidden for this country give empty strings, so fields left over from another country
    // are not saved.
    if (rootLayout.findViewWithTag("city").getVisibility() == View.VISIBLE) {
      record.city = recCity;
    } else {
      record.city = "";
    }
    if (rootLayout.findViewWithTag("stateSelect").getVisibility() == View.VISIBLE) {
      // The index is read back from storage, where saveInfo wrote it earlier in goNext, and looked
      // up in the districts list of the current country.
      int selState = Main.localStorage.getInt("receiverStateSelect", 0);
      record.stateSelectFull = districts.get(selState).name;
      // For US all three codes are the abbreviation. Elsewhere the code falls back to the English
      // name when the abbreviation is empty; for example, abbr "" and ename "Osaka" give code
      // "Osaka".
      if (record.countryCode.equals("US")) {
        record.stateSelect = districts.get(selState).abbr;
        record.stateSelectE = record.stateSelect;
        record.stateSelectCode = record.stateSelect;
      } else {
        record.stateSelect = districts.get(selState).name;
        record.stateSelectE = districts.get(selState).ename;
        record.stateSelectCode = districts.get(selState).abbr.length() == 0 ? record.stateSelectE : districts.get(selState).abbr;
      }
    } else {
      record.stateSelectFull = "";
      record.stateSelect = "";
      record.stateSelectE = "";
      record.stateSelectCode = "";
    }
    if (rootLayout.findViewWithTag("stateInput").getVisibility() == View.VISIBLE) {
      record.stateInput = recStateInput;
    } else {
      record.stateInput = "";
    }
    if (rootLayout.findViewWithTag("zipCode").getVisibility() == View.VISIBLE) {
      record.zipCode = recZip;
    } else {
      record.zipCode = "";
    }
    record.phone = recPhone;
    record.phoneCode = AppInfo.supportCountryInfo.country.get(recCountry).code;

    if (AppInfo.editIndex == -1) {
      // Add new record
      if (addressList.size() == 0 && getContext() != null) {
        // 於系統紀錄首次填寫的收件人資訊
        AppEventsLogger.newLogger(getContext()).logEvent("fb_mobile_add_payment_info");
        if (AppInfo.useAppsFlyer) AppsFlyerLib.getInstance().trackEvent(getContext(), "af_add_payment_info", null);
        Main.mFirebaseAnalytics.logEvent("add_payment_info", null);
      }
      addressList.add(record);
    } else {
      // Update old record
      addressList.set(AppInfo.editIndex, record);
    }
    // The saved record becomes the active address by id, both for new and edited records.
    addressList.activeId = editId;
    Util.saveAddressList(addressList);
    Main.navigate("ImagePreview", -1);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // super builds the page from mPageLayoutId, and the rest of this method fills it.
    mView = super.onCreateView(inflater, container, savedInstanceState);

    try {
      // Postal-code formats are decoded only once per process, and only when the app capabilities
      // carry them; later views reuse AppInfo.supportPostCodeInfo.
      if (AppInfo.supportPostCodeInfo == null && AppInfo.appCaps != null && AppInfo.appCaps.has("global_postcode_info")) {
        decodePostCodeInfo();
      }

      // The country list is fetched once. After that it is reused synchronously but filtered again
      // for the current product on every view.
      if (AppInfo.supportCountryInfo == null) {
        // Init support country list
        Main.mSpinner.start();
        getSupportCountry();
      } else {
        updateSupportCountry();
        // Begin preparing things
        recCountry = Util.findCountryIndex("US");
        updateInputWidth();
        renderOptions();
        loadCountry();
      }
      // The header and button are set up at once, even while the country request is still pending.
      renderHeader();
      renderNextButton();
    } catch (Exception excp) {
      FragmentActivity activity = getActivity();
      if (activity != null) Util.restartApp(activity);
    }
    return mView;
  }

  /**
   * Requests the country configuration; on timeout or error the bundled AppInfo.countryConfig is
   * decoded instead, so the form can still be built.
   */
  void getSupportCountry() {
    Map data = new HashMap<>(2);
    // The request identifies the platform, app version and app index.
    data.put("ver_no", "DROID_#_" + AppInfo.appVersion);
    data.put("app_index", AppInfo.appIndex);
    Util.ajax(new Util.ajaxArgs(ServerURL.GET_COUNTRY, data, null, 0),
        new Util.ajaxCallback() {
          @Override
          public void success(String res) {
            decodeCountryInfo(res);
          }
          @Override
          public void timeout(int id) {
            decodeCountryInfo(AppInfo.countryConfig);
          }
          @Override
          public void error(int status) {
            decodeCountryInfo(AppInfo.countryConfig);
          }
          @Override
          public void complete() {
            // Runs the same preparation as the synchronous branch of onCreateView once country
            // data is in place; loadPrefs at its end stops the spinner.
            updateSupportCountry();
            // Begin preparing things
            recCountry = Util.findCountryIndex("US");
            updateInputWidth();
            renderOptions();
            // Check prefs again
            loadCountry();
          }
          @Override
          public void onProgress(int percent) {
          }
        }
    );
  }

  /**
   * If the text is not valid JSON, or a key is missing, the bundled countryConfig is decoded
   * instead.
   */
  void decodeCountryInfo(String res) {
    try {
      JSONObject result = new JSONObject(res);
      // A new CountryInfo replaces the old one before parsing. Each list keeps the response order,
      // and each country's cityType and stateType numbers index into the two type lists built
      // here.
      AppInfo.supportCountryInfo = new CountryInfo();
      // city type
      JSONArray cityType = result.getJSONArray("cityType");
      for (int i = 0; i < cityType.length(); i ++) {
        AppInfo.supportCountryInfo.cityType.add(cityType.getString(i));
      }
      // state type
      JSONArray stateType = result.getJSONArray("stateType");
      for (int i = 0; i < stateType.length(); i ++) {
        AppInfo.supportCountryInfo.stateType.add(stateType.getString(i));
      }
      // country
      JSONArray countries = result.getJSONArray("country");
      CountryInfo.countryItem country;
      for (int i = 0; i < countries.length(); i ++) {
        JSONObject item = (JSONObject) countries.get(i);
        // All eight keys are required for each country; a missing key throws and triggers the
        // fallback below.
        country = new CountryInfo.countryItem(
            item.getString("name"),
            item.getString("abbr"),
            item.getBoolean("postCode"),
            item.getInt("cityType"),
            item.getInt("stateType"),
            item.getBoolean("select"),
            item.getString("code"),
            item.getInt("telLen")
        );
        // "exc" is an optional list of product ids for which this country is hidden; when it is
        // absent or empty, excludeProducts keeps whatever countryItem gave it.
        if (item.has("exc")) {
          JSONArray excluded = item.getJSONArray("exc");
          if (excluded.length() > 0) {
            country.excludeProducts = new int[excluded.length()];
            for (int j = 0; j < excluded.length(); j ++) {
              country.excludeProducts[j] = excluded.getInt(j);
            }
          }
        }
        AppInfo.supportCountryInfo.countryFull.add(country);
      }
      // district
      JSONObject district = result.getJSONObject("district");
      // Each key names a district set; updateAddressFormat later finds a set with
      // Util.findDistrictIndex and the country abbreviation.
      Iterator<String> keys = district.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        JSONArray districtList = district.getJSONArray(key);
        ArrayList<CountryInfo.districtItem> districtNew = new ArrayList<>();
        for (int i = 0; i < districtList.length(); i ++) {
          JSONObject districtJson = districtList.getJSONObject(i);
          // When "ename" is missing, the local name serves as the English name too.
          if (districtJson.has("ename")) {
            districtNew.add(new CountryInfo.districtItem(districtJson.getString("name"), districtJson.getString("ename"), districtJson.getString("abbr")));
          } else {
            districtNew.add(new CountryInfo.districtItem(districtJson.getString("name"), districtJson.getString("name"), districtJson.getString("abbr")));
          }
        }
        AppInfo.supportCountryInfo.district.add(new CountryInfo.districtSet(key, districtNew));
      }
    } catch (JSONException excp) {
      excp.printStackTrace();
      // Retries with the bundled config only when the failed text was something else, so a failure
      // of the bundled text itself does not recurse.
      if (res == null || !res.equals(AppInfo.countryConfig)) decodeCountryInfo(AppInfo.countryConfig);
    }
  }

  /**
   * Parses a JSON array of {code, format[]} from the app capabilities. supportPostCodeInfo is
   * assigned before the loop, so a parse error keeps the items read up to that point.
   */
  void decodePostCodeInfo() {
    try {
      JSONArray postCodes = new JSONArray(AppInfo.appCaps.getString("global_postcode_info"));
      AppInfo.supportPostCodeInfo = new PostCodeInfo();
      for (int i = 0; i < postCodes.length(); i ++) {
        JSONObject item = (JSONObject) postCodes.get(i);
        JSONArray formatArray = item.getJSONArray("format");
        ArrayList<String> formats = new ArrayList<>();
        for (int j = 0; j < formatArray.length(); j ++) {
          formats.add(formatArray.getString(j));
        }
        AppInfo.supportPostCodeInfo.postCode.add(new PostCodeInfo.PostCodeItem(item.getString("code"), formats));
      }
    } catch (JSONException excp) {
      excp.printStackTrace();
    }
  }

  void renderHeader() {
    Header header = mView.findViewById(R.id.shipping_header);
    // In forceNoCanvasPreview mode the header also has a Next button running goNext; otherwise it
    // has only Back, and the title shows add or edit depending on whether editIndex is -1.
    if (AppInfo.forceNoCanvasPreview) {
      header.setPrevButton(R.string.shipping_headerPrev,
          new Header.HeaderListener() {
            @Override
            public void onClick() {
              goPrev();
            }
          })
          .setTitle(WordingModels.wordingCurrent.shipping_title)
          .setNextButton(WordingModels.wordingCurrent.shipping_headerNext,
              new Header.HeaderListener() {
                @Override
                public void onClick() {
                  goNext();
                }
              });
    } else {
      header.setPrevButton(R.string.shipping_headerPrev,
          new Header.HeaderListener() {
            @Override
            public void onClick() {
              goPrev();
            }
          }).setTitle(AppInfo.editIndex == -1 ? WordingModels.wordingCurrent.shipping_title2 : WordingModels.wordingCurrent.shipping_title3);
    }
  }

  /**
   * Builds every row of the form. The city, state and postal-code rows are always created, even
   * for countries that hide them, because the other methods find them by tag and read their
   * visibility.
   */
  void renderOptions() {
    // Without a context nothing is built; the fields keep pointing at the earlier views.
    if (getContext() == null) return;
    scrollLayout = mView.findViewById(R.id.shipping_content_layout);
    rootLayout = mView.findViewById(R.id.shipping_content_item);
    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    Info notice = new Info(getContext(), WordingModels.wordingCurrent.login_form_loginInfo);
    notice.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_t));
    rootLayout.addView(notice);

    // For JP under locale JP the order is: last name (left out when names are merged), name,
    // country, postal code, state, city, address. Every other case uses first and last name,
    // country, address, city, state, postal code.
    if (recCountry == Util.findCountryIndex("JP") && Main.localStorage.getString("localeCountry", "").equals("JP")) {
      // 日本地址
      if (!AppInfo.mergeNameJP) renderLastName();
      renderFirstName();
      renderCountry();
      renderZipCode();
      renderState();
      renderCity();
      renderAddr();
    } else {
      renderFirstName();
      renderLastName();
      renderCountry();
      renderAddr();
      renderCity();
      renderState();
      renderZipCode();
    }

    // Phone Number
    View phoneNumber = inflater.inflate(R.layout.option_item, null);
    FrameLayout phoneNumberOption = phoneNumber.findViewById(R.id.option_content);

    OptionText phoneNumberText = new OptionText(getContext(), WordingModels.wordingCurrent.shipping_phone);
    phoneNumberText.setTag("phoneText");
    phoneNumberOption.addView(phoneNumberText);

    // The saved phone is shown at first; updateAddressFormat later sets the per-country length
    // filter and hint.
    TextInput phoneNumberInput = new TextInput(getContext(), WordingModels.wordingCurrent.shipping_inputPhone, 21, recPhone);
    phoneNumberInput.setTag("phoneTextInput");
    phoneNumberInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * inputWidth));
    phoneNumberInput.setTextInputType(InputType.TYPE_CLASS_PHONE);
    // Text Change Listener
    phoneNumberInput.setListener(new TextInput.textChangeListener() {
      @Override
      public void onTextChanged(String text) {
        // 收件人電話
        recPhone = text;
      }
    });
    phoneNumberOption.addView(phoneNumberInput);

    Button phoneNumberQuestion = new Button(getContext(), "/android_asset/misc/question_circle_white2.png", true, 21);
    // The question icon only shows a short toast explaining the phone field.
    phoneNumberQuestion.setListener(new Button.onClickListener() {
      @Override
      public void onClick() {
        Util.showToast(mView, WordingModels.wordingCurrent.shipping_phoneInfoMsg, Toast.LENGTH_SHORT);
      }
    });
    phoneNumberOption.addView(phoneNumberQuestion);
    rootLayout.addView(phoneNumber);

    // Applies country-specific visibility, labels, state list and input limits to the rows just
    // created.
    updateAddressFormat();
  }

  /**
   * Rebuilds the country list from countryFull, leaving out countries that exclude the current
   * product; with product 12, a country with exc [3, 12] is dropped. Indices shift, so both
   * callers recompute recCountry right after.
   */
  void updateSupportCountry() {
    AppInfo.supportCountryInfo.country.clear();
    CountryInfo.countryItem country;
    int curProductId = ProductInfo.curProduct.productId;
    for (int i = 0; i < AppInfo.supportCountryInfo.countryFull.size(); i ++) {
      country = AppInfo.supportCountryInfo.countryFull.get(i);
      boolean supportProduct = true;
      for (int j = 0; j < country.excludeProducts.length; j ++) {
        if (curProductId == country.excludeProducts[j]) {
          supportProduct = false;
          break;
        }
      }
      if (supportProduct) AppInfo.supportCountryInfo.country.add(country);
    }
  }

  /**
   * Derives the per-country layout flags from recCountry; it must run after recCountry changes and
   * before any rendering, because the render methods read inputWidth, jpOnly and useFullName.
   */
  void updateInputWidth() {
    CountryInfo.countryItem country = AppInfo.supportCountryInfo.country.get(recCountry);

    boolean isNoPhoneCode = false;
    for (int i = 0; i < AppInfo.noPhoneCodeCountry.length; i ++) {
      if (country.abbr.equals(AppInfo.noPhoneCodeCountry[i])) {
        isNoPhoneCode = true;
        break;
      }
    }
    noPhoneCode = isNoPhoneCode;

    Float oldInputWidth = inputWidth;
    // A country without dialling code gets a wider input, 0.6 under locale JP and 0.55 elsewhere;
    // other countries get 0.45.
    inputWidth = isNoPhoneCode ? (Main.localStorage.getString("localeCountry", "").equals("JP") ? 0.6f : 0.55f) : 0.45f;

    // Float.equals compares values, so moving from 0.45 to 0.55 sets forceUpdate and moving
    // between two 0.45 countries does not.
    if (oldInputWidth.equals(inputWidth)) {
      forceUpdate = false;
    } else {
      forceUpdate = true;
    }

    if (country.abbr.equals("JP") && Main.localStorage.getString("localeCountry", "").equals("JP")) {
      // 日本
      jpOnly = true;
    } else {
      jpOnly = false;
    }

    useFullName = country.abbr.equals("JP") && Main.localStorage.getString("localeCountry", "").equals("JP") && AppInfo.mergeNameJP ? true : false;
  }

  /**
   * Builds either the full-name or the first-name row, depending on useFullName, under one tag.
   */
  void renderFirstName() {
    View firstName = inflater.inflate(R.layout.option_item, null);
    FrameLayout optionLayout = firstName.findViewById(R.id.option_content);
    OptionText firstNameText = new OptionText(getContext(), useFullName ? WordingModels.wordingCurrent.shipping_fullName : WordingModels.wordingCurrent.shipping_firstName);
    optionLayout.addView(firstNameText);

    TextInput firstNameInput = new TextInput(getContext(), useFullName ? WordingModels.wordingCurrent.shipping_inputFullName : WordingModels.wordingCurrent.shipping_inputFirstName, 21, useFullName ? recFullName : recFirstName);
    firstNameInput.setTag("firstNameTextInput");
    firstNameInput.setTextInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    firstNameInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * inputWidth));
    // Text Change Listener
    firstNameInput.setListener(new TextInput.textChangeListener() {
      @Override
      public void onTextChanged(String text) {
        // 收件人姓名
        if (useFullName) recFullName = text; else recFirstName = text;
      }
    });
    optionLayout.addView(firstNameInput);
    rootLayout.addView(firstName);
  }

  void renderLastName() {
    View lastName = inflater.inflate(R.layout.option_item, null);
    FrameLayout optionLayout = lastName.findViewById(R.id.option_content);

    OptionText lastNameText = new OptionText(getContext(), WordingModels.wordingCurrent.shipping_lastName);
    optionLayout.addView(lastNameText);

    TextInput lastNameInput = new TextInput(getContext(), WordingModels.wordingCurrent.shipping_inputLastName, 21, recLastName);
    lastNameInput.setTag("lastNameTextInput");
    lastNameInput.setTextInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    lastNameInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * inputWidth));
    // Text Change Listener
    lastNameInput.setListener(new TextInput.textChangeListener() {
      @Override
      public void onTextChanged(String text) {
        // 收件人姓名
        recLastName = text;
      }
    });
    optionLayout.addView(lastNameInput);

    rootLayout.addView(lastName);
  }

  /**
   * Because updateSupportCountry already removed the same excluded products, this filter keeps
   * every entry, so picker index i equals country index i, which recCountry relies on.
   */
  void renderCountry() {
    ArrayList<String> countryList = new ArrayList<>();
    boolean excluded;
    int curProductId = ProductInfo.curProduct.productId;
    for (int i = 0; i < AppInfo.supportCountryInfo.country.size(); i ++) {
      CountryInfo.countryItem country = AppInfo.supportCountryInfo.country.get(i);
      excluded = false;
      for (int j = 0; j < country.excludeProducts.length; j ++) {
        if (country.excludeProducts[j] == curProductId) {
          excluded = true;
          break;
        }
      }
      if (!excluded) {
        countryList.add(country.name);
      }
    }
    View country = inflater.inflate(R.layout.option_item, null);
    FrameLayout optionLayout = country.findViewById(R.id.option_content);

    OptionText text = new OptionText(getContext(), WordingModels.wordingCurrent.shipping_country);
    optionLayout.addView(text);

    // Picker width is five points of page width less than the inputs; with pageWidth 1000 and
    // inputWidth 0.45 it is 400.
    countryPicker = new Picker(getContext(), countryList, WordingModels.wordingCurrent.shipping_selectCountry, recCountry, Math.round((inputWidth - 0.05f) * DimensionInfo.layout.pageWidth), Math.round(DimensionInfo.layout.optionHeight * 0.4f));
    // Item selected listener
    countryPicker.setListener(new Picker.onItemSelectdListener() {
      @Override
      public void onItemSelected(int selectedIndex) {
        // Under locale JP, switching into or out of JP changes the row order, so the form is
        // always rebuilt.
        if (((recCountry == Util.findCountryIndex("JP") && Main.localStorage.getString("localeCountry", "").equals("JP")) || (selectedIndex == Util.findCountryIndex("JP") && Main.localStorage.getString("localeCountry", "").equals("JP")))) {
          recCountry = selectedIndex;
          // 變更日本地址格式畫面
          updateInputWidth();
          refreshView();
          return;
        }
        // Outside locale JP a switch involving JP still needs a rebuild, because renderZipCode
        // adds the address-lookup button only when the country is JP.
        boolean needRefreshLayout = (selectedIndex == Util.findCountryIndex("JP") || recCountry == Util.findCountryIndex("JP")) ? true : false;
        recCountry = selectedIndex;
        updateInputWidth();
        // Other switches update labels and visibility in place, unless the input width changed.
        if (forceUpdate || needRefreshLayout) refreshView(); else updateAddressFormat();
      }
    });
    optionLayout.addView(countryPicker);
    rootLayout.addView(country);
  }

  void renderAddr() {
    // Address 1
    View addr1 = inflater.inflate(R.layout.option_item, null);
    FrameLayout addr1Layout = addr1.findViewById(R.id.option_content);
    OptionText addr1Text = new OptionText(getContext(), WordingModels.wordingCurrent.shipping_address1);
    addr1Layout.addView(addr1Text);

    // With jpOnly set the first address line gets the JP-specific hint.
    TextInput addr1Input = new TextInput(getContext(),
        jpOnly ? WordingModels.wordingCurrent.shipping_inputAddress1J : WordingModels.wordingCurrent.shipping_inputAddress1,
        21, recAddress1);
    addr1Input.setTag("address1TextInput");
    addr1Input.setTextInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    addr1Input.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * inputWidth));
    // Text Change Listener
    addr1Input.setListener(new TextInput.textChangeListener() {
      @Override
      public void onTextChanged(String text) {
        // 收件人地址一
        recAddress1 = text;
      }
    });
    addr1Layout.addView(addr1Input);
    rootLayout.addView(addr1);
    // Address 2
    View addr2 = inflater.inflate(R.layout.option_item, null);
    FrameLayout addr2Layout = addr2.findViewById(R.id.option_content);
    OptionText addr2Text = new OptionText(getContext(), WordingModels.wordingCurrent.shipping_address2);
    addr2Layout.addView(addr2Text);

    TextInput addr2Input = new TextInput(getContext(), WordingModels.wordingCurrent.shipping_inputAddress2, 21, recAddress2);
    addr2Input.setTag("address2TextInput");
    addr2Input.setTextInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    addr2Input.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * inputWidth));
    // Text Change Listener
    addr2Input.setListener(new TextInput.textChangeListener() {
      @Override
      public void onTextChanged(String text) {
        // 收件人地址二
        recAddress2 = text;
      }
    });
    addr2Layout.addView(addr2Input);
    rootLayout.addView(addr2);
  }

  void renderCity() {
    // City
    View city = inflater.inflate(R.layout.option_item, null);
    // The "city" tag on the whole row is what updateAddressFormat hides and what the save and
    // check code test for visibility.
    city.setTag("city");
    FrameLayout cityLayout = city.findViewById(R.id.option_content);
    OptionText cityText = new OptionText(getContext(), WordingModels.wordingCurrent.shipping_city);
    cityText.setTag("cityText");
    cityLayout.addView(cityText);

    TextInput cityInput = new TextInput(getContext(), WordingModels.wordingCurrent.shipping_inputCity, 21, recCity);
    cityInput.setTag("cityTextInput");
    cityInput.setTextInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    cityInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * inputWidth));
    // Text Change Listener
    cityInput.setListener(new TextInput.textChangeListener() {
      @Override
      public void onTextChanged(String text) {
        // 收件人城市
        recCity = text;
      }
    });
    cityLayout.addView(cityInput);
    rootLayout.addView(city);
  }

  /**
   * Builds two alternative state rows, a picker and free text; updateAddressFormat shows at most
   * one of them.
   */
  void renderState() {
    // State Select
    ArrayList<String> stateList = new ArrayList<>();
    View state = inflater.inflate(R.layout.option_item, null);
    state.setTag("stateSelect");
    FrameLayout stateLayout = state.findViewById(R.id.option_content);
    OptionText stateText = new OptionText(getContext(), WordingModels.wordingCurrent.shipping_state);
    stateText.setTag("stateSelectText");
    stateLayout.addView(stateText);

    // The picker starts empty; updateAddressFormat fills it with the districts plus a placeholder
    // entry at the end.
    statePicker = new Picker(getContext(), stateList, WordingModels.wordingCurrent.shipping_selectState, 0, Math.round((inputWidth - 0.05f) * DimensionInfo.layout.pageWidth), Math.round(DimensionInfo.layout.optionHeight * 0.4f), true);
    // Item selected listener
    statePicker.setListener(new Picker.onItemSelectdListener() {
      @Override
      public void onItemSelected(int selectedIndex) {
        // The last entry is the placeholder; with 47 districts the picker has 48 entries and index
        // 47 gives -1.
        if (selectedIndex < statePicker.getPickerCount() - 1) {
          // Not place holder
          Util.updateLog("User select state: " + statePicker.getPickerContent(selectedIndex));
          recState = selectedIndex;
        } else {
          recState = -1;
        }
      }
    });
    stateLayout.addView(statePicker);
    rootLayout.addView(state);

    // State Input
    View stateInput = inflater.inflate(R.layout.option_item, null);
    // Free-text state for countries that have a state type but no selectable list.
    stateInput.setTag("stateInput");
    FrameLayout stateInputLayout = stateInput.findViewById(R.id.option_content);
    OptionText stateInputText = new OptionText(getContext(), WordingModels.wordingCurrent.shipping_state);
    stateInputText.setTag("stateInputText");
    stateInputLayout.addView(stateInputText);

    TextInput stateInputInput = new TextInput(getContext(), WordingModels.wordingCurrent.shipping_inputState, 21, recStateInput);
    stateInputInput.setTag("stateInputTextInput");
    stateInputInput.setTextInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    stateInputInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * inputWidth));
    // Text Change Listener
    stateInputInput.setListener(new TextInput.textChangeListener() {
      @Override
      public void onTextChanged(String text) {
        // 收件人州省
        recStateInput = text;
      }
    });
    stateInputLayout.addView(stateInputInput);

    rootLayout.addView(stateInput);
  }

  void renderZipCode() {
    // Zip Code
    View zipCode = inflater.inflate(R.layout.option_item, null);
    zipCode.setTag("zipCode");
    FrameLayout zipCodeLayout = zipCode.findViewById(R.id.option_content);
    OptionText zipCodeText = new OptionText(getContext(), WordingModels.wordingCurrent.shipping_zipcode);
    zipCodeText.setTag("zipCodeText");
    zipCodeLayout.addView(zipCodeText);

    TextInput zipCodeInput = new TextInput(getContext(), WordingModels.wordingCurrent.shipping_inputZipcode, 21, recZip);
    zipCodeInput.setTag("zipCodeTextInput");
    // The keyboard type set here may be replaced by updateAddressFormat according to the country's
    // postal-code formats.
    zipCodeInput.setTextInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    zipCodeInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * inputWidth));
    // Text Change Listener
    zipCodeInput.setListener(new TextInput.textChangeListener() {
      @Override
      public void onTextChanged(String text) {
        // 收件人郵遞區號
        recZip = text;
      }
    });
    zipCodeLayout.addView(zipCodeInput);

    // 住所抽取
    if (AppInfo.getAddressFromZip && (recCountry == Util.findCountryIndex("JP"))) {
      Button getAddress = new Button(getContext(), WordingModels.wordingCurrent.shipping_getZipAddress, Gravity.RIGHT);
      getAddress.setButtonTextStyle(Math.round(DimensionInfo.font.footerFont * 0.9f), R.color.colorMain);
      getAddress.setListener(new Button.onClickListener() {
        @Override
        public void onClick() {
          Main.mSpinner.start();
          getAddressFromZipCore();
        }
      });
      zipCodeLayout.addView(getAddress);
    }

    rootLayout.addView(zipCode);
  }

  /**
   * Looks up an address for the typed postal code and fills state, city and both address lines
   * from the response.
   */
  void getAddressFromZipCore() {
    Util.dismissKeyboard();
    Map<String, String> data = new HashMap<>();
    // Hyphens are removed before the code is appended to the lookup URL, so "100-0001" is sent as
    // "1000001".
    Util.ajax(new Util.ajaxArgs(AppInfo.getAddressFromZipUrl + recZip.replace("-", ""), data, null, 0),
        new Util.ajaxCallback() {
          @Override
          public void success(String res) {
            zipAddress = res;
            // A count of "0", or a missing count, means no match, and nothing is changed.
            if (getXMLValue("result_values_count", "0").equals("0")) {
              showGetZipToast(WordingModels.wordingCurrent.shipping_getZipAddressInvalid);
            } else {
              // State
              String state = getXMLValue("state=", "");
              if (state.length() > 0 && !state.equals("none")) {
                // Outside locale JP the state name is converted with JPStateMap.kanjiToRomaji; the
                // result must equal a district name exactly to move the picker, and with no match
                // the state stays as it was.
                if (!Main.localStorage.getString("localeCountry", "").equals("JP") && JPStateMap.kanjiToRomaji.containsKey(state)) {
                  state = JPStateMap.kanjiToRomaji.get(state);
                }
                for (int i = 0; i < districts.size(); i ++) {
                  if (districts.get(i).name.equals(state)) {
                    recState = i;
                    statePicker.setPickerPosition(recState);
                    break;
                  }
                }
              }
              // City
              String city = getXMLValue("city=", "");
              // Values that are empty or "none" are skipped; each accepted value sets both its rec
              // field and the visible input.
              if (city.length() > 0 && !city.equals("none")) {
                TextInput text = rootLayout.findViewWithTag("cityTextInput");
                if (text != null) {
                  recCity = city;
                  text.setText(recCity);
                }
              }
              // Address 1
              String address1 = getXMLValue("address=", "");
              if (address1.length() > 0 && !address1.equals("none")) {
                TextInput text = rootLayout.findViewWithTag("address1TextInput");
                if (text != null) {
                  recAddress1 = address1;
                  text.setText(recAddress1);
                }
              }
              // Address 2
              String address2 = getXMLValue("company=", "");
              if (address2.length() > 0 && !address2.equals("none")) {
                TextInput text = rootLayout.findViewWithTag("address2TextInput");
                if (text != null) {
                  recAddress2 = address2;
                  text.setText(recAddress2);
                }
              }
            }
          }
          @Override
          public void timeout(int id) {
            showGetZipToast(WordingModels.wordingCurrent.shipping_getZipAddressFail);
          }
          @Override
          public void error(int status) {
            showGetZipToast(WordingModels.wordingCurrent.shipping_getZipAddressFail);
          }
          @Override
          public void complete() {
            Main.mSpinner.stop();
          }
          @Override
          public void onProgress(int percent) {
          }
        }
    );
  }

  void showGetZipToast(String msg) {
    Util.showToast(mView, msg);
  }

  /**
   * Finds only the first occurrence of key and returns the text between the next two double
   * quotes, or errorVal. For `city="Kita"` the key is at 0, the opening quote at 5, the value
   * spans 6 to 10 and "Kita" is returned.
   */
  String getXMLValue(String key, String errorVal) {
    if (zipAddress.contains(key)) {
      int startIndex = zipAddress.indexOf(key);
      int startValueIndex = zipAddress.indexOf("\"", startIndex + 1) + 1;
      int stopValueIndex = zipAddress.indexOf("\"", startValueIndex);
      // startValueIndex is 0 when no opening quote follows the key
      if (startValueIndex != 0 && stopValueIndex != -1 && startValueIndex < stopValueIndex) {
        return zipAddress.substring(startValueIndex, stopValueIndex);
      }
    }
    return errorVal;
  }

  /**
   * Applies the current country's address format to the existing rows: city and state labels, the
   * state list, postal-code label and keyboard, and the phone label, length limit and hint.
   */
  void updateAddressFormat() {
    CountryInfo.countryItem curCountry = AppInfo.supportCountryInfo.country.get(recCountry);
    // City
    if (curCountry.cityType >= 0) {
      String cityType = AppInfo.supportCountryInfo.cityType.get(curCountry.cityType);
      rootLayout.findViewWithTag("city").setVisibility(View.VISIBLE);
      ((OptionText) rootLayout.findViewWithTag("cityText")).setText(cityType);
      if (jpOnly) ((TextInput) rootLayout.findViewWithTag("cityTextInput")).setHint(WordingModels.wordingCurrent.shipping_inputCityJ);
      else ((TextInput) rootLayout.findViewWithTag("cityTextInput")).setHint(String.format(Locale.US, WordingModels.wordingCurrent.shipping_inputCity, cityType));
    } else {
      rootLayout.findViewWithTag("city").setVisibility(View.GONE);
    }
    // State
    if (curCountry.stateType >= 0) {
      String stateType = AppInfo.supportCountryInfo.stateType.get(curCountry.stateType);
      if (curCountry.select) {
        // Select state
        rootLayout.findViewWithTag("stateSelect").setVisibility(View.VISIBLE);
        rootLayout.findViewWithTag("stateInput").setVisibility(View.GONE);
        ((OptionText) rootLayout.findViewWithTag("stateSelectText")).setText(stateType);
        // Update picker
        ArrayList<String> stateList = new ArrayList<>();
        int districtIndex = Util.findDistrictIndex(curCountry.abbr);
        // Sets the districts list used later by loadPrefs, the address lookup and
        // updateAddressList.
        districts = AppInfo.supportCountryInfo.district.get(districtIndex).districts;
        for (int i = 0; i < districts.size(); i ++) {
          stateList.add(districts.get(i).name);
        }
        // The placeholder is appended last, which is what the picker listener tests for.
        stateList.add(String.format(Locale.US, WordingModels.wordingCurrent.shipping_selectState, stateType));
        statePicker.updatePicker(stateList);
        statePicker.setPickerTitle(String.format(Locale.US, WordingModels.wordingCurrent.shipping_selectState, stateType));
        // Every call clears the state selection; loadPrefs or the address lookup restore one
        // afterwards.
        statePicker.setPickerPosition(-1);
        recState = -1;
      } else {
        // Input state by user
        rootLayout.findViewWithTag("stateSelect").setVisibility(View.GONE);
        rootLayout.findViewWithTag("stateInput").setVisibility(View.VISIBLE);
        ((OptionText) rootLayout.findViewWithTag("stateInputText")).setText(stateType);
        ((TextInput) rootLayout.findViewWithTag("stateInputTextInput")).setHint(String.format(Locale.US, WordingModels.wordingCurrent.shipping_inputState, stateType));
      }
    } else {
      // No state support
      rootLayout.findViewWithTag("stateSelect").setVisibility(View.GONE);
      rootLayout.findViewWithTag("stateInput").setVisibility(View.GONE);
    }
    // Zip Code
    if (curCountry.postCode) {
      // Support zip code
      rootLayout.findViewWithTag("zipCode").setVisibility(View.VISIBLE);
      // US uses the zip-code label, other countries the postcode label.
      if (curCountry.abbr.equals("US")) zipCodeName = WordingModels.wordingCurrent.shipping_zipcode;
      else zipCodeName = WordingModels.wordingCurrent.shipping_postcode;
      ((OptionText) rootLayout.findViewWithTag("zipCodeText")).setText(zipCodeName);
      // Apply input type
      int postCodeSpecialIndex = -1;
      boolean numericInput = false;
      String useSpecialPostCodeInput = String.format(Locale.US, WordingModels.wordingCurrent.shipping_inputZipcode, zipCodeName);
      // Without decoded postal-code formats, or with no entry for this country, the text keyboard
      // and the generic hint stay.
      if (AppInfo.supportPostCodeInfo != null) {
        postCodeSpecialIndex = Util.findPostCodeIndex(curCountry.abbr);
        if (postCodeSpecialIndex != -1) {
          ArrayList<String> codeFormat = AppInfo.supportPostCodeInfo.postCode.get(postCodeSpecialIndex).format;
          String firstFormat = codeFormat.get(0);
          boolean hasLetter = false;
          for (int i = 0; i < codeFormat.size(); i ++) {
            // Any format containing "A" keeps the text keyboard, and only formats without it
            // switch to the phone keypad; for example, ["9999"] gives the keypad, and the hint
            // always shows the first format.
            if (codeFormat.get(i).contains("A")) hasLetter = true;
          }
          numericInput = !hasLetter;
          useSpecialPostCodeInput = String.format(Locale.US, WordingModels.wordingCurrent.shipping_inputZipcodeEx, firstFormat);
        }
      }
      TextInput zipCode = rootLayout.findViewWithTag("zipCodeTextInput");
      if (!numericInput) {
        zipCode.setTextInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
      } else {
        zipCode.setTextInputType(InputType.TYPE_CLASS_PHONE);
      }
      if (jpOnly) {
        zipCode.setHint(WordingModels.wordingCurrent.shipping_inputZipcodeExJ);
      } else {
        zipCode.setHint(useSpecialPostCodeInput);
      }
    } else {
      // Not support zip code
      rootLayout.findViewWithTag("zipCode").setVisibility(View.GONE);
    }
    if (noPhoneCode) {
      ((OptionText) rootLayout.findViewWithTag("phoneText")).setText(WordingModels.wordingCurrent.shipping_phone_s);
    } else {
      ((OptionText) rootLayout.findViewWithTag("phoneText")).setText(String.format(Locale.US, WordingModels.wordingCurrent.shipping_phone, curCountry.code));
    }
    InputFilter[] filterArray = new InputFilter[1];
    // A positive telLen caps input at that length; zero or a negative value caps it at 15.
    filterArray[0] = new InputFilter.LengthFilter(curCountry.telLen > 0 ? curCountry.telLen : 15);
    TextInput phoneNumber = rootLayout.findViewWithTag("phoneTextInput");
    phoneNumber.setFilters(filterArray);
    if (Main.localStorage.getString("localeCountry", "").equals("JP")) {
      phoneNumber.setHint(WordingModels.wordingCurrent.shipping_inputPhone);
    } else {
      // Outside locale JP the hint gets ("", 10) for telLen 10 and ("Max.", 15) for telLen -8.
      phoneNumber.setHint(String.format(Locale.US, WordingModels.wordingCurrent.shipping_inputPhone, curCountry.telLen > 0 ? "" : "Max.",  curCountry.telLen > 0 ? curCountry.telLen : 15));
    }
  }

  void renderNextButton() {
    TextView btn = mView.findViewById(R.id.shipping_button);
    btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
    btn.setWidth(buttonWidth);
    btn.setHeight(buttonHeight);
    btn.setText(AppInfo.forceNoCanvasPreview ? WordingModels.wordingCurrent.shipping_button : WordingModels.wordingCurrent.shipping_button2);
    // The existing layout params are changed in place, which relies on the button sitting in a
    // LinearLayout.
    LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams) btn.getLayoutParams();
    lp.setMargins(0, buttonMargin, 0, buttonMargin);
    btn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The button plays its click animation before the same save path as the header Next
            // button.
            v.startAnimation(AnimationModel.ButtonClick());
            Util.dismissKeyboard();
            goNext();
          }
        });
  }

  /**
   * Picks the stored receiver country, or the geo country when none is saved, then rebuilds the
   * form, since renderOptions first ran for US, and restores the state selection.
   */
  void loadCountry() {
    String receiverCountry = Main.localStorage.getString("receiverCountry", "");
    if (receiverCountry.length() > 0) {
      recCountry = Util.findCountryIndex(receiverCountry);
      updateInputWidth();
      if (countryPicker != null) countryPicker.setPickerPosition(recCountry);
      refreshView();
      loadPrefs();
    } else {
      getGeoCountry();
    }
  }

  void getGeoCountry() {
    // Falls back to US when no geo country was stored.
    String geoCountry = Main.localStorage.getString("geoCountry", "US");
    recCountry = Util.findCountryIndex(geoCountry);
    updateInputWidth();
    if (countryPicker != null) countryPicker.setPickerPosition(recCountry);
    refreshView();
    loadPrefs();
  }

  /**
   * Prefers a stored full state name, matched against districts and defaulting to the first entry
   * when none match; otherwise uses the stored index, defaulting to the placeholder -1. It also
   * stops the spinner started while loading.
   */
  void loadPrefs() {
    String receiverStateSelect = Main.localStorage.getString("receiverStateSelectFull", "");
    if (receiverStateSelect.length() != 0) {
      recState = 0;
      for (int i = 0; i < districts.size(); i ++) {
        if (districts.get(i).name.equals(receiverStateSelect)) {
          recState = i;
          break;
        }
      }
    } else {
      recState = Main.localStorage.getInt("receiverStateSelect", -1);
    }
    statePicker.setPickerPosition(recState);
    Main.mSpinner.stop();
  }

  void refreshView() {
    // The form stays hidden while its rows are removed and rebuilt, and the spinner covers the 250
    // ms delay before it is shown again.
    scrollLayout.setVisibility(View.INVISIBLE);
    rootLayout.removeAllViews();
    renderOptions();
    // renderOptions already ends with updateAddressFormat, so this second call repeats the same
    // settings.
    updateAddressFormat();
    Main.mSpinner.start();
    Util.setTimeout(new Util.timeoutCallback() {
      @Override
      public void runCallback() {
        Main.mSpinner.stop();
        scrollLayout.setVisibility(View.VISIBLE);
      }
    }, 250);
  }

  /**
   * Returns the first character of str that is missing from AppInfo.pattern, or "" when all are
   * present, when the pattern is empty, or under locale JP.
   */
  String checkValidity(String str) {
    if (AppInfo.pattern.length() > 0 && !bypassCheck) {
      char chr;
      for (int i = 0; i < str.length(); i ++) {
        chr = str.charAt(i);
        if (AppInfo.pattern.indexOf(chr) == -1) {
          String results = String.valueOf(chr);
          Util.NewLog("ImagePreview", "x: " + str);
          return results;
        }
      }
    }
    return "";
  }

  /**
   * Accepts ASCII digits only; an empty string passes, but checkInfo rejects empty numbers
   * earlier.
   */
  boolean checkValidityNum(String str) {
    for (int i = 0; i < str.length(); i ++) {
      if ("0123456789".indexOf(str.charAt(i)) == -1) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onBackPressed() {
    // The system back key shows the same confirmation as the header Back button.
    goPrev();
  }
}
