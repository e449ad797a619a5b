/*
 * Builds the settings page as a vertical list of rows, added in code to the setting_content_item
 * layout. Each clickable row is an option_item layout holding a label and a chevron; its click
 * plays a background transition on the row, then opens a page, hands a link to Util.openLink or
 * starts logout. Login state comes from the stored "userLogin" flag: it sets the login row's text
 * when the list is built, and logout clears it after a confirmation. The logout handler then
 * relabels that row through its "login" tag, so the tag ties renderOptions to logout. Info rows
 * group the list and a version line closes it.
 */
package com.velnetia.meshcanvas.views.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.login.LoginManager;
import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.Info;
import com.velnetia.meshcanvas.components.OptionText;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.util.Locale;

public class Setting extends nuPhotoPage {
    /**
     * Set by renderOptions; they hold nothing until onCreateView has run.
     */
    LinearLayout rootLayout;
    LayoutInflater inflater;

    /**
     * Kept so the logout confirmation, which runs long after onCreateView, can still find the
     * login row.
     */
    View mView;

    public Setting() {
        mPageLayoutId = R.layout.setting;
        mContentLayoutId = R.id.setting_content;
        withHeader = true;
        withFooter = false;
        showNaviBar = true;
    }

    /**
     * Hides the keyboard, then opens the named page only when Util.isOnline() reports a
     * connection; offline, only an alert is shown and the page stays.
     */
    void goWebView(String pageName) {
        Util.dismissKeyboard();

        if (Util.isOnline()) {
            Main.navigate(pageName, 1);
        } else {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.setting_noNetworkMsg).show();
        }
    }

    void logout() {
        // When no user is logged in, the logout row does nothing. The Cancel button has no
        // listener, so only OK changes state.
        if (Main.localStorage.getBoolean("userLogin", false)) {
            new Alert("confirm").setMsg(WordingModels.wordingCurrent.setting_logoutOKMsg).setLeftButton(WordingModels.wordingCurrent.alert_cancel).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                @Override
                public void onClick() {
                    // apply() writes the flag to storage in the background; later reads of
                    // Main.localStorage in this process already see false.
                    Main.localStorageW.putBoolean("userLogin", false).apply();
                    ((TextView) mView.findViewWithTag("login")).setText(WordingModels.wordingCurrent.setting_noLogin);
                    LoginManager.getInstance().logOut();
                    Util.updateBadge();
                }
            }).show();
        }
    }

    /**
     * The back key does nothing on this page.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);

        // Any exception while building the header or rows restarts the app when the fragment is
        // still attached to an activity.
        try {
            renderHeader();
            renderOptions();
        } catch (Exception e) {
            FragmentActivity activity = getActivity();
            if (activity != null) Util.restartApp(activity);
        }

        return mView;
    }


    void renderHeader() {
        Header header = mView.findViewById(R.id.setting_header);

        header.setTitle(WordingModels.wordingCurrent.setting_headerTitle);
    }

    void renderOptions() {
        // Rows are added in the order of the statements below, so reordering the blocks reorders
        // the page.
        rootLayout = mView.findViewById(R.id.setting_content_item);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Info userInfo = new Info(this.getContext(), WordingModels.wordingCurrent.setting_userInfo);
        // Only this first group label gets the info_background_t background; the About Us label
        // keeps its default.
        userInfo.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_t));
        rootLayout.addView(userInfo);

        View loginItemView = inflater.inflate(R.layout.option_item, null);

        FrameLayout content = loginItemView.findViewById(R.id.option_content);
        OptionText optionText;
        OptionText rightArrow;

        String loginString;
        // Chooses the login row's text from the stored flag. When no user is logged in, it also
        // ends any LoginManager session so the SDK agrees with the flag.
        if (Main.localStorage.getBoolean("userLogin", false)) {
            loginString = WordingModels.wordingCurrent.setting_alreadyLogin;
        } else {
            loginString = WordingModels.wordingCurrent.setting_noLogin;

            // for FB logout
            LoginManager.getInstance().logOut();
        }

        optionText = new OptionText(this.getContext(), loginString);
        // The tag is how logout finds this text view again to show the logged-out wording.
        optionText.setTag("login");

        content.addView(optionText);

        // Every clickable row repeats this chevron setup: an icon container in dark gray, sized in
        // raw pixels (COMPLEX_UNIT_PX) to DimensionInfo.font.unitFont.
        rightArrow = new OptionText(this.getContext(), R.string.chevronRight, 21);
        FontManager.markAsIconContainer(rightArrow);
        rightArrow.setTextColor(getResources().getColor(R.color.darkGray));
        rightArrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        content.addView(rightArrow);
        // The listener sits on the inner content frame, so the transition is played on its parent,
        // the whole row.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationModel.backgroundTransition((View) view.getParent());
                // Opens the login form whatever the current login state.
                Main.navigate("LoginFormS", 1);
            }
        });

        rootLayout.addView(loginItemView);

// Query Account
        View item = inflater.inflate(R.layout.option_item, null);
        // The content and rightArrow variables are reused for each row; every block inflates a
        // fresh option_item before filling it.
        content = item.findViewById(R.id.option_content);
        content.addView(new OptionText(this.getContext(), WordingModels.wordingCurrent.setting_queryAccount));

        rightArrow = new OptionText(this.getContext(), R.string.chevronRight, 21);
        FontManager.markAsIconContainer(rightArrow);
        rightArrow.setTextColor(getResources().getColor(R.color.darkGray));
        rightArrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        content.addView(rightArrow);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationModel.backgroundTransition((View) view.getParent());
                // Goes through goWebView, so the query page opens only when online.
                goWebView("QueryAccount");
            }
        });

        rootLayout.addView(item);

// Logout
        item = inflater.inflate(R.layout.option_item, null);
        content = item.findViewById(R.id.option_content);
        // The logout row is the last before the About Us label, and its content background is
        // cleared; the FAQ row, last before the version line, gets the same treatment.
        content.setBackgroundDrawable(null);
        content.addView(new OptionText(this.getContext(), WordingModels.wordingCurrent.setting_logout));

        rightArrow = new OptionText(this.getContext(), R.string.chevronRight, 21);
        FontManager.markAsIconContainer(rightArrow);
        rightArrow.setTextColor(getResources().getColor(R.color.darkGray));
        rightArrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        content.addView(rightArrow);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationModel.backgroundTransition((View) view.getParent());
                logout();
            }
        });

        rootLayout.addView(item);

// About us
        Info aboutUs = new Info(this.getContext(), WordingModels.wordingCurrent.setting_aboutUs);
        // Starts the second group; the rows below it open fixed external links through
        // Util.openLink.
        rootLayout.addView(aboutUs);

// Facebook fans page
        item = inflater.inflate(R.layout.option_item, null);
        content = item.findViewById(R.id.option_content);

        content.addView(new OptionText(this.getContext(), WordingModels.wordingCurrent.setting_facebookFans));

        rightArrow = new OptionText(this.getContext(), R.string.chevronRight, 21);
        FontManager.markAsIconContainer(rightArrow);
        rightArrow.setTextColor(getResources().getColor(R.color.darkGray));
        rightArrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        content.addView(rightArrow);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationModel.backgroundTransition((View) view.getParent());
                // This row and the next three each hand a fixed link to Util.openLink, which
                // decides how it is opened.
                Util.openLink("https://www.facebook.com/examplefanpage");
            }
        });

        rootLayout.addView(item);

// Mail to
        item = inflater.inflate(R.layout.option_item, null);
        content = item.findViewById(R.id.option_content);

        content.addView(new OptionText(this.getContext(), WordingModels.wordingCurrent.setting_mailTo));

        rightArrow = new OptionText(this.getContext(), R.string.chevronRight, 21);
        FontManager.markAsIconContainer(rightArrow);
        rightArrow.setTextColor(getResources().getColor(R.color.darkGray));
        rightArrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        content.addView(rightArrow);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationModel.backgroundTransition((View) view.getParent());
                Util.openLink("mailto:support@company.example");
            }
        });

        rootLayout.addView(item);

// Visit Us
        item = inflater.inflate(R.layout.option_item, null);
        content = item.findViewById(R.id.option_content);

        content.addView(new OptionText(this.getContext(), WordingModels.wordingCurrent.setting_visitUs));

        rightArrow = new OptionText(this.getContext(), R.string.chevronRight, 21);
        FontManager.markAsIconContainer(rightArrow);
        rightArrow.setTextColor(getResources().getColor(R.color.darkGray));
        rightArrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        content.addView(rightArrow);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationModel.backgroundTransition((View) view.getParent());
                Util.openLink("https://www.company.example/app/");
            }
        });

        rootLayout.addView(item);

// FAQ
        item = inflater.inflate(R.layout.option_item, null);
        content = item.findViewById(R.id.option_content);
        content.setBackgroundDrawable(null);

        content.addView(new OptionText(this.getContext(), WordingModels.wordingCurrent.setting_FAQ));

        rightArrow = new OptionText(this.getContext(), R.string.chevronRight, 21);
        FontManager.markAsIconContainer(rightArrow);
        rightArrow.setTextColor(getResources().getColor(R.color.darkGray));
        rightArrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
        content.addView(rightArrow);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationModel.backgroundTransition((View) view.getParent());
                Util.openLink("https://www.company.example/app/");
            }
        });

        rootLayout.addView(item);

// Version
        Info version = new Info(this.getContext(),
                String.format(Locale.US, WordingModels.wordingCurrent.setting_version, AppInfo.appVersion, Main.localStorage.getString("hostId", "")));
        // Locale.US keeps number formatting independent of the device locale; hostId falls back to
        // an empty string when nothing is stored.
        rootLayout.addView(version);
    }
}
