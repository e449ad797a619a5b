package com.velnetia.meshcanvas.views.photo;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.io.File;

public class ImagePreview extends nuPhotoPage {
    FrameModels.FrameModel frameItem;
    ImageModels.ImageModel imageItem;
    CanvasView mCanvas;
    int[] outlineInfo;
    int filterCat;
    byte[] cMap;
    String productGroup;
    String productName;
    int imgId;
    boolean upload;
    int uploadFrameOrder;
    int[] clipInfo;
    float[] addOnInfo;
    boolean showOrigin;
    FrameModels frameList;
    CanvasParam canvasParam;

    public class CanvasView extends View {
        private Bitmap canvasBitmap;
        private Bitmap imageBitmap;
        private Bitmap rotateBitmap;
        private Bitmap previewBitmap;
        private Bitmap borderBitmap;
        private Bitmap addOnBitmap;

        private Canvas mCanvas;
        private Canvas pCanvas;

        private Rect rectBorderSource;
        private Rect rectBorderTarget;
        private Rect rectImage;
        private Rect rectImageClip;
        private Rect rectBuffer;
        private Rect rectDisplay;
        private Rect rectBorderClip;
        private Rect rectPreviewClip;
        private Rect rectPreview;
        private Rect rectAddOnSource;
        private Rect rectAddOnTarget;

        private Paint mPaint;
        private Paint tPaint;

        private AssetManager assetManager;
        private BitmapFactory.Options fullDecode;
        private BitmapFactory.Options outlineDecode;

        private int previewWidth;
        private int previewHeight;
        private int canvasWidth;
        private int canvasHeight;
        private int displayWidth;
        private int displayHeight;
        private float mPreviewRatio;
        private float[] rectTrim = new float[8];
        private Bitmap.Config canvasConfig;
        private boolean verticalAlignCenter;
        private int jpegIQ;
        private boolean updateCanvas;

        public CanvasView(Context context) {
            super(context);
            assetManager  = context.getAssets();
            canvasConfig = Bitmap.Config.ARGB_8888;
            fullDecode = new BitmapFactory.Options();
            fullDecode.inPreferredConfig  = Bitmap.Config.ARGB_8888;
            fullDecode.inPurgeable = true;
            fullDecode.inInputShareable = true;
            fullDecode.inDither = false;
            outlineDecode = new BitmapFactory.Options();
            outlineDecode.inPreferredConfig  = Bitmap.Config.ARGB_8888;
            outlineDecode.inPurgeable = true;
            outlineDecode.inInputShareable = true;
            freeCanvas();
            mPaint = new Paint();
            mPaint.setStyle(Paint.Style.FILL);
            tPaint = new Paint();
            tPaint.setStyle(Paint.Style.STROKE);
            tPaint.setARGB(255, 250, 73, 160);
            tPaint.setStrokeWidth(2);
            // canvasParam and productGroup from the outer page must be set before this view is
            // constructed.
            previewWidth = canvasParam.maxWidthPreview;
            previewHeight = canvasParam.maxHeightPreview;
            jpegIQ = AppInfo.jpegIQ;
            mPaint.setAntiAlias(AppInfo.antialias);
            mPaint.setFilterBitmap(AppInfo.filter);
            mPaint.setDither(AppInfo.dither);
            tPaint.setAntiAlias(AppInfo.antialias);
            tPaint.setFilterBitmap(AppInfo.filter);
            tPaint.setDither(AppInfo.dither);
            verticalAlignCenter = productGroup.equals("GROUP_PHOTOSTICKER");
            fullDecode.inPreferQualityOverSpeed = AppInfo.decodeHQ;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The preview may be freed or not yet laid out, so draw only when the bitmap and both
            // rects exist.
            if (previewBitmap != null && !previewBitmap.isRecycled() && rectPreview != null && rectDisplay != null) {
                canvas.drawBitmap(previewBitmap, rectPreview, rectDisplay, mPaint);
            }
        }

