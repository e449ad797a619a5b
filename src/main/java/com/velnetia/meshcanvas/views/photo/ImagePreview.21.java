package com.velnetia.meshcanvas.views.photo;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import com.squareup.picasso.PicassoTool;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preview page for one frame item: it draws the frame's image areas and drives the border,
 * sub-border, filter and thumbnail gallery bars.
 */
public class ImagePreview extends nuPhotoPage {
    static View mView;
    FrameModels.FrameModel frameItem;

    ImageModels imageList;
    int imgId;
    int curCanvas;
    CanvasParam canvasParam;
    BoxView mBox;

    TextView mFilterIcon;
    AnimationSet showFilterIcon, hideFilterIcon;
    FrameLayout filterWrapper;
    Animation showFilterBar, hideFilterBar;

    BorderBarAdapter mAdapter;
    RecyclerView mRecyclerView;
    SubBorderBarAdapter mAdapterS;
    RecyclerView mRecyclerViewS;
    LinearLayout mSubBorderBar;
    Animation showSubBorderBar, hideSubBorderBar;
    ArrayList<BorderInfo> curBorderInfo;

    FilterBarAdapter mAdapterF;
    RecyclerView mRecyclerViewF;
    LinearLayout mFilterBar;
    FilterCatAdapter mAdapterC;
    RecyclerView mRecyclerViewC;
    SeekBar filterStrengthBar;
    TextView filterText;
    int filterCat;

    GalleryAdapter mAdapterG;
    RecyclerView mRecyclerViewG;
    LinearLayout mGalleryBar;

    Animation fixFlicker;
    Animation showGalleryBar, hideGalleryBar;
    LinearLayout buttonBarWrapper;

    String productGroup;
    String productName;
    String sharerId;

    int borderIconSize;
    int borderIconSubSize;
    int canvasTopMargin;
    int borderBarWidth;
    int borderBarSubWidth;
    boolean borderBarSubVisible;
    boolean filterBarVisible;
    boolean thumbGalleryVisible;

    boolean drawing;
    boolean upload;

