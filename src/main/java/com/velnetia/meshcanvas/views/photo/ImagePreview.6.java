package com.velnetia.meshcanvas.views.photo;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.velnetia.meshcanvas.FontManager;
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
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.ArrayList;
import java.util.Collections;

public class ImagePreview extends nuPhotoPage {
    CanvasView mCanvas;
    static View mView;
    String productName;
    int canvasTopMargin, countElementSize;

    Animation showTextSetting,hideTextSetting,fixFlicker;
    FrameModels.FrameModel frameItem;
    Picker mColorPicker,mSizePicker,mFontPicker,mAlignPicker;
    ArrayList<String> mColorPickerItem,mSizePickerItem,mFontPickerItem,mAlignPickerItem;
    LinearLayout mTextSetting;
    int borderBarWidth, borderBarSubWidth, txtId;
    boolean textSettingVisible;
    CanvasParam canvasParam;

    void initTextSetting(){
        mTextSetting = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_wrapper);
        FrameLayout.LayoutParams tssP = (FrameLayout.LayoutParams) mTextSetting.getLayoutParams();
        // The panel starts with its top edge at the page height, just below the visible page. The
        // show and hide animations slide it between there and four rows higher.
        tssP.setMargins(0,DimensionInfo.layout.pageHeight,0,0);

