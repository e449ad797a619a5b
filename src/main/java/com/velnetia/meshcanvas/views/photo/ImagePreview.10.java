package com.velnetia.meshcanvas.views.photo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.BorderColorInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.nuPhotoPage;
import com.squareup.picasso.PicassoTool;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagePreview extends nuPhotoPage {

    String productGroup;
    String productName;
    String couponString;

    int pageNumMax;
    int defaultBorder;

    ImageModels imageList;

    FrameModels frameList;
    FrameModels.FrameModel frameItem;

    RecyclerView mRecyclerViewP;
    PreviewAdapter mAdapterP;

    FrameLayout mCanvasPreview;
    LinearLayout buttonBarWrapper;

    boolean canvasPreviewVisible;
    boolean filterBarVisible;
    boolean thumbGalleryVisible;

    boolean goRearrangeFirst;
    boolean goCanvasPreview;
    boolean thumbReady;
    boolean thumbUpdate;

    Animation showCanvasPreview;
    Animation hideCanvasPreivew;

    int curFrameOrder;
    boolean showTapHint;
    boolean showFilterTapHint;

    ArrayList<Integer> genFrameList;
    int[] curLayoutSetOdd;
    int[] curLayoutSetEven;


    class BorderSet {
        ArrayList<Integer> set;
        int setNum;

        BorderSet() { }

        BorderSet(ArrayList<Integer> s, int num) {
            set = s;
            setNum = num;
        }
    }

    ArrayList<FrameModels.FrameModel> emptyFrame;
    boolean switchToCover;

    int[] replaceIdSet;

    void initFrame() {
        ArrayList<BorderColorInfo.BorderColor> borderColorList = BorderColorInfo.border.get(ProductInfo.curProduct.id);
        String[] borderSet = borderColorList.get(defaultBorder).set;
        curLayoutSetOdd = borderColorList.get(defaultBorder).layoutSetOdd;
        curLayoutSetEven = borderColorList.get(defaultBorder).layoutSetEven;

        // A book with fewer frames than pageNumMax gets pages added until it reaches pageNumMax.
        // An empty frame list skips this step.
        if (productGroup.equals("GROUP_BOOK") && frameList.size() > 0 && frameList.size() < pageNumMax) {
            int productNum = 2;

            // productNum is 3 for productId 3 or 6 and 2 for every other product.
            if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 6) {
                productNum = 3;
            }

            emptyFrame.clear();
            Util.updateLog("Add book page to " + pageNumMax + " due to selecting more images");
            allocateImage(frameList.lastId, frameList.size(), false, false, null, -1, productNum);

            // pageNum is synced to the frame count after allocation, and emptyFrame is rebuilt
            // from the padded list.
            ProductInfo.curProduct.pageNum = frameList.size();
            emptyFrame = frameList.filter(new FrameModels.modelCallbackBoolean() {
                @Override
                public boolean callback(FrameModels.FrameModel item) {
                    // Only the slots the layout shows are checked, and -1 marks an empty slot.
                    // contentImg must hold at least imgAreas.size() entries, or subList throws.
                    List<Integer> content = item.contentImg.subList(0, item.imgAreas.size());

                    if (content.indexOf(-1) != -1) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            });
        }

        if (replaceIdSet == null) {
            if (productName.equals("canvas6")) {
                if (frameList.size() == 0) {
                    allocateImage(frameList.lastId, frameList.size(), false, false, null, 0, 0);
                }
                else {
                    FrameModels.FrameModel previousFrame = frameList.get(0);

                    if (previousFrame != null) {
                        int previousBorder = previousFrame.borderId;
                        int previousLayout = previousFrame.layoutId;

                        // New canvas6 frames take the border and layout of frame 0, so every frame
                        // shares them.
                        allocateImage(frameList.lastId, frameList.size(), false, false, new BorderSet(new ArrayList<Integer>(Arrays.asList(previousBorder)), 1), previousLayout, 0);
                    }
                    else {
                        allocateImage(frameList.lastId, frameList.size(), false, false, null, 0, 0);
                    }
                }
            }
            else {
                allocateImage(frameList.lastId, frameList.size(), false, false, null, -1, 0);
            }

            if (productGroup.equals("GROUP_KEYCHAIN")) {
                // Frames are checked in pairs (0,1), (2,3) and so on. The second frame of each
                // pair is re-allocated with the first frame's border so both match. A trailing odd
                // frame is not checked.
                for (int i=1; i<frameList.size(); i+=2) {
                    if (frameList.get(i).borderId != frameList.get(i-1).borderId) {
                        frameItem = frameList.get(i);
                        allocateImage(0, i, true, false, new BorderSet(new ArrayList<Integer>(Arrays.asList(frameList.get(i-1).borderId)), 1), -1, 0);
                    }
                }
            }
        }
        else {
            emptyFrame.clear();
            updateImageInFrame();
        }

        // lastId becomes one past the last image id. For example, a last id of 41 gives 42.
        frameList.lastId = imageList.last().id + 1;
        ImageModels.setReplaceIdSet(null);

        genFrameList = new ArrayList<>();
        for (int i=0; i<frameList.size(); ++i) {
            // A frame needs a new thumbnail if it has none or if AppInfo.changeLayout is set. Its
            // uploaded and checked flags are reset so it is processed again.
            if (frameList.get(i).thumbURL == null || AppInfo.changeLayout) {
                genFrameList.add(i);
                frameList.get(i).uploaded = false;
                frameList.get(i).checked = false;
            }
        }

        // Analytics events are sent only while a Context is available.
        if (getContext() != null) {
            /* === FB logger === */
            String productName = ProductInfo.curProduct.nameShort;
            String productID = String.valueOf(ProductInfo.curProduct.productId);

            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            Bundle fbParams = new Bundle();
            fbParams.putString("fb_content", productName);
            fbParams.putString("fb_content_id", productID);
            logger.logEvent("fb_mobile_add_to_cart", fbParams);

            /* === AppsFlyer === */
            if (AppInfo.useAppsFlyer) {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                eventValues.put("af_content_type", productName);
                eventValues.put("af_content_id", productID);
                AppsFlyerLib.getInstance().trackEvent(getContext(), "af_add_to_cart", eventValues);
            }

            /* === Firebase === */
            Bundle params = new Bundle();
            params.putString("item_name", productName);
            params.putString("item_id", productID);
            Main.mFirebaseAnalytics.logEvent("add_to_cart", params);
        }

        if (goRearrangeFirst) {
            goRearrange();
        }
        else if (goCanvasPreview) {
            // If no thumbnails are pending, the preview is shown at once. Otherwise the spinner
            // starts and generation begins at the first pending frame.
            if (genFrameList.size() == 0) {
                Util.NewLog("ImagePreview", "Preview Ready");
                updateOrderSummary();
                updateCanvasPreview();

                if (couponString.length() > 0 && AppInfo.couponEnable) {
                    checkCouponQuick();
                }
            }
            else {
                Main.mSpinner.start();
                curFrameOrder = genFrameList.get(0);
                switchFrame(true);
            }
        }
        else {
            // Only when switchToCover is set does the view jump to frame 0. Otherwise
            // curFrameOrder stays as it was.
            if (switchToCover) {
                /* === Cover Page === */
                curFrameOrder = 0;
            }

            switchFrame(true);
        }
    }

    void updateImageInFrame() {
        for (int replaceID : replaceIdSet) {
            // This finds the frame whose contentImg holds this id, where -999 stands for the
            // newest image.
            curFrameOrder = frameList.findIndex(new FrameModels.modelCallbackBoolean() {
                @Override
                public boolean callback(FrameModels.FrameModel item) {
                    if (item.contentImg.indexOf(replaceID) != -1) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            });

            frameItem = frameList.get(curFrameOrder);
            ImageModels.ImageModel imageItem;

            /* === Image that will replace current === */
            if (replaceID == -999) {
                // -999 takes the last image in imageList. Its real id is written into the slot
                // further down.
                imageItem = imageList.last();
            }
            else {
                imageItem = imageList.getById(replaceID);
            }

            ArrayList<FrameModels.FrameModel.TransformImg> imgTransformList = frameItem.transformImg;
            int index = frameItem.contentImg.indexOf(replaceID);

            frameItem.uploaded       = false;
            frameItem.thumbNeedUpdate = true;
            // The new image starts with rotation 0 and takes its metadata from the image model.
            frameItem.rotateImg.set(index, 0);
            frameItem.image_ISO.set(index, imageItem.image_ISO);
            frameItem.model_name.set(index, imageItem.model_name);
            frameItem.original_width.set(index, imageItem.original_width);
            frameItem.original_height.set(index, imageItem.original_height);
            frameItem.date_time.set(index, imageItem.text);

            // This pads transformImg with nulls until index is a valid position, so set() cannot
            // throw. For example, with index 2 and size 1, two nulls are added.
            for (int i=0; i<=index; ++i) {
                if (imgTransformList.size() <= index) {
                    imgTransformList.add(null);
                }
            }

            // A null transform drops the previous image's transform for this slot.
            imgTransformList.set(index, null);

            if (replaceID == -999) {
                frameItem.contentImg.set(index, imageItem.id);
            }

            // canvas6 keeps the frame's layout. Other products pass -1, and both keep the frame's
            // border.
            if (productName.equals("canvas6")) {
                allocateImage(0, curFrameOrder, true, true, new BorderSet(new ArrayList<Integer>(Arrays.asList(frameItem.borderId)), 1), frameItem.layoutId, 0);
            }
            else {
                allocateImage(0, curFrameOrder, true, true, new BorderSet(new ArrayList<Integer>(Arrays.asList(frameItem.borderId)), 1), -1, 0);
            }
        }
    }

    /* === Canvas Preview ============================= */

    void toggleCanvasPreview() {
        // This method touches views and animations, so the work is posted to the UI thread.
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (filterBarVisible) {
                    toggleFilterBar();
                    hideFilterStrength(false);
                }

                if (thumbGalleryVisible) {
                    toggleThumbGallery();
                }

                PicassoTool.clearCache(PicassoView.mPicasso);

                // A hint flag is re-read from storage only while it is still true. Once it is
                // false, it stays false for this page.
                if (showTapHint) {
                    showTapHint = Main.localStorage.getBoolean("tapHint", true);
                }

                if (showFilterTapHint) {
                    showFilterTapHint = Main.localStorage.getBoolean("tapHintFilter", true);
                }

                if (canvasPreviewVisible) {
                    if (mAdapterP != null) {
                        mAdapterP.clearAnimationAll();
                    }

                    mCanvasPreview.startAnimation(hideCanvasPreivew);

                    if (productName.equals("canvas6")) {
                        toggleSubBorderBar(frameItem.borderId, 100);
                    }
                }
                else {
                    boolean needGenerate = false;

                    // Only canvas6 rechecks pending thumbnails before opening the preview.
                    if (productName.equals("canvas6")) {
                        /* === Check Canvas Preview Image === */
                        genFrameList = new ArrayList<>();
                        for (int i=0; i<frameList.size(); ++i) {
                            if (frameList.get(i).thumbURL == null || AppInfo.changeLayout) {
                                genFrameList.add(i);
                                frameList.get(i).uploaded = false;
                                frameList.get(i).checked = false;
                            }
                        }

                        if (genFrameList.size() > 0) {
                            needGenerate = true;
                        }
                    }

                    // Setting goCanvasPreview with thumbReady false makes the frame switch
                    // generate the pending thumbnails for the preview.
                    if (needGenerate) {
                        thumbReady = false;
                        goCanvasPreview = true;
                        Main.mSpinner.start();
                        curFrameOrder = genFrameList.get(0);
                        switchFrame(true);
                    }
                    else if (thumbUpdate || showFilterTapHint) {
                        if (mAdapterP != null) {
                            mAdapterP.notifyDataSetChanged();
                        }
                    }

                    updateOrderSummary();

                    /* === Check Coupon Code === */
                    if (couponString.length() > 0 && AppInfo.couponEnable) {
                        checkCouponQuick();
                    }

                    mCanvasPreview.startAnimation(showCanvasPreview);
                    // The preview opens scrolled to the frame currently being edited.
                    mRecyclerViewP.scrollToPosition(curFrameOrder);
                }

                thumbUpdate = false;
                // The visibility flag flips after either branch runs. The button bar is hidden
                // while the preview is visible and shown again when it closes.
                canvasPreviewVisible = !canvasPreviewVisible;
                buttonBarWrapper.setVisibility(canvasPreviewVisible ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }
}