        void loadBorder(final boolean netBorder, final String borderURL, final String addOnURL) {
            freeBorderBitmap();
            System.gc();
            // Frames that are still waiting for upload render at full resolution, with a ratio of
            // 1.
            if(upload && !frameList.get(uploadFrameOrder).uploaded) mPreviewRatio = 1f;
            else {
                // Round 1/borderRatio and clamp it to 1 or 2. For example, borderRatio 0.4 gives
                // 2.5, rounded to 3, clamped to 2; borderRatio 0.8 gives 1.25, rounded to 1.
                mPreviewRatio = (int) Math.round(1f / canvasParam.borderRatio);
                mPreviewRatio = (mPreviewRatio >= 2 ? 2 : 1);
                // Pad filterImg with default params so get(imgId) has an entry to return.
                if(frameItem.filterImg.size() <= imgId) {
                    for(int i = frameItem.filterImg.size(); i <= imgId; i++) {
                        frameItem.filterImg.add(new FrameModels.FrameModel.FilterParams());
                    }
                }
                FrameModels.FrameModel.FilterParams fParam = frameItem.filterImg.get(imgId);
                // A value of 128 on every slider counts as unchanged. Any active filter doubles
                // the ratio, so it reaches at most 4.
                if(AppInfo.filterEnable && (!fParam.type.equals("Thumb") || fParam.brightness != 128 || fParam.contrast != 128 || fParam.saturation != 128 || fParam.temperature != 128))
                    mPreviewRatio *= 2f;
            }
            // The ratio doubles as the decode sample size, so every full-resolution coordinate
            // below is divided by mPreviewRatio to match the decoded bitmaps.
            fullDecode.inSampleSize = (int)mPreviewRatio;
            if (netBorder) {
                // The cache file name is the part of the URL between the last "/" and the last
                // ".". It is stored as PNG under borderDB.
                String borderName = borderURL.substring(borderURL.lastIndexOf("/") + 1, borderURL.lastIndexOf("."));
                final String borderPath = AppInfo.appPath + "/borderDB/" + borderName + ".png";
                if(!(new File(borderPath)).exists()) {
                    loadNetBorder(borderURL, borderPath, addOnURL);
                } else {
                    loadNetBorderDone(borderURL, borderPath, addOnURL);
                }
            } else {
                loadFromAsset(borderURL, "border");
                updateBorderParameter(addOnURL);
                loadBorderDone();
            }
        }

