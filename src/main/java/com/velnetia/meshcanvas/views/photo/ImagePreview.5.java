package com.velnetia.meshcanvas.views.photo;

import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.Locale;

/**
 * A photo page with three panels that slide up from just below the page: the filter bar, the
 * thumbnail gallery and the text input. Each panel keeps a visible flag that must match its
 * margin.
 */
public class ImagePreview extends nuPhotoPage {

    FrameModels.FrameModel frameItem;

    // GALLERY
    LinearLayout mGalleryBar;
    Animation showGalleryBar;
    Animation hideGalleryBar;
    /**
     * True only while the gallery bar is laid out above the page bottom.
     */
    boolean thumbGalleryVisible;

    // FILTER
    int imgId;
    int filterCat;
    FrameLayout filterWrapper;
    TextView filterText;
    TextView mFilterIcon;
    LinearLayout mFilterBar;
    Animation showFilterBar;
    Animation hideFilterBar;
    boolean filterBarVisible;
    AnimationSet showFilterIcon;
    AnimationSet hideFilterIcon;
    SeekBar filterStrengthBar;
    int filterBarHeight;
    int buttonBarHeight;

    // TEXT
    FrameLayout mTextWrapper;
    boolean textInputVisible;
    Animation showTextInput;
    Animation hideTextInput;
    /**
     * Compared with "GROUP_CANVAS" when the text wrapper is tapped, so it must not be null.
     */
    String productGroup;
    Animation fixFlicker;

    /**
     * Static, so every ImagePreview shares this one view. It must be set before any init method
     * runs, because each one looks up its children in it.
     */
    static View mView;