        LinearLayout mtsBtn = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_button);
        LinearLayout.LayoutParams mtsBtP = (LinearLayout.LayoutParams) mtsBtn.getLayoutParams();
        // A 5% left margin plus 90% width centres the bar. On a 1000px page that is 50px margin
        // and 900px width.
        mtsBtP.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.05f),0,0,0);
        mtsBtP.width = Math.round(DimensionInfo.layout.pageWidth * 0.9f);
        mtsBtP.height = DimensionInfo.font.arrowFont;

        LinearLayout mtsCt = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_content);
        LinearLayout.LayoutParams mtsCtP = (LinearLayout.LayoutParams)mtsCt.getLayoutParams();
        // The content is four rows tall so that its height equals the 4*countElementSize distance
        // the show and hide animations travel.
        mtsCtP.height = countElementSize * 4;

        TextView btnUp = (TextView) mView.findViewById(R.id.scrollUp);
        FontManager.markAsIconContainer(btnUp);
        btnUp.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.arrowFont);
        btnUp.setPadding(DimensionInfo.font.titlePadding,0,0,0);
        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                // Scrolling between text inputs only happens when the frame has more than one text
                // position. With one or none, the button does nothing.
                if (frameItem.layout.textPos.size()>1) scrollTextInput(-1);
            }
        });

        TextView btnDown = (TextView) mView.findViewById(R.id.scrollDown);
        FontManager.markAsIconContainer(btnDown);
        btnDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.arrowFont);
        btnDown.setPadding(DimensionInfo.font.titlePadding,0,0,0);
        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                if (frameItem.layout.textPos.size()>1) scrollTextInput(1);
            }
        });

        PicassoView btnPop = (PicassoView) mView.findViewById(R.id.gear);
        btnPop.setSize(DimensionInfo.font.arrowFont,DimensionInfo.font.arrowFont);
        btnPop.setPadding(0,0,0,0);
        btnPop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                renderTextSetting();
                // The settings are re-rendered on every tap. The panel is only toggled when it is
                // hidden, so a second tap does not slide it a second time.
                if (!textSettingVisible) toggleTextSetting(true);
            }
        });

        TextView btnHide = (TextView) mView.findViewById(R.id.close);
        FontManager.markAsIconContainer(btnHide);
        btnHide.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.arrowFont);
        btnHide.setPadding(0,0,DimensionInfo.font.titlePadding,0);
        btnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                closeTextInput();
            }
        });

        TextView mtsTitle = (TextView) mView.findViewById(R.id.image_preview_text_setting_title);
        mtsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);

        LinearLayout mtsColor = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_color);
        mColorPickerItem = new ArrayList<>();
        Collections.addAll(mColorPickerItem, AppInfo.fontColor);
        mColorPicker = new Picker(getContext(), mColorPickerItem,
                WordingModels.wordingCurrent.image_preview_textSettingColor,"color",
                Math.round(DimensionInfo.layout.pageWidth*0.25f),Math.round(countElementSize*0.4f));
        mtsColor.addView(mColorPicker);
        mColorPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int newItem) {
                // The picker index selects from AppInfo.fontColor, the same array the items were
                // built from. txtId picks which text entry is edited.
                frameItem.contentTxt.get(txtId).color = AppInfo.fontColor[newItem];
                updateText();
            }
        });

        LinearLayout mtsSize = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_size);
        mSizePickerItem = new ArrayList<>();
        // The size list starts with a single "0" entry. The chosen index is read from the current
        // text position's size array, so the list must not be longer than that array.
        mSizePickerItem.add(Integer.toString(0));
        mSizePicker = new Picker(getContext(), mSizePickerItem,
                WordingModels.wordingCurrent.image_preview_textSettingSize,"text",
                Math.round(DimensionInfo.layout.pageWidth*0.25f),Math.round(countElementSize*0.4f));
        mtsSize.addView(mSizePicker);
        mSizePicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int newItem) {
                // The stored size is taken from the layout's allowed sizes for this text position,
                // not from the label shown.
                frameItem.contentTxt.get(txtId).size = frameItem.layout.textPos.get(txtId).size[newItem];
                updateText();
            }
        });

        LinearLayout mtsFont = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_font);
        mFontPickerItem = new ArrayList<>();
        Collections.addAll(mFontPickerItem, AppInfo.fontName);
        mFontPicker = new Picker(getContext(), mFontPickerItem,
                WordingModels.wordingCurrent.image_preview_textSettingFont,"font",
                Math.round(DimensionInfo.layout.pageWidth*0.25f),Math.round(countElementSize*0.4f));
        mtsFont.addView(mFontPicker);
        mFontPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int newItem) {
                // The picker shows AppInfo.fontName but stores AppInfo.fontFile at the same index,
                // so the two arrays must stay in the same order.
                frameItem.contentTxt.get(txtId).font = AppInfo.fontFile[newItem];
                updateText();
            }
        });

        LinearLayout mtsAlign = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_align);
        mAlignPickerItem = new ArrayList<>();
        Collections.addAll(mAlignPickerItem, AppInfo.alignName);
        mAlignPicker = new Picker(getContext(), mAlignPickerItem,
                WordingModels.wordingCurrent.image_preview_textSettingAlign,"text",
                Math.round(DimensionInfo.layout.pageWidth*0.25f),Math.round(countElementSize*0.4f));
        mtsAlign.addView(mAlignPicker);
        mAlignPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int newItem) {
                // Alignment is stored as the index of the chosen alignName, written as a string.
                frameItem.contentTxt.get(txtId).align = Integer.toString(newItem);
                updateText();
            }
        });

        LinearLayout mtsApplyAll = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_buttonC);
        Button mtsAplAllBtn = new Button(getContext(),
                WordingModels.wordingCurrent.image_preview_textSettingApplyAll);
        mtsApplyAll.addView(mtsAplAllBtn);
        mtsAplAllBtn.setButtonTextStyle(DimensionInfo.font.pickerFont,R.color.colorMain);
        // The horizontal padding is 1.5 times the picker font and the vertical padding is 0.5
        // times. A 40px font gives 60px and 20px.
        mtsAplAllBtn.setButtonPadding(DimensionInfo.font.pickerFont*3/2,DimensionInfo.font.pickerFont/2,DimensionInfo.font.pickerFont*3/2,DimensionInfo.font.pickerFont/2);
        mtsAplAllBtn.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                // Applying to all text entries only happens after the user confirms in the dialog.
                // Cancel does nothing.
                new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_textSettingApplyAllMsg)
                        .setLeftButton(WordingModels.wordingCurrent.alert_cancel)
                        .setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                textSettingApplyAll();
                            }
                        }).show();
            }
        });

        // This starts false to match the panel's starting position below the page.
        textSettingVisible = false;

        // slide the text setting panel up into view
        showTextSetting = new TranslateAnimation(0f, 0f, 0f, -4*countElementSize);
        showTextSetting.setDuration(150);
        showTextSetting.setInterpolator(new AccelerateInterpolator(1.0f));
        showTextSetting.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // A TranslateAnimation only moves the drawing, not the layout. After the slide
                // ends, the real top margin is set to where the panel was drawn. For example,
                // pageHeight 1920 and countElementSize 120 give a margin of 1440. fixFlicker is
                // started before the margin changes.
                mTextSetting.startAnimation(fixFlicker);
                FrameLayout.LayoutParams tssP = (FrameLayout.LayoutParams) mTextSetting.getLayoutParams();
                tssP.setMargins(0,DimensionInfo.layout.pageHeight - 4*countElementSize,0,0);
                mTextSetting.setLayoutParams(tssP);
                // The keyboard is dismissed only once the panel has finished sliding up.
                Util.dismissKeyboard();
            }
        });
        // slide the text setting panel back below the page
        hideTextSetting = new TranslateAnimation(0f, 0f, 0f, 4*countElementSize);
        hideTextSetting.setDuration(150);
        hideTextSetting.setInterpolator(new AccelerateInterpolator(1.0f));
        hideTextSetting.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // This resets the margin to pageHeight, so the panel stays below the page after
                // the drawn offset ends.
                mTextSetting.startAnimation(fixFlicker);
                FrameLayout.LayoutParams tssP = (FrameLayout.LayoutParams) mTextSetting.getLayoutParams();
                tssP.setMargins(0,DimensionInfo.layout.pageHeight,0,0);
                mTextSetting.setLayoutParams(tssP);
            }
        });
    }

    //  initialize canvas
    void initCanvas(){
        PicassoView questionCircle = (PicassoView) mView.findViewById(R.id.image_preview_item_link);
        questionCircle.setSize(DimensionInfo.font.unitFont + DimensionInfo.font.naviFont,
                DimensionInfo.font.unitFont + DimensionInfo.font.naviFont);
        questionCircle.setSource("/android_asset/product/question_circle_white.png");
        questionCircle.setPadding(0,0,0,0);
        questionCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is saved before the canvas is freed and before the stored image path
                // for this product is removed, so nothing is read from them after release.
                saveList();
                stopKeyboardListener();
                mCanvas.freeCanvas();
                Main.localStorageW.remove(productName + "ImagePath").apply();
                Util.NewLog("ImagePreview", "View Intro");
                Main.navigate("ProductIntroduction", 1);
            }
        });
        // The link only shows when the current product has an introduction and the app is in
        // single-product mode.
        if (ProductInfo.curProduct.productIntroduction.isEmpty() || !AppInfo.singleProduct)
            questionCircle.setVisibility(View.GONE);
        else questionCircle.setVisibility(View.VISIBLE);

        LinearLayout canvasArea = (LinearLayout) mView.findViewById(R.id.image_preview_canvas);
        FrameLayout.LayoutParams cA = (FrameLayout.LayoutParams) canvasArea.getLayoutParams();
        cA.width = canvasParam.maxWidthPreview;
        cA.height = canvasParam.maxHeightPreview;
        // The left margin centres the canvas. A 1080px page with a 900px preview gives 90px. The
        // top sits below both border bars plus the extra top margin.
        cA.setMargins((DimensionInfo.layout.pageWidth - canvasParam.maxWidthPreview)/2,
                borderBarWidth + borderBarSubWidth + canvasTopMargin, 0, 0);

        CanvasView canvas = new CanvasView(getContext());
        // A reference to the canvas is kept so it can be freed before navigating away.
        mCanvas = canvas;
        canvasArea.addView(canvas);
    }
}