        void loadNetBorder(final String borderURL, final String borderPath, final String addOnURL) {
            new Util.getBitmapFromURL(new Util.getBitmapFromURL.AsyncResponse() {
                @Override
                public void processFinish(boolean output) {
                    Main.mSpinner.stop();
                    loadNetBorderDone(borderURL, borderPath, addOnURL);
                }

                @Override
                public void processOnProgress(int progress) {
                    Main.mSpinner.update(progress, WordingModels.wordingCurrent.image_preview_downloadBorder, true);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.downloadParam(borderURL, borderPath));
        }

        void loadNetBorderDone(final String borderURL, final String borderPath, final String addOnURL) {
            loadFromFile(borderPath, "border");
            // A failed decode offers a retry alert that downloads again. There is no limit on the
            // number of retries.
            if(borderBitmap == null) {
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_net_border_retry).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                loadNetBorder(borderURL, borderPath, addOnURL);
                            }
                        }).show();
                    }
                });
            } else {
                updateBorderParameter(addOnURL);
                loadBorderDone();
            }
        }

        void updateBorderParameter(String addOnURL) {
            // The border is already decoded at reduced size, while clipInfo is in full-resolution
            // units. For example, a border decoded 1000 wide with clipInfo[0]+clipInfo[1] = 200 at
            // ratio 2 gives 1000 - 100 = 900.
            canvasWidth = borderBitmap.getWidth() - Math.round((clipInfo[0] + clipInfo[1]) / mPreviewRatio);
            canvasHeight = borderBitmap.getHeight() - Math.round((clipInfo[2] + clipInfo[3]) / mPreviewRatio);
            freeCanvasBitmap();
            freePreviewBitmap();
            // These canvas products need the border only for its size. drawBorder skips a null or
            // recycled border.
            if(productGroup.equals("GROUP_CANVAS") && !productName.equals("canvas6")) freeBorderBitmap();
            System.gc();
            canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, canvasConfig);
            previewBitmap = Bitmap.createBitmap(outlineInfo[4], outlineInfo[5], canvasConfig);
            mCanvas = new Canvas(canvasBitmap);
            pCanvas = new Canvas(previewBitmap);
            float scaleWidth = (float) previewWidth / outlineInfo[4];
            float scaleHeight = (float) previewHeight / outlineInfo[5];
            // Fit inside the preview area while keeping the aspect ratio. For example, outline
            // 1200x800 in a 600x600 preview gives scale 0.5, a 600x400 display and a vertical
            // margin of 100.
            float scale = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;
            displayWidth = Math.round(outlineInfo[4] * scale);
            displayHeight = Math.round(outlineInfo[5] * scale);
            int marginWidth = (previewWidth - displayWidth) / 2;
            int marginHeight = (previewHeight - displayHeight) / 2;
            rectBorderSource = new Rect(Math.round(clipInfo[0] / mPreviewRatio), Math.round(clipInfo[2] / mPreviewRatio), Math.round(canvasWidth + clipInfo[0] / mPreviewRatio), Math.round(canvasHeight + clipInfo[2] / mPreviewRatio));
            rectBorderTarget = new Rect(0, 0, canvasWidth, canvasHeight);
            rectBorderClip = new Rect(Math.round((frameItem.layout.clip[0] - clipInfo[0]) / mPreviewRatio), Math.round((frameItem.layout.clip[2] - clipInfo[2]) / mPreviewRatio), Math.round(canvasWidth - (frameItem.layout.clip[1] - clipInfo[1]) / mPreviewRatio), Math.round(canvasHeight - (frameItem.layout.clip[3] - clipInfo[3]) / mPreviewRatio));
            rectPreview = new Rect(0, 0, outlineInfo[4], outlineInfo[5]);
            // By default the trim inset is the larger outline side times trimLineRatio. Canvas
            // products use the smaller side times trimLineRatioCanvas instead.
            float trimLine = (outlineInfo[2] * AppInfo.trimLineRatio > outlineInfo[3] * AppInfo.trimLineRatio) ? (outlineInfo[2] * AppInfo.trimLineRatio) : (outlineInfo[3] * AppInfo.trimLineRatio);
            if(productGroup.equals("GROUP_CANVAS"))
                trimLine = (outlineInfo[2] < outlineInfo[3] ? outlineInfo[2] : outlineInfo[3]) * AppInfo.trimLineRatioCanvas;
            // Entries 0 to 3 are the outline inset by trimLine. Entries 4 to 7 are the outline
            // grown by twice trimLine, clamped to 0..outlineInfo[4] and 0..outlineInfo[5].
            rectTrim[0] = outlineInfo[0] + trimLine;
            rectTrim[1] = outlineInfo[0] + outlineInfo[2] - trimLine;
            rectTrim[2] = outlineInfo[1] + trimLine;
            rectTrim[3] = outlineInfo[1] + outlineInfo[3] - trimLine;
            rectTrim[4] = outlineInfo[0] - trimLine * 2 < 0 ? 0 : outlineInfo[0] - trimLine * 2;
            rectTrim[5] = outlineInfo[0] + outlineInfo[2] + trimLine * 2 > outlineInfo[4] ? outlineInfo[4] : outlineInfo[0] + outlineInfo[2] + trimLine * 2;
            rectTrim[6] = outlineInfo[1] - trimLine * 2 < 0 ? 0 : outlineInfo[1] - trimLine * 2;
            rectTrim[7] = outlineInfo[1] + outlineInfo[3] + trimLine * 2 > outlineInfo[5] ? outlineInfo[5] : outlineInfo[1] + outlineInfo[3] + trimLine * 2;
            rectPreviewClip = new Rect(outlineInfo[0], outlineInfo[1], outlineInfo[0] + outlineInfo[2], outlineInfo[1] + outlineInfo[3]);
            rectBuffer = new Rect(0, 0, displayWidth, displayHeight);
            rectDisplay = new Rect(marginWidth, marginHeight, marginWidth + displayWidth, marginHeight + displayHeight);
            freeAddOnBitmap();
            System.gc();
            // An empty addOnURL leaves no addon, because the previous one was already freed above.
            if(addOnURL.length() > 0) {
                loadFromAsset(addOnURL, "addon");
                rectAddOnSource = new Rect(0, 0, addOnBitmap.getWidth(), addOnBitmap.getHeight());
                // The position is shifted by the clip and scaled by the ratio. The size is the
                // addon bitmap's own size times addOnInfo[2], not divided by the ratio.
                rectAddOnTarget = new Rect(Math.round((addOnInfo[0] - clipInfo[0]) / mPreviewRatio), Math.round((addOnInfo[1] - clipInfo[2]) / mPreviewRatio),
                        Math.round((addOnInfo[0] - clipInfo[0]) / mPreviewRatio + addOnBitmap.getWidth() * addOnInfo[2]), Math.round((addOnInfo[1] - clipInfo[2]) / mPreviewRatio + addOnBitmap.getHeight() * addOnInfo[2]));
            }
        }

        void loadImage(String imagePath) {
            freeImageBitmap();
            System.gc();
            // This placeholder path comes from the assets; every other path is read from the file
            // system.
            if(imagePath.equals("misc/empty.png")) loadFromAsset(imagePath, "image");
            else loadFromFile(imagePath, "image");
            // Images with id 99999 are never filtered here.
            if(AppInfo.filterEnable && imageItem.id != 99999) {
                // Reset the map that specialFilter returns, so a map built for the previous image
                // is not passed back in.
                cMap = new byte[0];
                filterImage();
            }
        }

        void filterImage() {
            if(imageBitmap != null) {
                Bitmap temp = this.imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
                freeImageBitmap();
                imageBitmap = temp.copy(Bitmap.Config.ARGB_8888, true);
                if (temp != null && !temp.isRecycled()) temp.recycle();
                if(frameItem.filterImg.size() <= imgId) {
                    for(int i = frameItem.filterImg.size(); i <= imgId; i++) {
                        frameItem.filterImg.add(new FrameModels.FrameModel.FilterParams());
                    }
                }
                FrameModels.FrameModel.FilterParams fParam = frameItem.filterImg.get(imgId);
                // The basic filter runs only when the original is not being shown and at least one
                // slider differs from 128.
                if(!showOrigin && Main.mContext != null && (fParam.brightness != 128 || fParam.contrast != 128 || fParam.saturation != 128 || fParam.temperature != 128))
                    basicFilter(imageBitmap, fParam.brightness, fParam.contrast, fParam.saturation, fParam.temperature, Main.mContext);
            }
        }

        void rotateImage(int orient, int rotate) {
            // createBitmap can return its source bitmap unchanged, so rotateBitmap may be the same
            // object as imageBitmap. Freeing it then would also free the source.
            if(rotateBitmap != imageBitmap) freeRotateBitmap();
            System.gc();
            // orientation bits: 4 = rotate 90, 2 = rotate 180, 1 = mirror
            int orientation = orient - 1;
            int degree = orientation >> 2;
            boolean vFlip = (orientation >> 1 & 1) == 1;
            boolean hFlip = ((orientation & 1) == 1);
            if(imageBitmap == null) return;
            int width = imageBitmap.getWidth();
            int height = imageBitmap.getHeight();
            float mangle = 0;
            if(vFlip) mangle = 180;
            if(degree == 1) mangle += 90;
            float scaleW = 1f;
            // A mirror combined with a 90 degree turn cancels out, so scaleW flips only when
            // exactly one of them applies.
            if(hFlip != (degree == 1)) scaleW = -1f;

            Matrix matrix = new Matrix();
            matrix.setRotate(mangle, width / 2, height / 2);
            matrix.postScale(scaleW, 1f);
            // The user's rotation adds whole quarter turns after the orientation correction.
            matrix.postRotate(rotate * 90);
            rotateBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, width, height, matrix, false);
        }

        void drawImage(float[] in, float[] clip) {
            rectImage = new Rect((int) Math.round(in[0] / mPreviewRatio), (int) Math.round(in[1] / mPreviewRatio), (int) Math.round(in[2] / mPreviewRatio), (int) Math.round(in[3] / mPreviewRatio));
            // Floor the start and ceil the end so the target covers every pixel the clip touches.
            rectImageClip = new Rect((int) Math.floor((clip[0] - clipInfo[0]) / mPreviewRatio), (int) Math.floor((clip[1] - clipInfo[2]) / mPreviewRatio), (int) Math.ceil((clip[2] - clipInfo[0]) / mPreviewRatio), (int) Math.ceil((clip[3] - clipInfo[2]) / mPreviewRatio));
            drawPhoto();
        }

        void drawPhoto() {
            if(rotateBitmap != null && !rotateBitmap.isRecycled()) {
                // Clamp the source rect into the rotated bitmap, keeping right and bottom below
                // its width and height.
                rectImage.left = rectImage.left < 0 ? 0 : rectImage.left;
                rectImage.top = rectImage.top < 0 ? 0 : rectImage.top;
                rectImage.right = rectImage.right >= rotateBitmap.getWidth() ? rotateBitmap.getWidth() - 1 : rectImage.right;
                rectImage.bottom = rectImage.bottom >= rotateBitmap.getHeight() ? rotateBitmap.getHeight() - 1 : rectImage.bottom;
                if (AppInfo.filterEnable && (!showOrigin || filterCat == 1) && imageItem.id != 99999) {
                    // Filters work on a copy, so rotateBitmap stays unfiltered for later redraws.
                    // The copy is recycled after drawing.
                    Bitmap srcBitmap = rotateBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    if(frameItem.filterImg.size() <= imgId) {
                        for(int i = frameItem.filterImg.size(); i <= imgId; i++) {
                            frameItem.filterImg.add(new FrameModels.FrameModel.FilterParams());
                        }
                    }
                    FrameModels.FrameModel.FilterParams fParam = frameItem.filterImg.get(imgId);
                    if (!fParam.type.equals(AppInfo.filterType[0]) && Main.mContext != null)
                        cMap = specialFilter(srcBitmap, fParam.type, fParam.strength, rectImage.left, rectImage.top, rectImage.right - rectImage.left + 1, rectImage.bottom - rectImage.top + 1, cMap, Main.mContext);
                    mCanvas.drawBitmap(srcBitmap, rectImage, rectImageClip, mPaint);
                    if (srcBitmap != null && !srcBitmap.isRecycled()) srcBitmap.recycle();
                } else {
                    mCanvas.drawBitmap(rotateBitmap, rectImage, rectImageClip, mPaint);
                }
            }
        }

        void loadOutline(String outlineURL) {
            if(outlineURL.length() > 0) {
                freeOutlineBitmap();
                System.gc();
                loadFromAsset(outlineURL, "outline");
            }
        }

        /**
         * Border, text and preview are drawn in that order. Returns 0 unless a pending upload
         * image was created.
         */
        long drawCanvas() {
            drawBorder();
            drawText();
            drawPreview();
            long imageId = 0;
            // Free the large bitmaps before building the upload image, which is rendered at full
            // resolution.
            if(upload && !frameList.get(uploadFrameOrder).uploaded) {
                freeImageBitmap();
                freeRotateBitmap();
                freeBorderBitmap();
                freeAddOnBitmap();
                imageId = createUploadImage();
            }
            // This may run off the UI thread, so the redraw is posted to it.
            Main.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
            return imageId;
        }

        void updateRect(float left, float top, float right, float bottom) {
            int nleft = Math.round(left / mPreviewRatio);
            int ntop = Math.round(top / mPreviewRatio);
            int nright = Math.round((right - left) / mPreviewRatio);
            int nbutton = Math.round((bottom - top) / mPreviewRatio);
            // Right and bottom are inclusive, so they are left + width - 1. For example, left 100
            // and width 400 at ratio 2 give left 50 and right 249.
            rectImage.set(nleft, ntop, nleft + nright - 1, ntop + nbutton - 1);
        }

        void drawBorder() {
            if(borderBitmap != null && !borderBitmap.isRecycled())
                mCanvas.drawBitmap(borderBitmap, rectBorderSource, rectBorderTarget, mPaint);
            if(addOnBitmap != null && !addOnBitmap.isRecycled())
                mCanvas.drawBitmap(addOnBitmap, rectAddOnSource, rectAddOnTarget, mPaint);
        }
    }
}
