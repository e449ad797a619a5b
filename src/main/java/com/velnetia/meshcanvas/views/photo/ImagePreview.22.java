package com.velnetia.meshcanvas.views.photo;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.components.Picker;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Preview page with frame navigation, a page count picker, and text input and style panels that
 * slide in and out.
 */
public class ImagePreview extends nuPhotoPage {
    /**
     * This is static, so one view is shared by all instances.
     */
    static View mView;

    CanvasParam canvasParam;
    FrameModels frameList;
    ImageModels imageList;

    int pageNumMax;
    String productName;
    String productGroup;

    int curFrameOrder;
    FrameModels.FrameModel frameItem;

    FrameLayout mTextWrapper;
    Animation showTextInput, hideTextInput;
    Animation fixFlicker;
    boolean isKeyboardShow;
    int mKeyboardHeight;
    int txtId;
    boolean textInputVisible;

    LinearLayout mTextSetting;
    Animation hideTextSetting, showTextSetting;

    Picker mPageNumPicker, mSizePicker, mColorPicker, mFontPicker, mAlignPicker;
    ArrayList<String> mPageNumPickerItem, mSizePickerItem, mColorPickerItem, mAlignPickerItem;
    boolean textSettingVisible;

    int borderBarWidth, borderBarSubWidth;
    int canvasTopMargin;
    int countElementSize;

    int textInputUnitHeight, textInputHeight;
    int borderIconSize;

    FrameLayout filterWrapper;

    FontInfo applyFont;

    boolean filterBarVisible;

    void initNaviBar() {
        int baseSize = canvasParam.maxHeightPreview;
        int naviBarHeight = Math.round(DimensionInfo.layout.pageWidth * 0.15f);

        FrameLayout naviWrapper = (FrameLayout) mView.findViewById(R.id.image_preview_navibar_wrapper);
        FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) naviWrapper.getLayoutParams();
        lparam.width = DimensionInfo.layout.pageWidth;
        lparam.height = naviBarHeight;
        int topMarginOffset = 0;

        // This centres the nav bar on the preview canvas. For example, with border 10, sub 4,
        // baseSize 600, pageWidth 1000 (bar height 150) and top margin 20, the margin is
        // 10+4+300-75+20 = 259.
        topMarginOffset += borderBarWidth;
        topMarginOffset += borderBarSubWidth;
        topMarginOffset += (baseSize / 2);
        topMarginOffset -= (naviBarHeight / 2);
        topMarginOffset += canvasTopMargin;

        lparam.setMargins(0, topMarginOffset, 0, 0);

        TextView naviPre = (TextView) mView.findViewById(R.id.image_preview_naviPre);

        FontManager.markAsIconContainer(naviPre);
        int naviBtnSize = Math.round(DimensionInfo.layout.pageWidth * 0.068f);