    void initRecyclerView() {
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.image_preview_border_bar);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager lm = new GridLayoutManager(this.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(lm);
        mAdapter = new BorderBarAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(null);
        // Each bar gets left padding that centres its icons, e.g. a page width of 1080 with 6
        // icons of 150 gives (1080 - 900) / 2 = 90. The padding is clamped to 0 when the icons are
        // wider than the page, so the bar then scrolls from the left edge.
        if (productName.equals("canvas6")) {
            int mbLeftPadding = (DimensionInfo.layout.pageWidth - curBorderInfo.size() * borderIconSize) / 2;
            if (mbLeftPadding < 0) {
                mbLeftPadding = 0;
            }
            mRecyclerView.setPadding(mbLeftPadding, 0, 0, 0);

            // The sub-border bar is centred for the longest sub-border list, so one padding fits
            // whichever border is tapped.
            int maxBorder = 0;
            for (int i = 0; i < curBorderInfo.size(); i++) {
                int borderNum = curBorderInfo.get(i).subBorder.size();
                if (borderNum > maxBorder) {
                    maxBorder = borderNum;
                }
            }
            int msbLeftPadding = (DimensionInfo.layout.pageWidth - maxBorder * borderIconSubSize) / 2;
            if (msbLeftPadding < 0) {
                msbLeftPadding = 0;
            }
            // The sub-border bar exists only for canvas6. For every other product mAdapterS stays
            // null, and toggleSubBorderBar checks for that.
            mRecyclerViewS = (RecyclerView) mView.findViewById(R.id.image_preview_sub_border_bar);
            mRecyclerViewS.setHasFixedSize(true);
            RecyclerView.LayoutManager lm2 = new GridLayoutManager(this.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
            mRecyclerViewS.setLayoutManager(lm2);
            mAdapterS = new SubBorderBarAdapter();
            mRecyclerViewS.setAdapter(mAdapterS);
            mRecyclerViewS.setItemAnimator(null);
            mRecyclerViewS.setPadding(msbLeftPadding, 0, 0, 0);
        }
        // The filter bars exist only for GROUP_CANVAS. Otherwise mAdapterF and mAdapterC stay
        // null, and their users check for that.
        if (productGroup.equals("GROUP_CANVAS")) {
            mRecyclerViewF = (RecyclerView) mView.findViewById(R.id.image_preview_filter_bar);
            mRecyclerViewF.setHasFixedSize(true);
            RecyclerView.LayoutManager lm3 = new GridLayoutManager(this.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
            mRecyclerViewF.setLayoutManager(lm3);
            mAdapterF = new FilterBarAdapter();
            // Stable ids must be set before setAdapter, because RecyclerView rejects the change
            // once an observer is registered.
            mAdapterF.setHasStableIds(true);
            mRecyclerViewF.setAdapter(mAdapterF);
            // With no item animator, notifyDataSetChanged redraws items in place instead of
            // cross-fading them.
            mRecyclerViewF.setItemAnimator(null);

            mRecyclerViewC = (RecyclerView) mView.findViewById(R.id.image_preview_filter_cat);
            mRecyclerViewC.setHasFixedSize(true);
            RecyclerView.LayoutManager lm6 = new GridLayoutManager(this.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
            mRecyclerViewC.setLayoutManager(lm6);
            mAdapterC = new FilterCatAdapter();
            mRecyclerViewC.setAdapter(mAdapterC);
            mRecyclerViewC.setItemAnimator(null);
        }
        mRecyclerViewG = (RecyclerView) mView.findViewById(R.id.image_preview_gallery_bar);
        mRecyclerViewG.setHasFixedSize(true);
        RecyclerView.LayoutManager lm4 = new GridLayoutManager(this.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
        mRecyclerViewG.setLayoutManager(lm4);
        mAdapterG = new GalleryAdapter();
        mRecyclerViewG.setAdapter(mAdapterG);
        mRecyclerViewG.setItemAnimator(null);
    }

    // Retries up to 5 times on missing data, timeout or error
    void getReward(int n) {
        // Calls with n of 5 or more do nothing, so a chain started at 0 sends at most five
        // requests. Each retry is a new asynchronous request, not a loop.
        if (n < 5) {
            Map<String, String> params = new HashMap<>(1);
            params.put("user_id", AppInfo.BranchParams.userId);
            Util.ajax(new Util.ajaxArgs(
                    ServerURL.GET_REWARD,
                    params,
                    null,
                    0
                ), new Util.ajaxCallback() {
                    @Override
                    public void onProgress(int progress) { }

                    @Override
                    public void success(String responseText) {
                        try {
                            JSONObject jObject = new JSONObject(responseText);
                            if (jObject.has("num")) {
                                AppInfo.rewardNum = jObject.getInt("num");
                                Main.localStorageW.putInt("rewardNum", AppInfo.rewardNum).apply();
                            } else {
                                // The response is still read for sharer_id and the order summary
                                // is still refreshed while the retry is in flight.
                                // updateOrderSummary can therefore run once per parsed response.
                                getReward(n + 1);
                            }
                            if (jObject.has("sharer_id")) {
                                sharerId = jObject.getString("sharer_id");
                            }
                            updateOrderSummary();
                        } catch (JSONException e) {
                            getReward(n + 1);
                        }
                    }

                    @Override
                    public void timeout(int str) {
                        getReward(n + 1);
                    }

                    @Override
                    public void error(int str) {
                        getReward(n + 1);
                    }

                    @Override
                    public void complete() { }

                }
            );
        }
    }

    void toggleSubBorderBar(int indexTap, int delay) {
        // Decided from the tapped border before switching threads: the bar shows only when that
        // border has sub-borders.
        final boolean show = curBorderInfo.get(indexTap).subBorder.size() > 0;
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (show && !borderBarSubVisible) {
                    if (mAdapterS != null) {
                        mAdapterS.notifyDataSetChanged();
                    }
                    // Only showing is delayed. Hiding starts at once.
                    Util.setTimeout(new Util.timeoutCallback() {
                        @Override
                        public void runCallback() {
                            mSubBorderBar.startAnimation(showSubBorderBar);
                        }
                    }, delay);
                } else if (!show && borderBarSubVisible) {
                    mSubBorderBar.startAnimation(hideSubBorderBar);
                }
                // The flag flips immediately, even while the show is still pending, so a second
                // call inside the delay treats the bar as already shown.
                borderBarSubVisible = show;
            }
        });
    }

    void toggleFilterBar() {
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (filterBarVisible) {
                    mFilterBar.startAnimation(hideFilterBar);
                    // Both branches hide the strength slider. It reappears only through
                    // showFilterStrength.
                    filterWrapper.setVisibility(View.INVISIBLE);
                    PicassoTool.clearCache(PicassoView.mPicasso);
                } else {
                    mFilterBar.startAnimation(showFilterBar);
                    filterWrapper.setVisibility(View.INVISIBLE);
                    // The category the user last chose is restored. Category 1 uses the basic
                    // adjustments, so the slider must be synced from the basic values.
                    filterCat = Main.localStorage.getInt("favoriteFilterCat", 0);
                    if (mAdapterC != null) {
                        mAdapterC.notifyDataSetChanged();
                    }
                    if (filterCat == 1) {
                        updateBasicProgress(true, true);
                    }
                }
                if (!filterBarVisible) {
                    filterBarVisible = true;
                } else {
                    filterBarVisible = false;
                }
            }
        });
    }

    void toggleThumbGallery() {
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (thumbGalleryVisible) {
                    mGalleryBar.startAnimation(hideGalleryBar);
                } else {
                    if (mAdapterG != null) {
                        mAdapterG.notifyDataSetChanged();
                    }
                    // The scroll is posted so it runs after the refreshed gallery has been laid
                    // out. The index check stops it from scrolling past the last thumbnail.
                    if (mRecyclerViewG != null && curCanvas < mAdapterG.getItemCount()) {
                        mRecyclerViewG.post(new Runnable() {
                            @Override
                            public void run() {
                                mRecyclerViewG.getLayoutManager().scrollToPosition(curCanvas);
                            }
                        });
                    }
                    mGalleryBar.startAnimation(showGalleryBar);
                    filterWrapper.setVisibility(View.INVISIBLE);
                }
                // XOR with true toggles the flag.
                thumbGalleryVisible ^= true;
            }
        });
    }

    void updateFilterProgress(boolean doScroll, boolean init) {
        FrameModels.FrameModel.FilterParams filterParams = frameItem.filterImg.get(imgId);
        // This defaults to the stored favourite filter, so the bar opens where the user left it
        // when the image has no filter.
        int positionT = Arrays.asList(AppInfo.filterType).indexOf(Main.localStorage.getString("favoriteFilterF", "Thumb"));
        // Index 0 of filterType counts as no filter, so there is no strength to show.
        if (filterParams.type.equals(AppInfo.filterType[0])) {
            hideFilterStrength(true);
        } else {
            // The slider is shown only on the first sync. Later calls keep it hidden until asked
            // for again.
            if (init) {
                showFilterStrength();
            } else {
                hideFilterStrength(true);
            }
            positionT = Arrays.asList(AppInfo.filterType).indexOf(filterParams.type);
        }
        if (mRecyclerViewF != null && mAdapterF != null && positionT < mAdapterF.getItemCount() && doScroll) {
            final int finalPositionT = positionT;
            mRecyclerViewF.post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerViewF.getLayoutManager().scrollToPosition(finalPositionT);
                }
            });
        }
        // This runs even when the slider is hidden, so the slider holds the right value when it
        // next appears.
        filterStrengthBar.setProgress(filterParams.strength);
        if (init) {
            filterText.clearAnimation();
            filterText.startAnimation(AnimationModel.TextHide());
        }
    }

    void updateBasicProgress(boolean doScroll, boolean init) {
        FrameModels.FrameModel.FilterParams filterParams = frameItem.filterImg.get(imgId);
        // Same as updateFilterProgress, but for basic adjustments. basicType[0] counts as none.
        int positionT = Arrays.asList(AppInfo.basicType).indexOf(Main.localStorage.getString("favoriteFilterB", "Thumb"));
        if (filterParams.basicType.equals(AppInfo.basicType[0])) {
            hideFilterStrength(true);
        } else {
            if (init) {
                showFilterStrength();
            } else {
                hideFilterStrength(true);
            }
            positionT = Arrays.asList(AppInfo.basicType).indexOf(filterParams.basicType);
        }
        if (mRecyclerViewF != null && mAdapterF != null && positionT < mAdapterF.getItemCount() && doScroll) {
            final int finalPositionT = positionT;
            mRecyclerViewF.post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerViewF.getLayoutManager().scrollToPosition(finalPositionT);
                }
            });
        }
        // Each basic type keeps its own value. A type not listed here leaves the slider where it
        // was.
        switch (filterParams.basicType) {
            case "Brightness":
                filterStrengthBar.setProgress(filterParams.brightness);
                break;
            case "Contrast":
                filterStrengthBar.setProgress(filterParams.contrast);
                break;
            case "Saturation":
                filterStrengthBar.setProgress(filterParams.saturation);
                break;
            case "Color":
                filterStrengthBar.setProgress(filterParams.temperature);
                break;
        }
        if (init) {
            filterText.clearAnimation();
            filterText.startAnimation(AnimationModel.TextHide());
        }
    }

    void showFilterStrength() {
        // This acts only when the button bar is visible, so repeated calls do not restart the icon
        // animation.
        if (buttonBarWrapper.getVisibility() == View.VISIBLE) {
            filterWrapper.setVisibility(View.VISIBLE);
            buttonBarWrapper.setVisibility(View.INVISIBLE);
            mFilterIcon.startAnimation(showFilterIcon);
        }
    }

    void hideFilterStrength(boolean showButtonBar) {
        if (buttonBarWrapper.getVisibility() != View.VISIBLE) {
            mFilterIcon.startAnimation(hideFilterIcon);
            // The layout reset waits one short animation so the hide animation can finish first.
            // The icon then returns to 60% of the page width, e.g. 1080 gives a left margin of
            // 648.
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    mFilterIcon.startAnimation(fixFlicker);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mFilterIcon.getLayoutParams();
                    layoutParams.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.6f), 0, 0, 0);
                    mFilterIcon.setLayoutParams(layoutParams);
                    filterWrapper.setVisibility(View.INVISIBLE);
                    // showButtonBar only matters on this delayed path. The branch below always
                    // shows the button bar.
                    if (showButtonBar) {
                        buttonBarWrapper.setVisibility(View.VISIBLE);
                    }
                }
            }, getContext().getResources().getInteger(R.integer.animationShort));
        } else {
            filterWrapper.setVisibility(View.INVISIBLE);
            buttonBarWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds every image area of the frame. Returns the smallest area top, or 9999 when the
     * frame has no areas.
     */
    int renderBox() {
        FrameLayout frameLayout = (FrameLayout) mView.findViewById(R.id.image_preview_box_wrapper);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
        layoutParams.width = canvasParam.maxWidthPreview;
        layoutParams.height = canvasParam.maxHeightPreview;
        // The wrapper is centred horizontally and placed below the border bar, the sub-border bar
        // and the top margin.
        layoutParams.setMargins((DimensionInfo.layout.pageWidth - canvasParam.maxWidthPreview) / 2,
                borderBarWidth + borderBarSubWidth + canvasTopMargin, 0, 0);
        // Views from any earlier render are dropped, so calling this again does not stack
        // duplicate areas.
        frameLayout.removeAllViews();

        FrameModels.Layout layout = frameItem.layout;
        ArrayList<FrameModels.FrameModel.ImgArea> imgArea = frameItem.imgAreas;
        ArrayList<Integer> photoIds = frameItem.contentImg;
        float minTop = 9999;
        for (int i = 0; i < imgArea.size(); i++) {
            if (minTop > imgArea.get(i).top) {
                minTop = imgArea.get(i).top;
            }
            // Each area gets a BoxView plus an overlay with the same bounds. The overlay is added
            // after the box, so it draws on top and receives the taps.
            BoxView box = new BoxView(getContext(), i);
            frameLayout.addView(box);
            if (i == 0) {
                mBox = box;
            }

            FrameLayout.LayoutParams boxParams = (FrameLayout.LayoutParams) box.getLayoutParams();
            boxParams.width = Math.round(imgArea.get(i).width);
            boxParams.height = Math.round(imgArea.get(i).height);
            boxParams.setMargins(Math.round(imgArea.get(i).left), Math.round(imgArea.get(i).top), 0, 0);

            LinearLayout lm = new LinearLayout(getContext());
            lm.setOrientation(LinearLayout.VERTICAL);
            frameLayout.addView(lm);
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) lm.getLayoutParams();
            lParams.width = Math.round(imgArea.get(i).width);
            lParams.height = Math.round(imgArea.get(i).height);
            lParams.setMargins(Math.round(imgArea.get(i).left), Math.round(imgArea.get(i).top), 0, 0);

            if (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK") || productGroup.equals("GROUP_KEYCHAIN")) {
                // In these groups, a contentImg of -1 marks an empty slot.
                if (photoIds.get(i) == -1) {
                    final int index = i;
                    // The add button is square and sized from the shorter side, e.g. a 300x200
                    // area gives a 200px button with 33px padding.
                    int buttonWidth = (imgArea.get(i).width < imgArea.get(i).height) ?
                            (int) imgArea.get(i).width : (int) imgArea.get(i).height;
                    int addButtonSize = buttonWidth / 2;
                    int addButtonPadding = buttonWidth / 6;
                    PicassoView addImg = new PicassoView(getContext());
                    lm.addView(addImg);
                    addImg.setCache(true);
                    addImg.setSource("/android_asset/imagePreview/icon-photo-add.png");
                    addImg.setSize(buttonWidth, buttonWidth);
                    addImg.setPadding(addButtonPadding, addButtonPadding, addButtonPadding, addButtonPadding);
                    addImg.setGravity(Gravity.CENTER);
                    lm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Taps are ignored while the filter bar is open.
                            if (!filterBarVisible) {
                                Util.updateLog("User click empty image");
                                drawing = true;
                                view.startAnimation(AnimationModel.ButtonClick());
                                // -999 marks the slot being filled. The same marker goes into the
                                // replace set before going back to pick a photo.
                                frameItem.contentImg.set(index, -999);
                                ImageModels.setReplaceIdSet(new int[]{-999});
                                goPrev(false);
                            }
                        }
                    });
                } else {
                    final int index = i;
                    PicassoView replaceImg = new PicassoView(getContext());
                    lm.addView(replaceImg);
                    replaceImg.setCache(true);
                    replaceImg.setSource("/android_asset/imagePreview/icon-photo-replace.png");
                    replaceImg.setSize(DimensionInfo.font.smallIcon, DimensionInfo.font.smallIcon);
                    replaceImg.setPadding(0, 0, 0, 0);
                    replaceImg.setGravity(Gravity.RIGHT);
                    replaceImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!filterBarVisible) {
                                view.startAnimation(AnimationModel.ButtonClick());
                                new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_switchImage)
                                    .setLeftButton(WordingModels.wordingCurrent.alert_cancel)
                                    .setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            Util.updateLog("User click switch image");
                                            drawing = true;
                                            // The replace set holds the id of the image now in
                                            // this slot, so the picked photo takes its place.
                                            ImageModels.setReplaceIdSet(new int[]{imageList.getById(frameItem.contentImg.get(index)).id});
                                            goPrev(false);
                                        }
                                    }).show();
                            }
                        }
                    });
                }
            }
            // Overlays are hidden during upload but still built, so the warning icons stay
            // reachable by tag.
            if (upload) {
                lm.clearAnimation();
                lm.setVisibility(View.INVISIBLE);
            } else {
                lm.clearAnimation();
                lm.setVisibility(View.VISIBLE);
            }

            int margin = DimensionInfo.font.smallIcon;
            TextView mIcon = new TextView(getContext());
            FontManager.markAsIconContainer(mIcon);
            // The tag "warn" plus the area index lets each area's warning icon be found later.
            mIcon.setTag("warn" + i);
            mIcon.setWidth(margin);
            mIcon.setText(R.string.warning);
            mIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, margin);
            mIcon.setTextColor(getResources().getColor(R.color.orange));
            LinearLayout.LayoutParams gParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins push the icon into the bottom-right corner of the area, e.g. a 300x200
            // area with a 40px icon gives margins of 260 and 160.
            gParams.setMargins(Math.round(imgArea.get(i).width) - margin, Math.round(imgArea.get(i).height) - margin, 0, 0);
            mIcon.setLayoutParams(gParams);
            lm.addView(mIcon);
            // The low-resolution warning applies only to canvas products. Other groups keep the
            // icon but leave it invisible.
            if (!productGroup.equals("GROUP_CANVAS")) {
                mIcon.setVisibility(View.INVISIBLE);
            }
            // checkResize runs only when the current image has a transform entry, and it runs once
            // per area.
            if (imgId < frameItem.transformImg.size()) {
                checkResize();
            }
            mIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(AnimationModel.ButtonClick());
                    new Alert("alert")
                        .setMsg(WordingModels.wordingCurrent.tx_reso_low + " " + WordingModels.wordingCurrent.image_preview_lowResolution)
                        .show();
                }
            });
        }
        return (int) minTop;
    }
}
