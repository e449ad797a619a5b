/*
 * Provides the options page shown between photo selection and image preview, where the user picks
 * a border or layout variant for the current product plus product-specific extras. Calendar-group
 * products also get a start-month picker and a lunar switch; "book5" gets a photo/memo layout
 * choice and a start-month picker; non-canvas products get a date switch and a font list.
 * onCreateView loads the saved choices, builds the month list when needed, then renders the header
 * and option rows into rootLayout. Row listeners only update fields and toggle check marks found
 * by view tag. savePrefs writes the fields back and runs before every navigation.
 */
package com.velnetia.meshcanvas.views.photo;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.CustomSwitch;
import com.velnetia.meshcanvas.components.Header;
import com.velnetia.meshcanvas.components.Info;
import com.velnetia.meshcanvas.components.Option;
import com.velnetia.meshcanvas.components.OptionText;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.components.Picker;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.BorderColorInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseBorderColor extends nuPhotoPage {
    String productName, productGroup;
    OrderModel order;

    /**
     * Index into the current product's border list; for canvas5 and canvas6 it is also mirrored
     * into AppInfo.productModel as a string.
     */
    int borderIndex;
    int fontIndex;
    /**
     * Shared index into the three parallel lists timeSpan, pickerListYear and pickerListMonth,
     * which genMonthList fills with the same length.
     */
    int timeSpanIndex;
    boolean useDate;
    boolean useLunar;

    ArrayAdapter<String> calendarPickerItem;
    ArrayList<String> timeSpan;
    ArrayList<Integer> pickerListYear;
    ArrayList<Integer> pickerListMonth;
    View mView;
    LayoutInflater inflater;
    LinearLayout rootLayout;

    /**
     * Holds "photo" or "memo", the same strings used as check-mark tags in updateBook5Check.
     */
    String bookLayout;

    /**
     * Reads the current product and the order singleton when the page is constructed; if any step
     * throws, the app is restarted, but only when an activity is attached.
     */
    public ChooseBorderColor() {
        try {
            mPageLayoutId = R.layout.choose_border_color;
            mContentLayoutId = R.id.choose_border_color_content;
            withHeader = true;
            withFooter = false;
            showNaviBar = false;

            productName = ProductInfo.curProduct.productName;
            productGroup = ProductInfo.curProduct.group;
            order = OrderModel.getInstance();

            order.image_path = "";
        } catch (Exception e) {
            FragmentActivity activity = getActivity();
            if (activity != null)
                Util.restartApp(activity);
        }
    }

    /**
     * changeLayout becomes true only when the chosen border differs from the stored one, so the
     * stored value must be read before the new index is put. Time-span values are written only for
     * calendar-group products and "book5", the only cases where genMonthList filled the picker
     * lists that get() reads here.
     */
    void savePrefs() {
        if (Main.localStorage.getInt(productName + "DefaultBorder", 0) != borderIndex) {
            AppInfo.changeLayout = true;
        } else {
            AppInfo.changeLayout = false;
        }

        Main.localStorageW.putInt(productName + "DefaultBorder", borderIndex);
        Main.localStorageW.putBoolean(productName + "UseDate", useDate);
        Main.localStorageW.putInt(productName + "DefaultFont", fontIndex);

        // Calendar products also publish the chosen start year, month and lunar flag to
        // AppInfo.calendarInfo, so later pages see them without reading storage.
        if (productGroup.equals("GROUP_CALENDAR")) {
            AppInfo.calendarInfo.startYear = pickerListYear.get(timeSpanIndex);
            AppInfo.calendarInfo.startMonth = pickerListMonth.get(timeSpanIndex);
            AppInfo.calendarInfo.useLunar = useLunar;
            Main.localStorageW.putInt(productName + "TimeSpanIndex", timeSpanIndex);
            Main.localStorageW.putString(productName + "TimeSpan", timeSpan.get(timeSpanIndex));
            Main.localStorageW.putBoolean(productName + "UseLunar", useLunar);
        } else if (productName.equals("book5")) {
            AppInfo.calendarInfo.startYear = pickerListYear.get(timeSpanIndex);
            AppInfo.calendarInfo.startMonth = pickerListMonth.get(timeSpanIndex);
            Main.localStorageW.putInt(productName + "TimeSpanIndex", timeSpanIndex);
            Main.localStorageW.putString(productName + "TimeSpan", timeSpan.get(timeSpanIndex));
            Main.localStorageW.putString(productName + "BookLayout", bookLayout);
        }


        Main.localStorageW.apply();
    }

    void goPrev() {
        Main.navigate("ChoosePhoto", -1);
    }

    void goNext() {
        Main.navigate("ImagePreview", 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super builds the page from mPageLayoutId; mView must be set before renderHeader and
        // renderOptions look up child views in it.
        mView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            if (productGroup.equals("GROUP_CALENDAR") || productName.equals("book5")) {
                // A stored index of -1 means nothing was saved, so the default from the month list
                // is used. A stored index at or past the list length also falls back, e.g. saved
                // 14 with a 12-entry list gives the default.
                int defaultTimeSpanIndex = genMonthList();
                timeSpanIndex = Main.localStorage.getInt(productName + "TimeSpanIndex", -1);
                timeSpanIndex = timeSpanIndex == -1 ? defaultTimeSpanIndex : timeSpanIndex;
                timeSpanIndex = timeSpanIndex < timeSpan.size() ? timeSpanIndex : defaultTimeSpanIndex;
            }
            borderIndex = Main.localStorage.getInt(productName + "DefaultBorder", 0);
            // Ordinary canvas products show only the first canvas_padd_num borders, so a saved
            // index outside that range is reset to 0; canvas5 and canvas6 show the whole list and
            // keep any saved index.
            if (productGroup.equals("GROUP_CANVAS") && borderIndex >= AppInfo.canvas_padd_num && !productName.equals("canvas5") && !productName.equals("canvas6")) {
                borderIndex = 0;
            }

            // Keeps AppInfo.productModel in step with the loaded border for canvas5/canvas6, e.g.
            // index 1 becomes "1"; the border row click handler does the same.
            if (productName.equals("canvas5") || productName.equals("canvas6")) {
                AppInfo.productModel = String.valueOf(borderIndex);
            }

            useDate = Main.localStorage.getBoolean(productName + "UseDate", false);
            fontIndex = Main.localStorage.getInt(productName + "DefaultFont", 0);
            useLunar = Main.localStorage.getBoolean(productName + "UseLunar", false);
            bookLayout = Main.localStorage.getString(productName + "BookLayout", "photo");

            // Rendering comes after all fields are loaded, because each widget is created with the
            // current value and the check marks are set from these fields.
            renderHeader();
            renderOptions();
        } catch (Exception e) {
            FragmentActivity activity = getActivity();
            if (activity != null)
                Util.restartApp(activity);
        }
        return mView;
    }

    /**
     * Builds one picker entry per possible start month, from the first start month to the last one
     * inclusive, each labelled with its span. The end month is start + period - 1, wrapped into
     * the next year as often as needed; for example start 5 with period 12 gives 16, wrapped to
     * month 4 of the following year. Returns the index whose label equals the configured default
     * text, or 0 when none matches.
     */
    int genMonthList() {
        AppInfo.CalendarInfo calendarInfo = AppInfo.calendarInfo;
        int period = 0;
        int lastMonth = 0;
        int lastYear = 0;
        int firstMonth = 0;
        int firstYear = 0;
        String default_timespan = "";

        // Calendar products and book5 keep separate period, range and default fields in
        // AppInfo.calendarInfo; any other product reaching here uses the book5 set.
        if (productGroup.equals("GROUP_CALENDAR")) {
            period = calendarInfo.period;
            default_timespan = AppInfo.init_calendar1_stmonth;
            firstYear = calendarInfo.firstYear;
            firstMonth = calendarInfo.firstMonth;
            lastYear = calendarInfo.lastYear;
            lastMonth = calendarInfo.lastMonth;
        } else {
            period = calendarInfo.book5Period;
            default_timespan = AppInfo.init_book5_stmonth;
            firstYear = calendarInfo.book5FirstYear;
            firstMonth = calendarInfo.book5FirstMonth;
            lastYear = calendarInfo.book5LastYear;
            lastMonth = calendarInfo.book5LastMonth;
        }

        // Init List
        timeSpan = new ArrayList<>();
        pickerListYear = new ArrayList<>();
        pickerListMonth = new ArrayList<>();

        boolean isLast = false;
        int defaultTimeSpanIndex = 0;
        int i = 0;

        // The loop ends only when the start month equals lastYear/lastMonth exactly, so that month
        // must be reachable by stepping forward from the first one.
        while (!isLast) {
            // Get end month of the span
            int endMonth = 0;
            int year = firstYear;
            endMonth = firstMonth + period;
            endMonth -= 1;
            while (endMonth > 12) {
                endMonth = endMonth - 12;
                year ++;
            }

            // Gen word
            String timeSpanStr = String.format(Locale.US, WordingModels.wordingCurrent.choose_border_color_date, firstYear, firstMonth, year, endMonth);
            if (default_timespan.equals(timeSpanStr)) {
                defaultTimeSpanIndex = i;
            }

            // Add month to picker
            timeSpan.add(timeSpanStr);
            pickerListYear.add(firstYear);
            pickerListMonth.add(firstMonth);

            i ++;

            // Stop after the last start month
            if (firstMonth == lastMonth && firstYear == lastYear) {
                isLast = true;
            }

            // Next month
            firstMonth ++;
            if (firstMonth > 12) {
                firstMonth = firstMonth - 12;
                firstYear ++;
            }
        }

        return defaultTimeSpanIndex;
    }

    void renderHeader() {
        Header header = mView.findViewById(R.id.choose_border_color_header);
        // Both header buttons save the current choices first, so a change is kept whichever
        // direction the user leaves in.
        header.setPrevButton(R.string.choose_border_color_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick() {
                savePrefs();
                goPrev();
            }
        }).setNextButton(WordingModels.wordingCurrent.choose_border_color_headerNext, new Header.HeaderListener() {
            @Override
            public void onClick() {
                savePrefs();
                goNext();
            }
        });
    }

    /**
     * rootLayout is a vertical stack, so the order of these calls is the on-screen order: calendar
     * or book5 rows first, then the layout section.
     */
    void renderOptions() {
        rootLayout = mView.findViewById(R.id.choose_border_color_content_item);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (productGroup.equals("GROUP_CALENDAR")) {
            renderCalendarSection();
        }

        if (productName.equals("book5")) {
            renderBook5Section();
        }

        renderLayoutSection();
    }

    void renderCalendarSection() {
        // Render calendarInfo
        Info calendarInfo = new Info(getContext(), String.format(Locale.US, WordingModels.wordingCurrent.choose_border_color_calendarInfo, AppInfo.calendarInfo.period));
        calendarInfo.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_t));
        rootLayout.addView(calendarInfo);

        // Render calendarPicker
        View optionView = inflater.inflate(R.layout.option_item, null);
        FrameLayout statusLayout = optionView.findViewById(R.id.option_content);
        OptionText optionText = new OptionText(getContext(), WordingModels.wordingCurrent.choose_border_color_calendarPicker);
        statusLayout.addView(optionText);
        // The picker opens on timeSpanIndex; its listener only updates the field, and the value is
        // stored later by savePrefs.
        Picker calendarPicker =  new Picker(getContext(), timeSpan, WordingModels.wordingCurrent.choose_border_color_calendarPicker, timeSpanIndex, 5);
        calendarPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int index) {
                timeSpanIndex = index;
            }
        });
        statusLayout.addView(calendarPicker);
        rootLayout.addView(optionView);

        // Render calendarSwitch
        View optionSwitchView = inflater.inflate(R.layout.option_item, null);
        FrameLayout optionSwitchStatusLayout = optionSwitchView.findViewById(R.id.option_content);
        // As with the last border row, the final row of this section has its background cleared.
        optionSwitchStatusLayout.setBackgroundDrawable(null);
        OptionText lunarText = new OptionText(getContext(), WordingModels.wordingCurrent.choose_border_color_calendarSwitch);
        optionSwitchStatusLayout.addView(lunarText);
        CustomSwitch calendarSwitch = new CustomSwitch(getContext(), useLunar, 5);
        calendarSwitch.setListener(new CustomSwitch.onCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                useLunar = checked;
            }
        });
        optionSwitchStatusLayout.addView(calendarSwitch);
        rootLayout.addView(optionSwitchView);
    }

    /**
     * Adds two tappable rows whose check marks are tagged "photo" and "memo", then the start-month
     * picker. Tapping a row sets bookLayout and refreshes which check is shown.
     */
    void renderBook5Section() {
        Info book5Info = new Info(getContext(), WordingModels.wordingCurrent.choose_border_color_book5Info);
        book5Info.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_t));
        rootLayout.addView(book5Info);

        // Render photo layout option
        View optionView1 = inflater.inflate(R.layout.option_item, null);
        FrameLayout statusLayout1 = optionView1.findViewById(R.id.option_content);
        statusLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookLayout = "photo";
                updateBook5Check();
            }
        });

        OptionText optionText1 = new OptionText(getContext(), WordingModels.wordingCurrent.choose_border_color_book5PhotoLayout);
        statusLayout1.addView(optionText1);
        OptionText checkView1 = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        checkView1.setTag("photo");
        checkView1.setTextColor(getContext().getResources().getColor(R.color.colorMain));
        FontManager.markAsIconContainer(checkView1);
        statusLayout1.addView(checkView1);

        rootLayout.addView(optionView1);

        // Render memo layout option
        View optionView2 = inflater.inflate(R.layout.option_item, null);
        FrameLayout statusLayout2 = optionView2.findViewById(R.id.option_content);
        statusLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookLayout = "memo";
                updateBook5Check();
            }
        });
        OptionText optionText2 = new OptionText(getContext(), WordingModels.wordingCurrent.choose_border_color_book5MemoLayout);
        statusLayout2.addView(optionText2);
        OptionText checkView2 = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        checkView2.setTag("memo");
        checkView2.setTextColor(getContext().getResources().getColor(R.color.colorMain));
        FontManager.markAsIconContainer(checkView2);
        statusLayout2.addView(checkView2);

        rootLayout.addView(optionView2);

        // Init
        updateBook5Check();

        // Render Calendar
        View optionView = inflater.inflate(R.layout.option_item, null);
        FrameLayout statusLayout = optionView.findViewById(R.id.option_content);
        statusLayout.setBackgroundDrawable(null);
        OptionText optionText = new OptionText(getContext(), WordingModels.wordingCurrent.choose_border_color_book5Picker);
        statusLayout.addView(optionText);
        Picker calendarPicker =  new Picker(getContext(), timeSpan, WordingModels.wordingCurrent.choose_border_color_book5Picker, timeSpanIndex, 5);
        calendarPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int index) {
                timeSpanIndex = index;
            }
        });
        statusLayout.addView(calendarPicker);

        rootLayout.addView(optionView);
    }

    void updateBook5Check() {
        // Any value other than "photo" shows the memo check, so exactly one of the two marks is
        // visible.
        boolean isPhotoLayout = bookLayout.equals("photo");
        rootLayout.findViewWithTag("photo").setVisibility(isPhotoLayout ? View.VISIBLE : View.INVISIBLE);
        rootLayout.findViewWithTag("memo").setVisibility(isPhotoLayout ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Border entries come from a list keyed by product id. The first info block gets the top-style
     * background only when no calendar or book5 section was rendered above it. Canvas products use
     * a double-width image box and, except canvas5/canvas6, show only the first canvas_padd_num
     * entries, so that list must hold at least that many. Non-canvas products also get a warning,
     * a date switch and a font list.
     */
    void renderLayoutSection() {
        // Get border list and info text
        ArrayList<BorderColorInfo.BorderColor> border = BorderColorInfo.border.get(ProductInfo.curProduct.id);
        int borderSize = 0;
        String infoS = "";
        if (productGroup.equals("GROUP_CANVAS")) {
            if (productName.equals("canvas5") || productName.equals("canvas6")) {
                infoS = String.format(WordingModels.wordingCurrent.choose_border_color_canvas5layoutInfo, ProductInfo.curProduct.productNameS);
            } else {
                infoS = String.format(WordingModels.wordingCurrent.choose_border_color_canvaslayoutInfo, ProductInfo.curProduct.productNameS);
            }
        } else {
            infoS = String.format(WordingModels.wordingCurrent.choose_border_color_layoutInfo, ProductInfo.curProduct.productNameS);
        }

        // Render info
        Info layoutInfo = new Info(getContext(), infoS);
        if (!productGroup.equals("GROUP_CALENDAR") && !productName.equals("book5")) {
            layoutInfo.getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_background_t));
        }
        rootLayout.addView(layoutInfo);

        // Render layout options
        int imageBoxWidth = 0;
        if (productGroup.equals("GROUP_CANVAS")) {
            imageBoxWidth = DimensionInfo.layout.optionHeight * 2;
        } else {
            imageBoxWidth = DimensionInfo.layout.optionHeight;
        }

        // Get border size
        if (productGroup.equals("GROUP_CANVAS")) {
            if (productName.equals("canvas5") || productName.equals("canvas6")) {
                borderSize = border.size();
            } else {
                borderSize = AppInfo.canvas_padd_num;
            }
        } else {
            borderSize = border.size();
        }

        // Each row carries an image, a label and a check mark tagged "layout" + index;
        // updateLayoutCheck relies on those tags.
        for (int i = 0; i < borderSize; i++) {
            String image = border.get(i).image;

            View optionView = inflater.inflate(R.layout.option_item, null);
            FrameLayout statusLayout = optionView.findViewById(R.id.option_content);
            if (i == borderSize - 1)
                statusLayout.setBackgroundDrawable(null);

            if (productGroup.equals("GROUP_CANVAS")) {
                Option option = optionView.findViewById(R.id.option);
                option.setHeight(imageBoxWidth);
            }

            // The loop variable is copied into a final local so each click handler keeps its own
            // row index.
            final int itemIndex = i;
            statusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    borderIndex = itemIndex;
                    if (productName.equals("canvas5") || productName.equals("canvas6")) {
                        AppInfo.productModel = String.valueOf(borderIndex);
                    }
                    updateLayoutCheck();
                }
            });

            PicassoView borderImage = new PicassoView(getContext());
            statusLayout.addView(borderImage);

            String optionText = border.get(i).text;
            // canvas5 and canvas6 replace the list text with fixed wording: index 0 gets the black
            // label and every other index the white one.
            if (productName.equals("canvas5")) {
                optionText = i == 0 ? WordingModels.wordingCurrent.choose_border_color_canvas5_black : WordingModels.wordingCurrent.choose_border_color_canvas5_white;
            } else if (productName.equals("canvas6")) {
                optionText = i == 0 ? WordingModels.wordingCurrent.choose_border_color_canvas6_black : WordingModels.wordingCurrent.choose_border_color_canvas6_white;
            }

            OptionText borderText = new OptionText(getContext(), optionText, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Left padding clears the image box plus half a row height, e.g. optionHeight 100 on a
            // canvas product gives 200 + 50 = 250.
            borderText.setPadding(Math.round(imageBoxWidth + DimensionInfo.layout.optionHeight * 0.5f), 0, 0, 0);
            statusLayout.addView(borderText);

            OptionText checkView = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            checkView.setTag("layout" + i);
            checkView.setTextColor(getContext().getResources().getColor(R.color.colorMain));
            FontManager.markAsIconContainer(checkView);
            statusLayout.addView(checkView);

            rootLayout.addView(optionView);

            // The image source points at a file under the app assets' borderColor folder and is
            // set after the row is added to the layout.
            borderImage.setSource("/android_asset/borderColor/" + image);
            borderImage.setSize(imageBoxWidth, imageBoxWidth);
        }

        // Shows the check for the loaded borderIndex once all tagged rows exist.
        updateLayoutCheck();

        if (!productGroup.equals("GROUP_CANVAS")) {
            // Render Warn text
            Info warnInfo = new Info(getContext(), WordingModels.wordingCurrent.choose_border_color_warnInfo);
            rootLayout.addView(warnInfo);

            // Render date switch
            View statusView = inflater.inflate(R.layout.option_item, null);
            FrameLayout statusLayout = statusView.findViewById(R.id.option_content);
            statusLayout.setBackgroundDrawable(null);

            OptionText optionText1 = new OptionText(getContext(), WordingModels.wordingCurrent.choose_border_color_useDate);
            statusLayout.addView(optionText1);

            CustomSwitch dateSwitch = new CustomSwitch(getContext(), useDate, 5);
            dateSwitch.setListener(new CustomSwitch.onCheckedChangedListener() {
                @Override
                public void onCheckedChanged(boolean checked) {
                    useDate = checked;
                }
            });
            statusLayout.addView(dateSwitch);

            rootLayout.addView(statusView);

            // Render font selector
            Info infoFont = new Info(getContext(), WordingModels.wordingCurrent.choose_border_color_fontInfo);
            rootLayout.addView(infoFont);
            // Font rows are built from the parallel arrays fontName and fontFile, which are
            // indexed together, so they must have the same length.
            int fontSize = AppInfo.fontName.length;
            for (int i = 0; i < fontSize; i++) {
                String font = AppInfo.fontName[i];
                String fontFile = AppInfo.fontFile[i];
                View fontView = inflater.inflate(R.layout.option_item, null);
                FrameLayout fontLayout = fontView.findViewById(R.id.option_content);

                final int fontPos = i;
                fontLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fontIndex = fontPos;
                        if (productName.equals("canvas5") || productName.equals("canvas6")) {
                            AppInfo.productModel = String.valueOf(borderIndex);
                        }
                        updateFontCheck();
                    }
                });

                OptionText fontText = new OptionText(getContext(), font);
                // A fontFile of "bold" uses the system bold face, any other non-empty name loads
                // fonts/<name>.ttf through FontManager, and an empty name keeps the default face.
                if (fontFile.equals("bold")) {
                    fontText.setTypeface(Typeface.DEFAULT_BOLD);
                } else if (fontFile.length() > 0) {
                    fontText.setTypeface(FontManager.getTypeface(getContext(), "fonts/" + fontFile + ".ttf"));
                }

                fontLayout.addView(fontText);

                OptionText fontCheckView = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                // Tagged "font" + index so updateFontCheck can toggle the mark by position.
                fontCheckView.setTag("font" + i);
                fontCheckView.setTextColor(getContext().getResources().getColor(R.color.colorMain));
                FontManager.markAsIconContainer(fontCheckView);
                fontLayout.addView(fontCheckView);

                rootLayout.addView(fontView);
            }

            updateFontCheck();
        }
    }

    /**
     * Must compute the same borderSize as renderLayoutSection; a larger count would look up a
     * "layout" tag that was never added. INVISIBLE hides unselected marks while keeping their
     * space, so row layout does not shift.
     */
    void updateLayoutCheck() {
        // Get border list and size
        ArrayList<BorderColorInfo.BorderColor> border = BorderColorInfo.border.get(ProductInfo.curProduct.id);
        int borderSize = 0;
        if (productGroup.equals("GROUP_CANVAS")) {
            if (productName.equals("canvas5") || productName.equals("canvas6")) {
                borderSize = border.size();
            } else {
                borderSize = AppInfo.canvas_padd_num;
            }
        } else {
            borderSize = border.size();
        }

        for (int i = 0; i < borderSize; i++) {
            if (borderIndex == i) {
                rootLayout.findViewWithTag("layout" + i).setVisibility(View.VISIBLE);
            } else {
                rootLayout.findViewWithTag("layout" + i).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows only the check mark at fontIndex; a fontIndex outside the array leaves every mark
     * hidden.
     */
    void updateFontCheck() {
        int fontSize = AppInfo.fontName.length;

        for (int i = 0; i < fontSize; i++) {
            if (fontIndex == i) {
                rootLayout.findViewWithTag("font" + i).setVisibility(View.VISIBLE);
            } else {
                rootLayout.findViewWithTag("font" + i).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The system back action behaves like the header's previous button: save first, then go to
     * ChoosePhoto.
     */
    @Override
    public void onBackPressed() {
        savePrefs();
        goPrev();
    }
}