        naviPre.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        // The button width is 6.8% of the page width plus the font size, which leaves room for the
        // icon glyph.
        naviPre.setWidth(naviBtnSize + DimensionInfo.font.footerFont);
        naviPre.setPadding(5, 0, 0, 0);
        naviPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is ignored while the filter bar is flagged and shown.
                if (!filterBarVisible || filterWrapper.getVisibility() != View.VISIBLE) {
                    v.startAnimation(AnimationModel.ButtonClick());
                    navigatePrev();
                }
            }
        });

        TextView naviNext = (TextView) mView.findViewById(R.id.image_preview_naviNext);

        FontManager.markAsIconContainer(naviNext);
        naviNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        naviNext.setWidth(naviBtnSize + DimensionInfo.font.footerFont);
        naviNext.setPadding(0, 0, 5, 0);
        naviNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!filterBarVisible || filterWrapper.getVisibility() != View.VISIBLE) {
                    v.startAnimation(AnimationModel.ButtonClick());
                    navigateNext();
                }
            }
        });
    }

    void initPageIndicator() {
        LinearLayout productPageIndicator = (LinearLayout) mView.findViewById(R.id.pageIndicatorWrapper);

        FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) productPageIndicator.getLayoutParams();
        lparam.height = borderIconSize;

        int iconPos;

        // book5 places the indicator at 5% of the page height, and other products at 10%.
        if (productName.equals("book5")) {
            iconPos = Math.round(DimensionInfo.layout.pageHeight * 0.05f);
        } else {
            iconPos = Math.round(DimensionInfo.layout.pageHeight * 0.10f);
        }

        lparam.setMargins(0, iconPos, 0, 0);

        PicassoView productPageIndicatorIcon = (PicassoView) mView.findViewById(R.id.pageIndicatorIcon);
        productPageIndicatorIcon.setSize(borderIconSize, borderIconSize);
        productPageIndicatorIcon.setSource("/android_asset/misc/book_right.png");
        productPageIndicatorIcon.setVisibility(View.INVISIBLE);
    }

    void initPageNumPicker() {
        LinearLayout wrapper = (LinearLayout) mView.findViewById(R.id.pageNumPickerWrapper);
        FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        lparam.height = Math.round(DimensionInfo.layout.pageHeight * 0.10f);
        mPageNumPickerItem = new ArrayList<String>();
        int minPage = ProductInfo.curProduct.limit.min;
        int defaultAddPage = ProductInfo.curProduct.price.addNum;
        int defaultValue = 0;
        int startId = 0;

        // Picker labels show i - 2 plus the unit. For example, with min 22, addNum 2 and max 26,
        // the labels are 20, 22 and 24. defaultValue stays 0 when pageNumMax is not on this step
        // grid.
        for (int i = minPage; i <= ProductInfo.curProduct.limit.max; i += defaultAddPage) {
            mPageNumPickerItem.add((i - 2) + WordingModels.wordingCurrent.image_preview_pageUnit);
            if (pageNumMax == i) defaultValue = startId;
            startId++;
        }

        mPageNumPicker = new Picker(getContext(), mPageNumPickerItem, WordingModels.wordingCurrent.image_preview_pageNumPickerTitle, "text", Math.round(DimensionInfo.layout.pageWidth * 0.25f), Math.round(countElementSize * 0.45f));
        wrapper.addView(mPageNumPicker);
        mPageNumPicker.setPickerPosition(defaultValue);
        mPageNumPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int item) {
                // This takes the text before the page unit and adds the 2 back, so it relies on
                // every label being built at line 163.
                String newNum = mPageNumPickerItem.get(item).substring(0, mPageNumPickerItem.get(item).indexOf(WordingModels.wordingCurrent.image_preview_pageUnit));
                // The page count changes only when the selection differs, so re-selecting the
                // current value does nothing.
                if (Integer.parseInt(newNum) + 2 != pageNumMax) {
                    changePageNum(Integer.parseInt(newNum) + 2);
                }
            }
        });
    }

    void renderTextInput() {
        LinearLayout wrapper = (LinearLayout) mView.findViewById(R.id.image_preview_text_input_content);
        LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) wrapper.getLayoutParams();
        lparam.width = Math.round(DimensionInfo.layout.pageWidth * 0.9f);
        // With more than one text field the panel is 1.25 units tall, so the next field is partly
        // visible.
        lparam.height = (frameItem.layout.textPos.size() > 1) ? Math.round(1.25f * textInputUnitHeight) : textInputUnitHeight;
        lparam.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.05f), Math.round(DimensionInfo.layout.pageHeight * 0.1f), 0, 0);
        wrapper.setPadding(DimensionInfo.font.titlePadding, DimensionInfo.font.titlePadding, DimensionInfo.font.titlePadding, DimensionInfo.font.titlePadding);
        LinearLayout list = (LinearLayout) mView.findViewById(R.id.image_preview_text_input);
        list.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int textSize = frameItem.layout.textPos.size();

        if (textSize > 0) {
            for (int i = 0; i < textSize; i++) {
                final int finalI = i;
                View renderObj = inflater.inflate(R.layout.image_preview_text_input_item, wrapper, false);
                list.addView(renderObj);

                TextView textTitle = (TextView) renderObj.findViewById(R.id.textinput_title);
                ((LinearLayout.LayoutParams) textTitle.getLayoutParams()).height = DimensionInfo.font.textTitlePadding * 5;
                textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.textTitleFont);
                textTitle.setTextColor(getResources().getColor(R.color.black));
                textTitle.setPadding(0, DimensionInfo.font.textTitlePadding, 0, DimensionInfo.font.textTitlePadding);

                // A single field uses the single title. In the multi-field case, only indices 0 to
                // 2 get a title from this switch.
                if (textSize == 1) {
                    textTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleSingle);
                } else {
                    switch (i) {
                        case 0:
                            textTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleMulti1);
                            break;

                        case 1:
                            textTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleMulti2);
                            break;

                        case 2:
                            textTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleMulti3);
                            break;
                    }
                }

                final EditText textInput = (EditText) renderObj.findViewById(R.id.textinput_content);
                // The Integer tag is what scrollTextInput looks up with findViewWithTag(txtId).
                textInput.setTag(i);
                // contentTxt must hold an entry for every text position, because this get is not
                // guarded the way afterTextChanged is.
                textInput.setText(frameItem.contentTxt.get(i).text);
                textInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
                textInput.setPadding(DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding);
                LinearLayout.LayoutParams lparam1 = (LinearLayout.LayoutParams) textInput.getLayoutParams();
                lparam1.width = Math.round(DimensionInfo.layout.pageWidth * 0.9f - 2 * DimensionInfo.font.titlePadding);
                lparam1.height = textInputHeight;
                textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            EditText activeBox = (EditText) v;
                            activeBox.setSelection(activeBox.getText().length());
                            // The focused field becomes txtId, which renderTextSetting,
                            // scrollTextInput and the spine check all read.
                            txtId = finalI;
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(v, 0);
                        }
                    }
                });

                textInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // This guards against a frame with fewer content entries than text
                        // positions.
                        if (frameItem.contentTxt.size() > finalI) {
                            frameItem.contentTxt.get(finalI).text = textInput.getText().toString();

                            // The spine flag is set only on the first frame of a book product, and
                            // only while the focused field (txtId, not finalI) is the spine field.
                            // That is index 1 for note1 and index 2 for the others, excluding
                            // book5. Once the flag is true it is never cleared here.
                            if (productGroup.equals("GROUP_BOOK") && curFrameOrder == 0) {
                                if (!Main.localStorage.getBoolean(productName + "SpineEdited", false)) {
                                    if (productName.equals("note1")) {
                                        if (txtId == 1) {
                                            Main.localStorageW.putBoolean(productName + "SpineEdited", true).apply();
                                        }
                                    } else if (!productName.equals("book5")) {
                                        if (txtId == 2) {
                                            Main.localStorageW.putBoolean(productName + "SpineEdited", true).apply();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    void renderTextSettingButton() {
        TextView scrollUp = (TextView) mView.findViewById(R.id.scrollUp);
        TextView scrollDown = (TextView) mView.findViewById(R.id.scrollDown);
        scrollUp.clearAnimation();
        scrollDown.clearAnimation();

        if (frameItem.layout.textPos.size() > 1) {
            scrollUp.setVisibility(View.VISIBLE);
            scrollDown.setVisibility(View.VISIBLE);
        } else {
            scrollUp.setVisibility(View.INVISIBLE);
            scrollDown.setVisibility(View.INVISIBLE);
        }
    }

    void renderTextSetting() {
        mSizePickerItem = new ArrayList<String>();
        // The size choices are rebuilt from the sizes allowed at the focused text position, so
        // they must be refreshed whenever txtId changes.
        for (int i = 0; i < frameItem.layout.textPos.get(txtId).size.length; i++) {
            mSizePickerItem.add(Integer.toString(frameItem.layout.textPos.get(txtId).size[i]));
        }

        mSizePicker.updatePicker(mSizePickerItem);

        FrameModels.FrameModel.ContentTxt frameTxt = frameItem.contentTxt.get(txtId);
        // indexOf gives -1 when the stored color, size or font is not in its list.
        mColorPicker.setPickerPosition(mColorPickerItem.indexOf(frameTxt.color));
        mSizePicker.setPickerPosition(mSizePickerItem.indexOf(Integer.toString(frameTxt.size)));
        mFontPicker.setPickerPosition(Arrays.asList(AppInfo.fontFile).indexOf(frameTxt.font));
        // frameTxt.align is a numeric string that indexes mAlignPickerItem, and that label is then
        // mapped to its position in AppInfo.alignName.
        mAlignPicker.setPickerPosition(Arrays.asList(AppInfo.alignName).indexOf(mAlignPickerItem.get(Integer.parseInt(frameTxt.align))));

        TextView settingTitle = (TextView) mView.findViewById(R.id.image_preview_text_setting_title);

        if (frameItem.layout.textPos.size() == 1) {
            settingTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleSingle + WordingModels.wordingCurrent.image_preview_textSettingTitle);
        } else {
            switch (txtId) {
                case 0:
                    settingTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleMulti1 + WordingModels.wordingCurrent.image_preview_textSettingTitle);
                    break;

                case 1:
                    settingTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleMulti2 + WordingModels.wordingCurrent.image_preview_textSettingTitle);
                    break;

                case 2:
                    settingTitle.setText(WordingModels.wordingCurrent.image_preview_textInputTitleMulti3 + WordingModels.wordingCurrent.image_preview_textSettingTitle);
                    break;
            }
        }
    }

    void closeTextInput() {
        // The text is saved before the panels close, so edits are kept.
        updateText();
        toggleTextSetting(false);
        toggleTextInput(false);
    }

    void toggleTextInput(boolean be) {
        textInputVisible = be;
        mTextWrapper.setClickable(be);

        if (be) {
            // The setting panel is created lazily the first time text input opens.
            if (mTextSetting == null) {
                initTextSetting();
            }

            // The inputs are rebuilt for the current frame before the show animation starts.
            renderTextInput();
            renderTextSettingButton();
            mTextWrapper.startAnimation(showTextInput);
        } else {
            mTextWrapper.startAnimation(hideTextInput);
        }
    }

    void toggleTextSetting(boolean be) {
        textSettingVisible = be;

        // Until the panel exists, only the visibility flag is recorded.
        if (mTextSetting != null) {
            if (be) {
                mTextSetting.startAnimation(showTextSetting);
            } else {
                mTextSetting.startAnimation(hideTextSetting);
            }
        }
    }

    Animation initTextSettingAnimation(final int offset, final String type) {
        // offset is in pixels and the slide lasts 50 ms.
        Animation out = new TranslateAnimation(0, 0, 0, offset);
        out.setDuration(50);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // A TranslateAnimation moves only the drawing. The margin is shifted by the same
            // offset here so the layout stays where the animation ended.
            @Override
            public void onAnimationEnd(Animation animation) {
                mTextSetting.startAnimation(fixFlicker);
                FrameLayout.LayoutParams lparam = (FrameLayout.LayoutParams) mTextSetting.getLayoutParams();
                lparam.setMargins(0, lparam.topMargin + offset, 0, 0);
                mTextSetting.setLayoutParams(lparam);

                // Only the SSKS and HSKH types dismiss the keyboard.
                if (type.equals("SSKS") || type.equals("HSKH")) Util.dismissKeyboard();
            }
        });

        return out;
    }

    void scrollTextInput(int direction) {
        ScrollView scroll = (ScrollView) mView.findViewById(R.id.image_preview_text_scroll);
        // This scrolls one input height even at the first or last field, where txtId does not
        // change.
        scroll.scrollTo(0, scroll.getScrollY() + direction * textInputUnitHeight);

        if ((txtId + direction) >= 0 && (txtId + direction) < frameItem.layout.textPos.size()) {
            txtId += direction;
        }

        EditText newActiveBox = (EditText) mView.findViewWithTag(txtId);
        // Requesting focus runs the focus listener, which sets txtId again, moves the cursor to
        // the end and shows the keyboard.
        newActiveBox.requestFocus();
    }

    void changePageNum(final int newNum) {
        boolean add = (pageNumMax < newNum);
        // Products 3 and 6 delete the third-to-last frame on each pass, and others the
        // second-to-last, so the trailing frames stay at the end. For example, with 24 frames and
        // removeItem 2, index 22 is removed and index 23 is kept. This repeats until the size
        // equals newNum.
        int removeItem = (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 6) ? 3 : 2;
        frameList.forEach(new FrameModels.modelCallback() {
            @Override
            public void callback(FrameModels.FrameModel item) {
                // Every frame has to be uploaded again and have its thumbnail redrawn after the
                // page count changes.
                item.uploaded = false;
                item.thumbNeedUpdate = true;
            }
        });

        // This is set before allocateImage, so allocation sees the new count.
        pageNumMax = newNum;

        if (add) {
            Util.updateLog("Add book page to " + newNum);
            allocateImage(frameList.lastId, frameList.size(), false, false, null, -1, removeItem);
        } else {
            Util.updateLog("Reduce book page to " + newNum);
            while (frameList.size() > newNum) {
                int frameId = frameList.size() - removeItem;
                FrameModels.FrameModel deleteItem = frameList.get(frameId);

                for (int i = 0; i < deleteItem.imgAreas.size(); i++) {
                    // -1 marks an empty image area, and only filled areas have an image to remove.
                    final int imageId = deleteItem.contentImg.get(i);
                    if (imageId != -1) {
                        imageList.remove(new ImageModels.modelCallback() {
                            @Override
                            public boolean callback(ImageModels.ImageModel item) {
                                return (item.id == imageId);
                            }
                        });
                    }
                }

                frameList.remove(frameId);
            }

            // The next id continues after the last remaining image.
            frameList.lastId = imageList.last().id + 1;
            // The view returns to the first frame because the current one may have been deleted.
            curFrameOrder = 0;
            frameItem = frameList.get(curFrameOrder);
            updateFrameInCanvas();
        }

        // This keeps the product's page count in step with the frame list.
        ProductInfo.curProduct.pageNum = frameList.size();
        switchFrame(true);
    }

    void textSettingApplyAll() {
        toggleTextInput(false);
        // The style is read before the loop because the loop reassigns frameItem. After the loop,
        // frameItem is the last frame.
        final int sizeAll = frameItem.contentTxt.get(txtId).size;
        final String font = frameItem.contentTxt.get(txtId).font;
        final String color = frameItem.contentTxt.get(txtId).color;
        final String align = frameItem.contentTxt.get(txtId).align;

        applyFont = new FontInfo();
        applyFont.size = sizeAll;
        applyFont.font = font;
        applyFont.color = color;
        applyFont.align = align;

        for (int i = 0; i < frameList.size(); i++) {
            frameItem = frameList.get(i);
            ArrayList<FrameModels.Layout.TextPos> textPos = frameItem.layout.textPos;
            ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt = frameItem.contentTxt;

            for (int j = 0; j < textPos.size(); j++) {
                // Text positions without a matching content entry are skipped.
                if (j <= contentTxt.size() - 1) {
                    // Pick the size allowed at this position that is closest to the chosen one
                    contentTxt.get(j).size = minBy(textPos.get(j).size, new listCallbackInt() {
                        @Override
                        public int callback(int item) {
                            // For example, with allowed sizes {12, 16, 20} and 17 chosen, the
                            // distances are 5, 1 and 3, so 16 is picked.
                            return Math.abs(item - sizeAll);
                        }
                    });
                    contentTxt.get(j).font = font;
                    contentTxt.get(j).color = color;
                    contentTxt.get(j).align = align;
                }
            }

            frameItem.contentTxt = contentTxt;
        }

        // Every frame is marked as not uploaded, unchecked and needing a new thumbnail, because
        // any of them may have changed.
        frameList.forEach(new FrameModels.modelCallback() {
            @Override
            public void callback(FrameModels.FrameModel item) {
                item.uploaded = false;
                item.checked = false;
                item.thumbNeedUpdate = true;
            }
        });

        saveList();
        switchFrame(true);
    }

    void onKeyboardShown(int newHeight) {
        isKeyboardShow = true;
        mKeyboardHeight = newHeight;

        // The text setting panel is hidden while the keyboard is up.
        if (textSettingVisible) toggleTextSetting(false);
    }

    void onKeyboardHidden() {
        isKeyboardShow = false;
        // The input wrapper is hidden only if text input has already been closed.
        if (!textInputVisible) mTextWrapper.startAnimation(hideTextInput);
    }

    /**
     * The text style captured from the focused field and applied to every frame.
     */
    class FontInfo {
        int size;
        String font;
        String color;
        String align;
    }

    /**
     * Scores an int so minBy can pick the item with the lowest score.
     */
    public interface listCallbackInt {
        public abstract int callback(int item);
    }
}
