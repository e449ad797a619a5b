package com.velnetia.meshcanvas.views.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.DimensionInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.Locale;

public class ImagePreview extends nuPhotoPage {

    ImageModels imageList;
    int[] imageSet;
    int curCtxIndex;

    CanvasView mCanvas;
    CanvasParam canvasParam;
    int[] canvasExtend;

    ImageModels.ImageModel imageItem;
    ImageModels.ImageModel emptyImage;

    FrameModels frameList;
    FrameModels.FrameModel frameItem;
    int imgId;
    int filterCat;

    boolean drawing;
    boolean showOrigin;

    int canvasPreviewSize;
    int canvasPreviewHeight;

    class CanvasPreviewViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private View textWrapper;
        private PicassoView thumb;
        private PicassoView filter;
        private PicassoView filterDummy;
        private TextView warn;
        private TextView warnDummy;
        private TextView qty;
        private TextView plus;
        private TextView minus;
        private TextView qtyHid;
        private TextView delHid;
        private TextView footerButton;

        private CanvasPreviewViewHolder(View view) {
            super(view);
            root = view;
            textWrapper = root.findViewById(R.id.canvas_preview_text_wrapper);
            thumb = (PicassoView) root.findViewById(R.id.canvas_preview_icon);
            filter = (PicassoView) root.findViewById(R.id.canvas_preview_filter);
            filterDummy = (PicassoView) root.findViewById(R.id.canvas_preview_filterDummy);
            warn = (TextView) root.findViewById(R.id.canvas_preview_warn);
            warnDummy = (TextView) root.findViewById(R.id.canvas_preview_warnDummy);
            qty = (TextView) root.findViewById(R.id.canvas_preview_qty);
            plus = (TextView) root.findViewById(R.id.canvas_preview_plus);
            minus = (TextView) root.findViewById(R.id.canvas_preview_minus);
            qtyHid = (TextView) root.findViewById(R.id.canvas_preview_hidden_qty);
            delHid = (TextView) root.findViewById(R.id.canvas_preview_hidden_del);
            footerButton = (TextView) root.findViewById(R.id.canvas_preview_footer_button);
        }

        private void setData(int position) {
            // Holders are recycled and setFooter hides these views, so every visibility is reset
            // here.
            thumb.setVisibility(View.VISIBLE);
            textWrapper.setVisibility(View.VISIBLE);
            qtyHid.setVisibility(View.INVISIBLE);
            delHid.setVisibility(View.INVISIBLE);
            footerButton.setVisibility(View.GONE);

            String framePath = frameList.get(position).thumbURL;
            thumb.updatePicassoParam(framePath, 1, framePath,1,"dynamic");

            if (frameList.get(position).lowRes) {
                warn.setVisibility(View.VISIBLE);
                warnDummy.setVisibility(View.INVISIBLE);
                filter.setVisibility(View.GONE);
                filterDummy.setVisibility(View.GONE);
            } else {
                if (AppInfo.filterEnable) {
                    warn.setVisibility(View.GONE);
                    warnDummy.setVisibility(View.GONE);
                    filter.setVisibility(View.GONE);
                    filterDummy.setVisibility(View.GONE);
                } else {
                    filter.setVisibility(View.GONE);
                    filterDummy.setVisibility(View.GONE);
                }
            }
            // Locale.US keeps the count in ASCII digits whatever the device locale.
            qty.setText(String.format(Locale.US,"%d",frameList.get(position).count));
            qtyHid.setText(String.format(Locale.US,"%d",frameList.get(position).count));
            qtyHid.setVisibility(View.INVISIBLE);

            ViewGroup.LayoutParams lp = root.getLayoutParams();
            // Width factor of the thumbnail, depending on the border shape
            float scale;
            switch(frameList.get(position).layout.borderName) {
                case "canvas6_noframe":
                case "canvas20x20-icon-1":
                case "canvas20x20-icon-b":
                case "canvas20x20-icon-d":
                case "canvas20x20-icon-y":
                case "canvas6_thinframe":
                case "canvas6_thickframe":
                    scale = 0.8f;
                    break;
                case "canvas20x30-icon-port1":
                    scale = 0.66f;
                    break;
                default:
                    scale = 1.0f;
                    break;
            }
            thumb.setSize(Math.round(canvasPreviewSize*scale),canvasPreviewSize);
            // Item width follows the thumbnail shape: with canvasPreviewHeight 200 and scale 0.8
            // it is round(200 * 0.8 * 0.9) = 144.
            lp.width = Math.round(canvasPreviewHeight*scale*0.9f);
            lp.height = canvasPreviewHeight;
            root.setLayoutParams(lp);
        }