    void initFilterBar()
    {
        mFilterBar = (LinearLayout) mView.findViewById(R.id.image_preview_filter_bar_wrapper);
        // The bar's height covers the filter controls, the footer and the close icon.
        // filterBarHeight must already be set before this method runs. It starts with its top at
        // pageHeight, just below the visible page.
        final int wrapperHeight = filterBarHeight + DimensionInfo.layout.footerHeight + DimensionInfo.font.smallIcon;
        FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mFilterBar.getLayoutParams();
        wrapperLayoutParams.height = wrapperHeight;
        wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
        mFilterBar.setLayoutParams(wrapperLayoutParams);

        PicassoView button = (PicassoView) mView.findViewById(R.id.image_preview_filter_close);
        button.setSize(DimensionInfo.font.smallIcon, DimensionInfo.font.smallIcon);

        showFilterBar = new TranslateAnimation(0, 0, 0, -wrapperHeight);
        showFilterBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showFilterBar.setInterpolator(new AccelerateInterpolator(1));
        showFilterBar.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFilterBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mFilterBar.getLayoutParams();
                wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight - wrapperHeight, 0, 0);
                mFilterBar.setLayoutParams(wrapperLayoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideFilterBar = new TranslateAnimation(0, 0, 0, wrapperHeight);
        hideFilterBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideFilterBar.setInterpolator(new AccelerateInterpolator(1));
        hideFilterBar.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {
                // The reset to the off-page margin runs on a timer started with the slide, not in
                // onAnimationEnd. The delay equals this animation's duration, so changing one
                // means changing the other.
                Util.setTimeout(new Util.timeoutCallback()
                {
                    @Override
                    public void runCallback()
                    {
                        mFilterBar.startAnimation(fixFlicker);
                        FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mFilterBar.getLayoutParams();
                        wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                        mFilterBar.setLayoutParams(wrapperLayoutParams);
                    }
                }, getContext().getResources().getInteger(R.integer.animationShort));
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Matches the starting off-page margin set above.
        filterBarVisible = false;

        LinearLayout seekbarWrapper = (LinearLayout) mView.findViewById(R.id.image_preview_filter_seekbar_wrapper);
        FrameLayout.LayoutParams seekbarLayoutParams = (FrameLayout.LayoutParams) seekbarWrapper.getLayoutParams();
        // The seek bar takes the left 60% of the page width. The label and icon below are placed
        // at a left margin of the same 0.6 * pageWidth, so they sit right after it.
        seekbarLayoutParams.width = Math.round(DimensionInfo.layout.pageWidth * 0.6f);
        seekbarLayoutParams.height = Math.round(DimensionInfo.layout.pageHeight * 0.10f);
        seekbarLayoutParams.setMargins(0, 0, 0, 0);
        seekbarWrapper.setLayoutParams(seekbarLayoutParams);

        filterText = (TextView) mView.findViewById(R.id.image_preview_filter_text);
        filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.rearrangeFont);
        FrameLayout.LayoutParams filterTextLayoutParams = (FrameLayout.LayoutParams) filterText.getLayoutParams();
        filterTextLayoutParams.width = Math.round(DimensionInfo.layout.pageWidth * 0.10f);
        filterTextLayoutParams.height = Math.round(DimensionInfo.layout.pageHeight * 0.10f);
        // Placed at the same spot as mFilterIcon. Both are 10% wide and 10% tall.
        filterTextLayoutParams.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.6f), 0, 0, 0);
        filterText.setLayoutParams(filterTextLayoutParams);

        mFilterIcon = (TextView) mView.findViewById(R.id.image_preview_filter_icon);
        // Marked as an icon container before its size is set.
        FontManager.markAsIconContainer(mFilterIcon);
        mFilterIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        FrameLayout.LayoutParams filterIconLayoutParams = (FrameLayout.LayoutParams) mFilterIcon.getLayoutParams();
        filterIconLayoutParams.width = Math.round(DimensionInfo.layout.pageWidth * 0.10f);
        filterIconLayoutParams.height = Math.round(DimensionInfo.layout.pageHeight * 0.10f);
        filterIconLayoutParams.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.6f), 0, 0, 0);
        mFilterIcon.setLayoutParams(filterIconLayoutParams);
        mFilterIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.clearAnimation();
                v.startAnimation(AnimationModel.ButtonPressed2());

                // Tapping the icon hides the strength controls, passing true.
                hideFilterStrength(true);
            }
        });

        // 7.5% of the page width. For example, a 1080 px page gives a shift of 81 px.
        final int distance = Math.round(DimensionInfo.layout.pageWidth * 0.075f);
        TranslateAnimation showTranslate;
        AlphaAnimation showAlpha;

        // With false, each child keeps its own interpolator. The fade uses the default, and only
        // the slide accelerates.
        showFilterIcon = new AnimationSet(false);
        showAlpha = new AlphaAnimation(0.0f, 1.0f);
        showAlpha.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showTranslate = new TranslateAnimation(0, distance, 0, 0);
        showTranslate.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showTranslate.setInterpolator(new AccelerateInterpolator(1));
        showFilterIcon.addAnimation(showAlpha);
        showFilterIcon.addAnimation(showTranslate);
        showFilterIcon.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFilterIcon.startAnimation(fixFlicker);
                FrameLayout.LayoutParams filterIconLayoutParams = (FrameLayout.LayoutParams) mFilterIcon.getLayoutParams();
                // The final margin matches the slide's end point: the starting left margin of 0.6
                // * pageWidth plus distance.
                filterIconLayoutParams.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.6f) + distance, 0, 0, 0);
                mFilterIcon.setLayoutParams(filterIconLayoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        TranslateAnimation hideTranslate;
        AlphaAnimation hideAlpha;
        hideFilterIcon = new AnimationSet(false);
        hideAlpha = new AlphaAnimation(1.0f, 0.0f);
        hideAlpha.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideTranslate = new TranslateAnimation(0, -distance, 0, 0);
        hideTranslate.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideTranslate.setInterpolator(new AccelerateInterpolator(1));
        hideFilterIcon.addAnimation(hideAlpha);
        hideFilterIcon.addAnimation(hideTranslate);
        hideFilterIcon.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        filterStrengthBar = (SeekBar) mView.findViewById(R.id.image_preview_filter_strength);
        filterStrengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int progressInt = 0;
                FrameModels.FrameModel.FilterParams filter = frameItem.filterImg.get(imgId);
                switch(filterCat)
                {
                    case 0: // strength
                        filter.strength = progress;
                        // Integer division truncates before Math.round sees the value. For
                        // example, progress 200 gives 20000 / 256 = 78.
                        progressInt = Math.round(progress * 100 / 256);
                        break;
                    case 1: // general
                        // basicType must not be null, because a switch on a String throws
                        // NullPointerException for null. An unmatched type changes no field, but
                        // the label still shows the shifted value.
                        switch(filter.basicType)
                        {
                            case "Brightness":
                                filter.brightness = progress;
                                break;
                            case "Contrast":
                                filter.contrast = progress;
                                break;
                            case "Saturation":
                                filter.saturation = progress;
                                break;
                            case "Color":
                                filter.temperature = progress;
                                break;
                        }
                        // Centred on 128 and truncated toward zero. For example, 0 gives -100, 128
                        // gives 0 and 255 gives 99. Any other filterCat leaves progressInt at 0,
                        // but updateFilter still runs.
                        progressInt = Math.round(((progress - 128) * 100) / 128);
                        break;
                }
                filterText.setText(String.format(Locale.US, "%d", progressInt));
                updateFilter();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                filterText.clearAnimation();
                filterText.startAnimation(AnimationModel.TextShow());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                filterText.clearAnimation();
                filterText.startAnimation(AnimationModel.TextHide());
                // Each progress change calls updateFilter. updateFilterForce runs once, when the
                // drag ends.
                updateFilterForce();
            }
        });

        filterWrapper = (FrameLayout) mView.findViewById(R.id.image_preview_filter_wrapper);
        FrameLayout.LayoutParams filterWrapperLayoutParams = (FrameLayout.LayoutParams) filterWrapper.getLayoutParams();
        // The left margin is 20% of the page width. The top margin sits above the footer, the
        // filter bar, half the button bar and a twentieth of the page. For example, with
        // pageHeight 1000, footer 100, filterBarHeight 150 and buttonBarHeight 80, it is 1000 -
        // 100 - 150 - 40 - 50 = 660.
        filterWrapperLayoutParams.setMargins(
            Math.round(DimensionInfo.layout.pageWidth * 0.2f),
            DimensionInfo.layout.pageHeight - DimensionInfo.layout.footerHeight - filterBarHeight - buttonBarHeight / 2 - DimensionInfo.layout.pageHeight / 20, 0, 0
        );
        filterWrapper.setLayoutParams(filterWrapperLayoutParams);
        // INVISIBLE keeps the wrapper's layout space while it is hidden.
        filterWrapper.setVisibility(View.INVISIBLE);
    }

    void initThumbGallery()
    {
        mGalleryBar = (LinearLayout) mView.findViewById(R.id.image_preview_gallery_bar_wrapper);
        // Same height rule as the filter bar, so both panels slide the same distance.
        final int wrapperHeight = filterBarHeight + DimensionInfo.layout.footerHeight + DimensionInfo.font.smallIcon;
        FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mGalleryBar.getLayoutParams();
        wrapperLayoutParams.height = wrapperHeight;
        wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
        mGalleryBar.setLayoutParams(wrapperLayoutParams);

        PicassoView button = (PicassoView) mView.findViewById(R.id.image_preview_gallery_close);
        button.setSize(DimensionInfo.font.smallIcon, DimensionInfo.font.smallIcon);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.clearAnimation();
                v.startAnimation(AnimationModel.ButtonPressed2());

                toggleThumbGallery();
            }
        });

        showGalleryBar = new TranslateAnimation(0, 0, 0, -wrapperHeight);
        showGalleryBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showGalleryBar.setInterpolator(new AccelerateInterpolator(1));
        showGalleryBar.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mGalleryBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mGalleryBar.getLayoutParams();
                wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight - wrapperHeight, 0, 0);
                mGalleryBar.setLayoutParams(wrapperLayoutParams); }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideGalleryBar = new TranslateAnimation(0, 0, 0, wrapperHeight);
        hideGalleryBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideGalleryBar.setInterpolator(new AccelerateInterpolator(1));
        hideGalleryBar.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Unlike the filter bar, the gallery is moved back below the page in onAnimationEnd.
            @Override
            public void onAnimationEnd(Animation animation) {
                mGalleryBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mGalleryBar.getLayoutParams();
                wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                mGalleryBar.setLayoutParams(wrapperLayoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        TextView galleryFooter = (TextView) mView.findViewById(R.id.image_preview_gallery_footer);
        galleryFooter.setHeight(DimensionInfo.layout.footerHeight);
        galleryFooter.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        galleryFooter.setText(WordingModels.wordingCurrent.canvas_preview_addMorePhotosSL);
        galleryFooter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.clearAnimation();
                v.startAnimation(AnimationModel.filterClick());
                // The footer leaves this page to add more photos.
                goPrev(true);
            }
        });

        // Matches the starting off-page margin set above.
        thumbGalleryVisible = false;
    }

    void initTextInput()
    {
        mTextWrapper = (FrameLayout) mView.findViewById(R.id.image_preview_text_wrapper);
        FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mTextWrapper.getLayoutParams();
        wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
        mTextWrapper.setLayoutParams(wrapperLayoutParams);
        mTextWrapper.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // productGroup must be non-null here. For "GROUP_CANVAS", tapping the wrapper
                // never closes the text input.
                if(!productGroup.equals("GROUP_CANVAS"))
                    closeTextInput();
            }
        });

        // Slides a full page height, from a top margin of pageHeight to 0, so the text panel
        // covers the whole page.
        showTextInput = new TranslateAnimation(0, 0, 0, -DimensionInfo.layout.pageHeight);
        showTextInput.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showTextInput.setInterpolator(new AccelerateInterpolator(1));
        showTextInput.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextWrapper.startAnimation(fixFlicker);
                FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mTextWrapper.getLayoutParams();
                wrapperLayoutParams.setMargins(0, 0, 0, 0);
                mTextWrapper.setLayoutParams(wrapperLayoutParams);
                // The text settings are toggled off and focus moves to the first input only after
                // the panel is laid out at margin 0.
                toggleTextSetting(false);
                // findViewWithTag compares with equals, so the boxed Integer 0 only matches a view
                // whose tag is the Integer 0, not the string "0". That view must exist and be an
                // EditText, or the cast or requestFocus throws.
                EditText textInput = (EditText) mView.findViewWithTag(0);
                textInput.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        hideTextInput = new TranslateAnimation(0, 0, 0, DimensionInfo.layout.pageHeight);
        hideTextInput.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideTextInput.setInterpolator(new AccelerateInterpolator(1));
        hideTextInput.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextWrapper.startAnimation(fixFlicker);
                FrameLayout.LayoutParams wrapperLayoutParams = (FrameLayout.LayoutParams) mTextWrapper.getLayoutParams();
                wrapperLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                mTextWrapper.setLayoutParams(wrapperLayoutParams);
                // The keyboard is dismissed only after the panel is laid out off the page again.
                Util.dismissKeyboard();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Matches the starting off-page margin set above.
        textInputVisible = false;
    }
}
