package com.velnetia.meshcanvas.views.photo;

import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.Button;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.components.Picker;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.ArrayList;

/**
 * Preview page for the frames being ordered; it builds a footer of tab buttons whose set depends
 * on productGroup, plus a floating bar of five square buttons.
 */
public class ImagePreview extends nuPhotoPage {

    static View mView;
    LinearLayout buttonBarWrapper;
    ArrayList<BorderInfo> curBorderInfo;

    int buttonBarHeight, filterBarHeight;

    String productGroup;
    FrameModels.FrameModel frameItem;
    FrameModels frameList;
    ImageModels imageList;
    int curFrameOrder, pageNumMax, countNum, curCanvas;

    boolean footerInit, drawing, borderBarVisible, drawTrimLine;
    boolean textSettingVisible, textSettingAlreadyHidden;

    Picker mCountPicker;
    FilterBarAdapter mAdapterF;

    /**
     * Builds the footer and the floating button bar once and then sets footerInit. The footer bar
     * is left INVISIBLE here.
     */
    void initFooter() {
        final int footerWidth, buttonWidth;
        boolean useFilter = false, useLayout = false, useText = false;
        int buttonCount = 0;
        LinearLayout footerBar = (LinearLayout) mView.findViewById(R.id.image_preview_footer);
        footerBar.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams footerLayout = (LinearLayout.LayoutParams) footerBar.getLayoutParams();
        footerLayout.height = DimensionInfo.layout.footerHeight;

        LinearLayout footerLeft = (LinearLayout) mView.findViewById(R.id.image_preview_footerLeft);
        LinearLayout.LayoutParams footerLeftLayout = (LinearLayout.LayoutParams) footerLeft.getLayoutParams();
        // Canvas leaves a narrower left cell because its tabs differ. With a pageWidth of 1080
        // this is 270 px for canvas and 324 px for other groups.
        if (productGroup.equals("GROUP_CANVAS"))
            footerWidth = Math.round(0.25f * DimensionInfo.layout.pageWidth);
        else
            footerWidth = Math.round(0.30f * DimensionInfo.layout.pageWidth);
        footerLeftLayout.width = footerWidth;
        TextView footerLeftText = (TextView) mView.findViewById(R.id.image_preview_footerLeftText);
        footerLeftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        // For calendar and book, the left cell opens the rearrange page instead of showing a
        // count. initFooterPicker also returns early for these two groups.
        if (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK")) {
            PicassoView footerLeftIcon = (PicassoView) mView.findViewById(R.id.image_preview_footerLeftIcon);
            footerLeftIcon.setSize(DimensionInfo.layout.footerHeight, DimensionInfo.layout.footerHeight);
            footerLeftIcon.setPadding(DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding);
            footerLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(AnimationModel.ButtonClick());
                    goRearrange();
                }
            });
        }
        else {
            String productTypeWord = "", productUnitWord = "";
            // Every group not named here, including canvas and keychain, gets the magnet wording.
            switch (productGroup) {
                case "GROUP_PHOTO":
                    productTypeWord = WordingModels.wordingCurrent.image_preview_makeTypePhoto;
                    productUnitWord = WordingModels.wordingCurrent.image_preview_makeUnitPhoto;
                    break;
                case "GROUP_PHOTOSTICKER":
                    productTypeWord = WordingModels.wordingCurrent.image_preview_makeTypeOther;
                    productUnitWord = WordingModels.wordingCurrent.image_preview_makeUnitSticker;
                    break;
                case "GROUP_MAGNET":
                default:
                    productTypeWord = WordingModels.wordingCurrent.image_preview_makeTypeOther;
                    productUnitWord = WordingModels.wordingCurrent.image_preview_makeUnitMagnet;
                    break;
            }
            footerLeftText.setText(productTypeWord + " " + countNum + " " + productUnitWord);
        }
        switch (productGroup) {
            case "GROUP_PHOTO":
                useFilter = false;
                useLayout = true;
                useText = true;
                buttonCount = 4;
                break;
            case "GROUP_PHOTOSTICKER":
                useFilter = false;
                useLayout = true;
                useText = true;
                buttonCount = 4;
                break;
            case "GROUP_CANVAS":
                useFilter = AppInfo.filterEnable;
                buttonCount = AppInfo.filterEnable ? 4 : 3;
                useText = true;
                break;
            case "GROUP_MAGNET":
                useFilter = false;
                useLayout = true;
                useText = false;
                buttonCount = 3;
                break;
            case "GROUP_KEYCHAIN":
                useFilter = false;
                useLayout = false;
                useText = false;
                buttonCount = 2;
                break;
            case "GROUP_CALENDAR":
                useFilter = false;
                useLayout = true;
                useText = true;
                buttonCount = 4;
                break;
            case "GROUP_BOOK":
                useFilter = false;
                useLayout = true;
                useText = true;
                buttonCount = 4;
                break;
            default:
                useFilter = false;
                useLayout = true;
                useText = true;
                buttonCount = 0;
                break;
        }
        // buttonCount must equal the number of tabs added below. That is border and rotate, which
        // are always added, plus one for each true flag among useFilter, useLayout and useText.
        // Example: canvas with the filter on has a 270 px left cell, so (1080 - 270) / 4 = 202 px
        // per tab, and integer division drops the half pixel.
        buttonWidth = (DimensionInfo.layout.pageWidth - footerWidth) / buttonCount;
        if (useFilter) {
            final Button tabFilter = new Button(getContext(), "/android_asset/imagePreview/filter-white.png", true);
            tabFilter.setListener(new Button.onClickListener() {
                @Override
                public void onClick() {
                    // The "filterUsed" flag persists, so the attention animation runs only until
                    // the filter tab is first clicked, even across restarts.
                    if (Main.localStorage.getBoolean("filterUsed", false) == false) {
                        Main.localStorageW.putBoolean("filterUsed", true).apply();
                        tabFilter.setButtonAnimated(false);
                    }
                    // Closes the border bar before toggling the filter bar, so the two are never
                    // open together.
                    if (borderBarVisible) toggleBorderBar();
                    toggleFilterBar();
                    if (mAdapterF != null) {
                        // The adapter refresh is posted to the UI thread.
                        Main.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapterF.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            footerBar.addView(tabFilter);
            tabFilter.setTag("tabFilter");
            tabFilter.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
            tabFilter.setButtonSize(buttonWidth, DimensionInfo.layout.footerHeight);
            if (Main.localStorage.getBoolean("filterUsed", false) == false)
                tabFilter.setButtonAnimated(true);
        }
        Button tabBorderBar = new Button(getContext(), "/android_asset/imagePreview/icon-frame.png", true);
        tabBorderBar.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                // With one border or none there is nothing to choose, so the bar stays closed.
                if (curBorderInfo.size() > 1) toggleBorderBar();
            }
        });
        footerBar.addView(tabBorderBar);
        tabBorderBar.setTag("tabBorderBar");
        tabBorderBar.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
        tabBorderBar.setButtonSize(buttonWidth, DimensionInfo.layout.footerHeight);
        if (useLayout) {
            Button tabLayout = new Button(getContext(), "/android_asset/imagePreview/icon-layout.png", true);
            tabLayout.setListener(new Button.onClickListener() {
                @Override
                public void onClick() {
                    // Layouts are looked up through the current frame's borderId. Switching only
                    // happens when that border offers more than one layout; otherwise the user
                    // gets a message.
                    if (curBorderInfo.get(frameItem.borderId).layouts.size() > 1) {
                        switchOrientation(-1);
                    } else {
                        new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_singleLayoutMsg).show();
                    }
                }
            });
            footerBar.addView(tabLayout);
            tabLayout.setTag("tabLayout");
            tabLayout.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
            tabLayout.setButtonSize(buttonWidth, DimensionInfo.layout.footerHeight);
        }
        Button tabRotate = new Button(getContext(), "/android_asset/imagePreview/icon-rotate.png", true);
        tabRotate.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                switchRotation();
            }
        });
        footerBar.addView(tabRotate);
        tabRotate.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
        tabRotate.setButtonSize(buttonWidth, DimensionInfo.layout.footerHeight);
        if (useText) {
            Button tabText;
            // Canvas has no text tab; that slot holds the replace-image action instead.
            if (productGroup.equals("GROUP_CANVAS")) {
                tabText = new Button(getContext(), "/android_asset/imagePreview/icon-replace.png", true);
                tabText.setListener(new Button.onClickListener() {
                    @Override
                    public void onClick() {
                        new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_switchImage)
                                .setLeftButton(WordingModels.wordingCurrent.alert_cancel).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                Util.updateLog("User click switch image");
                                // drawing is set before leaving the page so that the count picker
                                // ignores any selection while navigating away.
                                drawing = true;
                                // Only the first content image of the frame is marked for
                                // replacement.
                                ImageModels.setReplaceIdSet(new int[]{imageList.getById(frameItem.contentImg.get(0)).id});
                                goPrev(false);
                            }
                        }).show();
                    }
                });
            } else {
                tabText = new Button(getContext(), "/android_asset/imagePreview/icon-text.png", true);
                tabText.setListener(new Button.onClickListener() {
                    @Override
                    public void onClick() {
                        if (frameItem.layout.textPos.size() > 0) {
                            // Both text-setting flags are reset so that the text input opens from
                            // a known state.
                            textSettingVisible = false;
                            textSettingAlreadyHidden = false;
                            toggleTextInput(true);
                        } else {
                            new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_no_text_input).show();
                        }
                    }
                });
            }
            footerBar.addView(tabText);
            tabText.setTag("tabText");
            tabText.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
            tabText.setButtonSize(buttonWidth, DimensionInfo.layout.footerHeight);
        }

        buttonBarWrapper = (LinearLayout) mView.findViewById(R.id.image_preview_button_bar_wrapper);
        FrameLayout.LayoutParams buttonBarWrapperLayout = (FrameLayout.LayoutParams) buttonBarWrapper.getLayoutParams();
        // Five square buttons of buttonBarHeight each: rotate, switch, trim, gallery and delete.
        // The bar is centred horizontally and sits just above the filter bar and footer. Example:
        // with pageWidth 1080 and a height of 120, the width is 600 and the left margin is 240.
        buttonBarWrapperLayout.width = buttonBarHeight * 5;
        buttonBarWrapperLayout.height = buttonBarHeight;
        buttonBarWrapperLayout.setMargins((DimensionInfo.layout.pageWidth - buttonBarHeight * 5) / 2, (DimensionInfo.layout.pageHeight - DimensionInfo.layout.footerHeight - filterBarHeight - buttonBarHeight), 0, 0);
        buttonBarWrapper.setLayoutParams(buttonBarWrapperLayout);

        PicassoView rotateButton = (PicassoView) mView.findViewById(R.id.image_preview_rotate_button);
        rotateButton.setSize(buttonBarHeight, buttonBarHeight);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                view.startAnimation(AnimationModel.ButtonPressed2());
                switchRotation();
            }
        });
        PicassoView switchButton = (PicassoView) mView.findViewById(R.id.image_preview_switch_button);
        switchButton.setSize(buttonBarHeight, buttonBarHeight);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                view.startAnimation(AnimationModel.ButtonPressed2());
                new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_switchImage)
                        .setLeftButton(WordingModels.wordingCurrent.alert_cancel).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        Util.updateLog("User click switch image");
                        drawing = true;
                        ImageModels.setReplaceIdSet(new int[]{imageList.getById(frameItem.contentImg.get(0)).id});
                        goPrev(false);
                    }
                }).show();
            }
        });
        PicassoView trimButton = (PicassoView) mView.findViewById(R.id.image_preview_trim_button);
        trimButton.setSize(buttonBarHeight, buttonBarHeight);
        trimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                view.startAnimation(AnimationModel.ButtonPressed2());
                // The warning is shown only when the trim line is about to be turned on, because
                // drawTrimLine is tested before it is flipped.
                if (!drawTrimLine)
                    Util.showToast(mView, WordingModels.wordingCurrent.image_preview_trimWarn);
                if (drawTrimLine == false) {
                    drawTrimLine = true;
                } else {
                    drawTrimLine = false;
                }
                // Redraws the frame so the trim line change becomes visible.
                switchFrame(false);
            }
        });
        PicassoView galleryButton = (PicassoView) mView.findViewById(R.id.image_preview_gallery_button);
        galleryButton.setSize(buttonBarHeight, buttonBarHeight);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                view.startAnimation(AnimationModel.ButtonPressed2());
                toggleThumbGallery();
            }
        });
        PicassoView deleteButton = (PicassoView) mView.findViewById(R.id.image_preview_delete_button);
        deleteButton.setSize(buttonBarHeight, buttonBarHeight);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.clearAnimation();
                view.startAnimation(AnimationModel.ButtonPressed2());
                new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_deleteImage)
                        .setLeftButton(WordingModels.wordingCurrent.alert_cancel).setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        Util.updateLog("User click delete image");
                        // Deleting the only frame clears everything; otherwise only the frame at
                        // index 0 is removed.
                        if (frameList.size() == 1)
                            clearAll();
                        else
                            clearSingle(0);
                    }
                }).show();
            }
        });

        // Hidden until shown elsewhere.
        buttonBarWrapper.setVisibility(View.INVISIBLE);

        footerInit = true;
    }

    /**
     * Adds a hidden count picker to the left footer cell, opened by tapping the cell. Calendar and
     * book get none.
     */
    void initFooterPicker() {
        LinearLayout footerLeft = (LinearLayout) mView.findViewById(R.id.image_preview_footerLeft);
        final TextView footerLeftText = (TextView) mView.findViewById(R.id.image_preview_footerLeftText);
        footerLeftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        String productTypeWord = "", productUnitWord = "";
        if (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK"))
            return;

        final ArrayList<String> countPickerItem = new ArrayList<>();
        // Items are "1" to pageNumMax - 1, so item i sits at index i - 1. With a pageNumMax of 5
        // the choices are 1 to 4.
        for (int i = 1; i < pageNumMax; i++)
            countPickerItem.add(Integer.toString(i));
        // The initial selection uses frameItem.count - 1 because of the index offset above. The
        // count must therefore lie between 1 and pageNumMax - 1.
        mCountPicker = new Picker(getContext(), countPickerItem, WordingModels.wordingCurrent.image_preview_countPickerTitle, frameItem.count - 1);

        switch (productGroup) {
            case "GROUP_PHOTO":
                productTypeWord = WordingModels.wordingCurrent.image_preview_makeTypePhoto;
                productUnitWord = WordingModels.wordingCurrent.image_preview_makeUnitPhoto;
                break;
            case "GROUP_PHOTOSTICKER":
                productTypeWord = WordingModels.wordingCurrent.image_preview_makeTypeOther;
                productUnitWord = WordingModels.wordingCurrent.image_preview_makeUnitSticker;
                break;
            case "GROUP_MAGNET":
            default:
                productTypeWord = WordingModels.wordingCurrent.image_preview_makeTypeOther;
                productUnitWord = WordingModels.wordingCurrent.image_preview_makeUnitMagnet;
                break;
        }
        footerLeftText.setText(productTypeWord + " " + countNum + " " + productUnitWord);

        footerLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationModel.ButtonClick());
                // The picker is shrunk to zero size below, so this forwarded click is the only way
                // to open it.
                mCountPicker.mPicker.performClick();
            }
        });

        final String finalProductTypeWord = productTypeWord;
        final String finalProductUnitWord = productUnitWord;
        mCountPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int position) {
                // Selections are ignored while drawing is set, for example after the replace
                // action has started leaving the page.
                if (!drawing) {
                    countNum = Integer.parseInt(countPickerItem.get(position));
                    boolean isValid = true, checkTotalStock = false;
                    // The new count is applied before the stock check so that the totals include
                    // it. The old count is restored if the check fails.
                    int countChecked = frameItem.count;
                    frameItem.count = countNum;
                    // Only magnets are limited by stock.
                    if (productGroup.equals("GROUP_MAGNET"))
                        checkTotalStock = true;
                    if (checkTotalStock)
                        isValid = checkStock();
                    if (isValid) {
                        // Keychain frames come in pairs: an even index pairs with the next frame
                        // and an odd index with the previous one. Both sides therefore keep the
                        // same count. This needs both members of the pair present in frameList.
                        if (productGroup.equals("GROUP_KEYCHAIN")) { // sync 2 sides
                            if (curCanvas % 2 == 0)
                                frameList.get(curCanvas + 1).count = frameItem.count;
                            else
                                frameList.get(curCanvas - 1).count = frameItem.count;
                        }
                        footerLeftText.setText(finalProductTypeWord + " " + countNum + " " + finalProductUnitWord);
                        renderHeader();
                    } else {
                        frameItem.count = countChecked;
                    }
                }
            }
        });

        footerLeft.addView(mCountPicker);
        mCountPicker.setPickerSize(0, 0);
    }

    /**
     * Sums frame counts per borderId across all frames and compares each sum with
     * AppInfo.magnetStock. borderId must be 0 to 3. At the first border over its stock, an alert
     * is shown and false is returned. Example: with a stock of 10 for border 1 and two border-1
     * frames of 6 and 5, the total is 11, so the result is false.
     */
    boolean checkStock() {
        boolean result = false;
        int[] countBorder = { 0, 0, 0, 0 };
        for (int i = 0; i < frameList.size(); i++) {
            FrameModels.FrameModel frame = frameList.get(i);
            int borderId = frame.borderId;
            int countFrame = frame.count;
            countBorder[borderId] += countFrame;
        }
        for (int i = 0; i < 4; i++) {
            if (countBorder[i] > AppInfo.magnetStock[i]) {
                Util.updateLog("Magnet #" + i + " number exceed available value");
                new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_magnet_stock_overflow).show();
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * Same totals as checkStock, except that the frame at curFrameOrder is counted under
     * newBorderId instead of its own borderId. This lets a border change be checked before it is
     * applied. newBorderId must be 0 to 3.
     */
    boolean checkStockSingle(int newBorderId) { // check magnet stock as if the current frame used newBorderId
        boolean result = false;
        int[] countBorder = { 0, 0, 0, 0 };
        for (int i = 0; i < frameList.size(); i++) {
            FrameModels.FrameModel frame = frameList.get(i);
            int borderId = frame.borderId;
            int countFrame = frame.count;
            if (i == curFrameOrder)
                countBorder[newBorderId] += countFrame;
            else
                countBorder[borderId] += countFrame;
        }
        for (int i = 0; i < 4; i++) {
            if (countBorder[i] > AppInfo.magnetStock[i]) {
                Util.updateLog("Magnet #" + i + " number exceed available value");
                new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_magnet_stock_overflow).show();
                return result;
            }
        }
        result = true;
        return result;
    }
}
