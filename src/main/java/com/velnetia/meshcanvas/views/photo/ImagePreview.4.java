package com.velnetia.meshcanvas.views.photo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

public class ImagePreview extends nuPhotoPage {

    /**
     * Being static, this holds the view of whichever instance ran onCreateView last.
     */
    static View mView;

    String productGroup, productName;

    // Preview Image Canvas
    CanvasView mCanvas;

    // Preview Image Box onTouch Event
    BoxView mBox;

    // Frame
    FrameModels.FrameModel frameItem;

    // Header bar
    LinearLayout buttonBarWrapper;

    // Double tap gesture toggles the border bar
    GestureDetector gestureDetector;
    class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Toggling only makes sense with more than one border option, and never while the
            // filter bar is showing.
            if (curBorderInfo.size() > 1 && !filterBarVisible) {
                toggleBorderBar();
            }
            return true;
        }
    }

    // Open keyboard event listener
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    View decorView;

    // Border bar
    LinearLayout mBorderBar, mSubBorderBar;
    int borderBarWidth, borderBarSubWidth;
    boolean borderBarVisible, borderBarSubVisible;
    RecyclerView mRecyclerView, mRecyclerViewS;
    BorderBarAdapter mAdapter;
    SubBorderBarAdapter mAdapterS;
    Animation showBorderBar, hideBorderBar, showSubBorderBar, hideSubBorderBar, fixFlicker; // Animations for border bar

    // Canvas Preview
    RecyclerView mRecyclerViewC;
    FilterCatAdapter mAdapterC;
    boolean canvasPreviewVisible;

    // Filter bar
    RecyclerView mRecyclerViewF;
    FilterBarAdapter mAdapterF;

    // Thumb gallery
    RecyclerView mRecyclerViewG;
    GalleryAdapter mAdapterG;

    // Page thumb control
    RecyclerView mRecyclerViewP;
    PreviewAdapter mAdapterP;

    // Main parameters
    CanvasParam canvasParam;
    boolean goRearrangeFirst, drawing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            // With no canvasParam nothing is built; the user only sees an alert whose OK button
            // logs the case and navigates to ChooseAlbum.
            if (canvasParam != null) {

                // Init
                decorView = getActivity().getWindow().getDecorView();

                // When goRearrangeFirst is set, the keyboard listener, border bar, filter bar,
                // gallery, text input and canvas are skipped, so those fields stay null;
                // onDestroyView and the touch listener check for that.
                if (!goRearrangeFirst) {
                    // Keyboard listener
                    setKeyboardListener();

                    // Border bar
                    initBorderBar();

                    // Filter bar
                    if (productGroup.equals("GROUP_CANVAS")) {
                        initFilterBar();
                    }

                    // Thumb gallery
                    initThumbGallery();

                    // Init text input
                    initTextInput();

                    // Init canvas
                    initCanvas();
                }

                if (!AppInfo.forceNoCanvasPreview) {
                    canvasPreviewVisible = true;
                    initCanvasPreview();
                } else {
                    // The preview area is removed from layout and canvasPreviewVisible stays
                    // false.
                    mView.findViewById(R.id.image_preview_canvas_preview).setVisibility(View.GONE);
                }

                initStripeWrapper();

                // Header
                initHeader();

                // Header bar
                initNaviBar();

                // Footer bar
                initFooter();
                // INVISIBLE keeps the button bar's layout space, unlike GONE.
                buttonBarWrapper.setVisibility(View.INVISIBLE);

                // Frame
                initFrame();

                // Page thumb control
                initRecyclerView();

                if (productGroup.equals("GROUP_BOOK")) {
                    initPageIndicator();
                    // book5 gets the page indicator but no page number picker.
                    if (!productName.equals("book5")) initPageNumPicker();
                }

                // Gesture detector
                FrameLayout mFrameLayout = (FrameLayout) mView.findViewById(R.id.image_preview_content);
                gestureDetector = new GestureDetector(getContext(), new GestureListener());
                mFrameLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (mBox != null && !drawing) {
                            // With a single image area, raw touches go to the box; with several,
                            // only the double-tap detector sees them. frameItem must be set by
                            // initFrame before the first touch arrives.
                            if (frameItem.imgAreas.size() == 1) {
                                mBox.onTouchEvent(event);
                            } else {
                                gestureDetector.onTouchEvent(event);
                            }
                        }
                        // Touches are consumed even when ignored, so the detector always gets the
                        // down event a double tap starts with.
                        return true;
                    }
                });

                getReward(0);

                // The wrong-product alert needs a stored receiverCountry and one of three cases: a
                // non-empty, non-US country with product 501, 502, 531 or 532; US with product 50
                // while specialOfferCanvas is set; or US with product 53 while specialOfferCanvas4
                // is set.
                if (Main.localStorage.contains("receiverCountry") && (
                    (
                        !Main.localStorage.getString("receiverCountry", "US").equals("US")
                        && !Main.localStorage.getString("receiverCountry", "US").equals("")
                        && (ProductInfo.curProduct.productId == 501 || ProductInfo.curProduct.productId == 502 || ProductInfo.curProduct.productId == 531 || ProductInfo.curProduct.productId == 532)
                    )
                    ||
                    (
                        Main.localStorage.getString("receiverCountry", "US").equals("US")
                        && !Main.localStorage.getString("receiverCountry", "US").equals("")
                        && ProductInfo.curProduct.productId == 50 && AppInfo.specialOfferCanvas
                    )
                    ||
                    (
                        Main.localStorage.getString("receiverCountry", "US").equals("US")
                        && !Main.localStorage.getString("receiverCountry", "US").equals("")
                        && ProductInfo.curProduct.productId == 53 && AppInfo.specialOfferCanvas4
                    )
                    )) {
                    Main.mActivity.runOnUiThread(new Runnable() { public void run() {
                        Alert currentAlert = new Alert("alert");
                        currentAlert.setMsg(WordingModels.wordingCurrent.image_preview_wrong_product)
                                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() { public void onClick() {
                                    // renewAppCaps is set before leaving, so ChooseProduct runs
                                    // with that flag already raised.
                                    AppInfo.renewAppCaps = true;
                                    Main.navigate("ChooseProduct", -1);
                                }})
                                .show();
                    }});
                }
            } else {
                Main.mActivity.runOnUiThread(new Runnable() { public void run() {
                    Alert currentAlert = new Alert("alert");
                    currentAlert.setMsg(WordingModels.wordingCurrent.image_preview_empty_canvasParam)
                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() { public void onClick() {
                                Util.NewLog("ImagePreview", "Empty canvasParam");
                                Main.navigate("ChooseAlbum", -1);
                            }})
                            .show();
                }});
            }
        } catch (Exception e) {
            // Any exception during setup restarts the app; getActivity() is null once the fragment
            // is detached, so the restart is skipped then.
            FragmentActivity activity = getActivity();
            if (activity != null) Util.restartApp(activity);
        }

        return mView;

    }

    @Override
    public void onDestroyView() {
        // Adapters are detached before the views go, and each RecyclerView is checked because some
        // were never built.
        if (mRecyclerView != null) {mRecyclerView.setAdapter(null); mAdapter = null;}
        if (mRecyclerViewS != null) {mRecyclerViewS.setAdapter(null); mAdapterS = null;}
        if (mRecyclerViewF != null) {mRecyclerViewF.setAdapter(null); mAdapterF = null;}
        if (mRecyclerViewC != null) {mRecyclerViewC.setAdapter(null); mAdapterC = null;}
        if (mRecyclerViewG != null) {mRecyclerViewG.setAdapter(null); mAdapterG = null;}
        if (mRecyclerViewP != null) {mRecyclerViewP.setAdapter(null); mAdapterP = null;}
        if (mCanvas != null) mCanvas.freeCanvas();
        super.onDestroyView();
    }

    // Init ---------------------------------------------------------------------------------------------------------------

    void setKeyboardListener() {
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;

            @Override
            public void onGlobalLayout() {

                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                // On the first layout pass the height is zero, so only the baseline is recorded.
                if (lastVisibleDecorViewHeight != 0) {
                    // A height change under 150 px is ignored. Example: 1800 to 1000 is a drop of
                    // 800, which reports the keyboard as shown.
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
                        // Keyboard height is the page height minus the bottom of the visible
                        // frame, e.g. 1920 - 1100 = 820.
                        final int currentKeyboardHeight = DimensionInfo.layout.pageHeight - windowVisibleDisplayFrame.bottom;
                        onKeyboardShown(currentKeyboardHeight);
                    } else if (lastVisibleDecorViewHeight + 150 < visibleDecorViewHeight) {
                        onKeyboardHidden();
                    }
                }
                // The baseline is updated on every pass, so each shown or hidden report compares
                // against the previous layout only.
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    void stopKeyboardListener() {
        // Only the exact instance stored by setKeyboardListener can be removed, so this must not
        // run before that method.
        decorView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
    }

    void initBorderBar() {

        // Border bar
        mBorderBar = mView.findViewById(R.id.image_preview_border_bar_wrapper);
        // The bar spans the page width, is borderBarWidth tall, and sits directly below the
        // header.
        FrameLayout.LayoutParams mBorderBarLayoutParams = (FrameLayout.LayoutParams) mBorderBar.getLayoutParams();
        mBorderBarLayoutParams.width = DimensionInfo.layout.pageWidth;
        mBorderBarLayoutParams.height = borderBarWidth;
        mBorderBarLayoutParams.setMargins(0, DimensionInfo.layout.headerHeight, 0, 0);
        mBorderBar.setLayoutParams(mBorderBarLayoutParams);

        // Show border bar
        showBorderBar = new TranslateAnimation(0, borderBarWidth, 0, 0);
        showBorderBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showBorderBar.setInterpolator(new AccelerateInterpolator(1));
        showBorderBar.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                // The zero translate replaces the finished one first, so the new margin is not
                // drawn with the old offset still applied. fixFlicker is assigned below, but it is
                // only used once an animation ends.
                mBorderBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mBorderBarLayoutParams = (FrameLayout.LayoutParams) mBorderBar.getLayoutParams();
                mBorderBarLayoutParams.setMargins(0, DimensionInfo.layout.headerHeight, 0, 0);
                mBorderBar.setLayoutParams(mBorderBarLayoutParams);
            }
        });

        // Hide border bar
        hideBorderBar = new TranslateAnimation(0, -borderBarWidth, 0, 0);
        hideBorderBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideBorderBar.setInterpolator(new AccelerateInterpolator(1));
        hideBorderBar.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                mBorderBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mBorderBarLayoutParams = (FrameLayout.LayoutParams) mBorderBar.getLayoutParams();
                // Hiding ends with the left margin at -borderBarWidth, which is the position the
                // show animation starts from.
                mBorderBarLayoutParams.setMargins(-borderBarWidth, DimensionInfo.layout.headerHeight, 0, 0);
                mBorderBar.setLayoutParams(mBorderBarLayoutParams);
            }
        });

        // Set 0 translate to fix border bar flicker on start and end animation
        fixFlicker = new TranslateAnimation(0, 0, 0, 0);
        fixFlicker.setDuration(0);

        // The main bar starts shown, with a left margin of 0.
        borderBarVisible = true;

        // Sub Border bar
        mSubBorderBar = mView.findViewById(R.id.image_preview_sub_border_bar_wrapper);
        FrameLayout.LayoutParams mSubBorderBarLayoutParams = (FrameLayout.LayoutParams) mSubBorderBar.getLayoutParams();
        mSubBorderBarLayoutParams.width = DimensionInfo.layout.pageWidth;
        mSubBorderBarLayoutParams.height = borderBarSubWidth;
        mSubBorderBarLayoutParams.setMargins(0, DimensionInfo.layout.headerHeight, 0, 0);
        mSubBorderBar.setLayoutParams(mSubBorderBarLayoutParams);

        // Show sub border bar
        showSubBorderBar = new TranslateAnimation(0, 0, 0, borderBarWidth);
        showSubBorderBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showSubBorderBar.setInterpolator(new AccelerateInterpolator(1));
        showSubBorderBar.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                mSubBorderBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mSubBorderBarLayoutParams = (FrameLayout.LayoutParams) mSubBorderBar.getLayoutParams();
                mSubBorderBarLayoutParams.setMargins(0, DimensionInfo.layout.headerHeight + borderBarWidth, 0, 0);
                mSubBorderBar.setLayoutParams(mSubBorderBarLayoutParams);
            }
        });

        // Hide sub border bar
        hideSubBorderBar = new TranslateAnimation(0, 0, 0, -borderBarWidth);
        hideSubBorderBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideSubBorderBar.setInterpolator(new AccelerateInterpolator(1));
        hideSubBorderBar.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                mSubBorderBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mSubBorderBarLayoutParams = (FrameLayout.LayoutParams) mSubBorderBar.getLayoutParams();
                mSubBorderBarLayoutParams.setMargins(0, DimensionInfo.layout.headerHeight, 0, 0);
                mSubBorderBar.setLayoutParams(mSubBorderBarLayoutParams);
                // mAdapterS is null-checked because onDestroyView clears it and the animation may
                // end afterwards.
                if (mAdapterS != null) mAdapterS.notifyDataSetChanged();
            }
        });

        // The sub bar starts hidden at the header's top margin, which is the position
        // showSubBorderBar starts from.
        borderBarSubVisible = false;

    }

}