        private void setFooter() {
            thumb.setVisibility(View.GONE);
            textWrapper.setVisibility(View.GONE);
            qtyHid.setVisibility(View.GONE);
            delHid.setVisibility(View.GONE);
            footerButton.setVisibility(View.VISIBLE);
            footerButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,DimensionInfo.font.footerFont);
            footerButton.setText(WordingModels.wordingCurrent.canvas_preview_addMorePhotos);
            footerButton.setPadding(DimensionInfo.font.footerPadding,DimensionInfo.font.footerPadding,DimensionInfo.font.footerPadding,DimensionInfo.font.footerPadding);
            footerButton.setOnClickListener(new View.OnClickListener () {

                @Override
                public void onClick(View v) {
                    v.clearAnimation();
                    v.startAnimation(AnimationModel.filterClick());
                    goPrev(false);
                }

            });
            ViewGroup.LayoutParams lp = root.getLayoutParams();
            // The footer tile is half as wide as it is tall and holds only the add-more-photos
            // button.
            lp.width = canvasPreviewHeight/2;
            lp.height = canvasPreviewHeight;
            root.setLayoutParams(lp);
        }
    }

    FrameLayout filterWrapper;
    boolean filterBarVisible;

    class GalleryViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private View iconWrapper;
        private PicassoView icon;

        private GalleryViewHolder(View view) {
            super(view);
            root = view;
            iconWrapper = root.findViewById(R.id.gallery_bar_icon_wrapper);
            icon = (PicassoView) root.findViewById(R.id.gallery_bar_icon);
        }

        private void setData(int position) {
            // Positions beyond the frame list leave the recycled icon unchanged, as does a missing
            // image.
            if (position < frameList.size()) {
                FrameModels.FrameModel frameModel = frameList.get(position);
                ImageModels.ImageModel imgModel = imageList.getById(frameModel.contentImg.get(0));
                if (imgModel != null) {
                    // The thumbnail uses the frame's first content image with the first filter
                    // type's suffix.
                    icon.updatePicassoParam(imgModel.URL+"-"+AppInfo.filterType[0],imgModel.exifOrientation,
                            imgModel.URL+"-"+AppInfo.filterType[0],imgModel.exifOrientation,"dynamic");
                }
            }
        }
    }

    class FilterCatViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private TextView name;
        private PicassoView icon;

        private FilterCatViewHolder(View view) {
            super(view);
            root = view;
            icon = (PicassoView) root.findViewById(R.id.filter_bar_icon);
        }

        private void setData(int position) {
            // position indexes both filterCat and filterCatOn, so both arrays must cover every
            // item; the selected category shows its highlighted icon.
            if (position == filterCat)
                icon.setSource(AppInfo.filterCatOn[position]);
            else
                icon.setSource(AppInfo.filterCat[position]);
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e){
            // The border bar only toggles when there is more than one border to choose from and
            // the filter bar is hidden.
            if ((curBorderInfo.size() > 1) && (!filterBarVisible)) {
                toggleBorderBar();
            }
            return true;
        }
    }

    /**
     * Touch overlay for one image area of the frame; drags and pinches edit that area's crop
     * rectangle in frameItem.transformImg and redraw the canvas.
     */
    public class BoxView extends View {
        private FrameModels.FrameModel.TransformImg mTransform;
        private ScaleGestureDetector mScaleDetector;
        private GestureDetector mGestureDetector;
        private int mBoxWidth;
        private int mBoxHeight;
        private boolean isDrawing = false;
        private float touchX;
        private float touchY;
        private int touchNum;
        private int boxId = 0;

        public BoxView(Context context, int boxId) {
            super(context);
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            mGestureDetector = new GestureDetector(context, new GestureListener());
            touchNum = 0;
            this.boxId = boxId;
            // mTransform stays null when the frame has no transform for this box; upTouch checks
            // for that.
            if (frameItem.transformImg.size()>this.boxId) {
                mTransform = frameItem.transformImg.get(this.boxId);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Only records the box size for the touch bounds check in onTouchEvent.
            mBoxWidth = getWidth();
            mBoxHeight = getHeight();
        }

        /**
         * Recomputes the crop size from the zoom r: with wf 800 and r 2, w becomes 400. x and y
         * shift by half the size change so the crop stays centred; going from w 400 to 200 adds
         * 100 to x.
         */
        void transformScale() {
            float tempW = mTransform.w;
            float tempH = mTransform.h;
            mTransform.w = Math.round(mTransform.wf/mTransform.r);
            mTransform.h = Math.round(mTransform.hf/mTransform.r);

            // Center crop
            mTransform.x = mTransform.x+Math.round((tempW-mTransform.w)/2.0f);
            mTransform.y = mTransform.y+Math.round((tempH-mTransform.h)/2.0f);
            checkResize();
            transformUpdate();
        }

        /**
         * Converts a finger drag in screen pixels into the crop rectangle's image units. factor is
         * on-screen pixels per image unit: with a box 200 wide, a crop 400 wide and borderRatio 1,
         * factor is 0.5, so a 10 px drag moves the crop by 20. Moves whose summed x and y are
         * under AppInfo.moveThreshold are ignored.
         */
        void transformMove(float movedX, float movedY) {
            float borderWidth = frameItem.layout.imgPos.get(boxId).w;
            float transWidth = mTransform.w;
            float factor = ((float)borderWidth) / (float)transWidth;
            factor = factor*canvasParam.borderRatio;
            float scaledMovedX = ((float)movedX)/factor;
            float scaledMovedY = ((float)movedY)/factor;
            float threshold = AppInfo.moveThreshold;
            if ((Math.abs(scaledMovedX)+Math.abs(scaledMovedY))>=threshold) {
                mTransform.x = Math.round(mTransform.x+scaledMovedX);
                mTransform.y = Math.round(mTransform.y+scaledMovedY);
                transformUpdate();
            } else {
                isDrawing = false;
            }
        }

        /**
         * Clamps the crop to lie between canvasExtend and wo or ho minus canvasExtend. The upper
         * clamp runs last, so it wins when the crop is larger than that span.
         */
        void transformUpdate() {
            // Reassure location
            if (mTransform.x < canvasExtend[0]) mTransform.x = canvasExtend[0];
            if (mTransform.y < canvasExtend[1]) mTransform.y = canvasExtend[1];
            if (mTransform.x + mTransform.w >
                    mTransform.wo - canvasExtend[0]) {
                mTransform.x = mTransform.wo - mTransform.w - canvasExtend[0];
            }
            if (mTransform.y + mTransform.h >
                    mTransform.ho - canvasExtend[1]) {
                mTransform.y = mTransform.ho - mTransform.h - canvasExtend[1];
            }
            mCanvas.updateRect(mTransform.x, mTransform.y,
                    mTransform.x + mTransform.w, mTransform.y + mTransform.h);
            mCanvas.drawPhoto();
            mCanvas.drawBorder();
            mCanvas.drawText();
            mCanvas.drawPreview();
            // The redraw calls above run on the current thread; only the invalidate is posted to
            // the UI thread.
            Main.mActivity.runOnUiThread (new Runnable () {
                @Override
                public void run() {
                    mCanvas.invalidate();
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Events arriving while a draw is in progress are dropped but still reported as
            // handled.
            if (!isDrawing && !drawing) {
                isDrawing = true;
                if (ev.getPointerCount() == 1) {
                    mGestureDetector.onTouchEvent(ev);
                    float x = ev.getX();
                    float y = ev.getY();
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // While the filter bar is shown, a touch previews the photo instead of
                            // panning; showOrigin makes this load happen once per gesture, and
                            // upTouch clears it.
                            if (filterBarVisible && (filterWrapper.getVisibility() == View.VISIBLE)) {
                                if (!showOrigin) {
                                    showOrigin = true;
                                    if (filterCat == 1) {
                                        // Change to the image without filter
                                        if (imageSet[0] != -1) {
                                            imageItem = imageList.getById(imageSet[imgId]);
                                        } else {
                                            imageItem = emptyImage;
                                        }
                                        mCanvas.loadImage(imageItem.URL);
                                        int temprotImg = frameItem.rotateImg.get(0);
                                        // Rotation 1 or 3 is a quarter turn, so width and height
                                        // are swapped.
                                        if ((temprotImg == 1) || (temprotImg == 3)) {
                                            canvasParam.widthRot = imageItem.height;
                                            canvasParam.heightRot = imageItem.width;
                                        } else {
                                            canvasParam.widthRot = imageItem.width;
                                            canvasParam.heightRot = imageItem.height;
                                        }
                                        // Rotate photo
                                        curCtxIndex = imgId;
                                        mCanvas.rotateImage(imageItem.exifOrientation,
                                                frameItem.rotateImg.get(imgId));
                                    }
                                    mCanvas.drawPhoto();
                                    mCanvas.drawBorder();
                                    mCanvas.drawText();
                                    mCanvas.drawPreview();
                                    Main.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCanvas.invalidate();
                                        }
                                    });
                                }
                            } else {
                                startTouch(x, y);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (filterBarVisible && (filterWrapper.getVisibility() == View.VISIBLE)) {
                                if (!showOrigin) {
                                    showOrigin = true;
                                    if (filterCat == 1) {
                                        // Change to the image without filter
                                        if (imageSet[0] != -1) {
                                            imageItem = imageList.getById(imageSet[imgId]);
                                        } else {
                                            imageItem = emptyImage;
                                        }
                                        mCanvas.loadImage(imageItem.URL);
                                        int temprotImg = frameItem.rotateImg.get(0);
                                        if ((temprotImg == 1) || (temprotImg == 3)) {
                                            canvasParam.widthRot = imageItem.height;
                                            canvasParam.heightRot = imageItem.width;
                                        } else {
                                            canvasParam.widthRot = imageItem.width;
                                            canvasParam.heightRot = imageItem.height;
                                        }
                                        // Rotate photo
                                        curCtxIndex = imgId;
                                        mCanvas.rotateImage(imageItem.exifOrientation,
                                                frameItem.rotateImg.get(imgId));
                                    }
                                    mCanvas.drawPhoto();
                                    mCanvas.drawBorder();
                                    mCanvas.drawText();
                                    mCanvas.drawPreview();
                                    Main.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCanvas.invalidate();
                                        }
                                    });
                                }
                            } else {
                                // Moves count only inside this box, unless the frame has a single
                                // image area. mBoxWidth and mBoxHeight are zero until the first
                                // onDraw, so before that every point is rejected for multi-area
                                // frames.
                                if (frameItem.imgAreas.size() == 1 ||
                                        ((x >= 0) && (x < mBoxWidth) &&
                                        (y >= 0) && (y < mBoxHeight))) {
                                    if (touchNum<=1) {
                                        touchNum = 1;
                                        moveTouch(x, y);
                                    } else {
                                        // A pinch left touchNum at 2; re-anchor instead of moving
                                        // so the first one-finger move after it does not jump by
                                        // the distance between the fingers.
                                        startTouch(x, y);
                                        touchNum = 1;
                                    }
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            touchNum = 0;
                            upTouch();
                            break;
                        default:
                            upTouch();
                            break;
                    }
                } else {
                    // Two or more pointers are treated as a pinch; scaling is off while the filter
                    // bar is shown.
                    touchNum = 2;
                    if (filterBarVisible && (filterWrapper.getVisibility() == View.VISIBLE)) {} else {
                        mScaleDetector.onTouchEvent(ev);
                    }
                }
                // isDrawing is cleared after every event, so the guard only blocks overlapping
                // calls.
                isDrawing = false;
            }
            return true;
        }


        private void startTouch(float x, float y) {
            //Reset drawing state
            touchX = x;
            touchY = y;
            isDrawing = false;
        }
        /**
         * dx is previous minus current, so dragging right moves the crop window left and the photo
         * appears to follow the finger.
         */
        private void moveTouch(float x, float y) {
            float dx = touchX - x;
            float dy = touchY - y;

            touchX = x;
            touchY = y;
            transformMove(dx, dy);
        }
        /**
         * Every gesture end marks the frame as changed, not uploaded and with a stale thumbnail,
         * even if nothing moved.
         */
        private void upTouch() {
            showOrigin = false;
            isDrawing = false;
            frameItem.uploaded = false;
            frameItem.thumbNeedUpdate = true;
            if (mTransform != null) {
                ImageModels.ImageModel image = imageList.getById(imageSet[imgId]);
                if (image != null) {
                    float origRatio = image.ratio;
                    // Dividing by the image ratio logs the crop in the original image's
                    // coordinates.
                    Util.updateLog("User pan to (x, y, w, h, r): (" + mTransform.x / origRatio + ", " + mTransform.y / origRatio + ", " + mTransform.w / origRatio + ", " + mTransform.h / origRatio + ", " + mTransform.r + ")");
                }
            }
            if (filterBarVisible && (filterWrapper.getVisibility() == View.VISIBLE)) {
                // Change to the origin filter
                if (filterCat == 1) {
                    // Change to the image without filter
                    if (imageSet[0]!=-1) {
                        imageItem = imageList.getById(imageSet[imgId]);
                    } else {
                        imageItem = emptyImage;
                    }
                    mCanvas.loadImage(imageItem.URL);
                    int temprotImg = frameItem.rotateImg.get(0);
                    if ((temprotImg == 1) || (temprotImg == 3)) {
                        canvasParam.widthRot = imageItem.height;
                        canvasParam.heightRot = imageItem.width;
                    } else {
                        canvasParam.widthRot = imageItem.width;
                        canvasParam.heightRot = imageItem.height;
                    }
                    // Rotate photo
                    curCtxIndex = imgId;
                    mCanvas.rotateImage(imageItem.exifOrientation,
                            frameItem.rotateImg.get(imgId));

                }
                mCanvas.drawPhoto();
                mCanvas.drawBorder();
                mCanvas.drawText();
                mCanvas.drawPreview();
                Main.mActivity.runOnUiThread (new Runnable () {
                    @Override
                    public void run() {
                        mCanvas.invalidate();
                    }
                });
            } else {
                mCanvas.drawPreview();
            }
        }

        private class ScaleListener
                extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // r is the zoom level, kept between 1 and AppInfo.resizeMax; at 1 the crop is its
                // full wf by hf size.
                mTransform.r = mTransform.r * detector.getScaleFactor();
                // Don't let the object get too small or too large.
                mTransform.r = Math.max(1.0f, Math.min(mTransform.r, AppInfo.resizeMax));
                transformScale();
                return true;
            }
        }
    }

}
