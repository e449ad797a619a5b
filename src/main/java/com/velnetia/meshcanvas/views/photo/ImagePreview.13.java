package com.velnetia.meshcanvas.views.photo;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.R;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.components.Picker;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Photo preview page that draws each frame onto a CanvasView: first its images one by one, then
 * its outline, then the canvas. It can walk through frameSet to redraw several frames or to upload
 * one.
 */
public class ImagePreview extends nuPhotoPage {
    static View mView;
    ArrayList<BorderInfo> curBorderInfo;
    FrameModels.FrameModel frameItem;
    Integer[] frameSet;
    ArrayList<Integer> genFrameList;
    ImageModels.ImageModel imageItem;
    BorderBarAdapter mAdapter;
    FilterBarAdapter mAdapterF;
    SubBorderBarAdapter mAdapterS;
    CanvasView mCanvas;
    Picker mCountPicker;
    RecyclerView mRecyclerViewP;
    String couponString;
    String productGroup;
    String productName;
    boolean useDate;
    String defaultFont;
    long outputSize;
    ImageModels.ImageModel emptyImage;
    boolean borderBarVisible;
    boolean canvasPreviewVisible;
    long switchStart;
    long switchDiff;
    boolean goCanvasPreview;
    int curFrameOrder;
    int imgId;
    int lastIdInFrame;
    int curCtxIndex;
    boolean upload;
    String outlineImg;
    boolean drawing;
    boolean drawingUI;
    int canvasNum;
    int curCanvas;
    int frameSetIndex;
    boolean updateAllFrames;
    int uploadFrameOrder;
    int focusFrame;
    int focusImage;
    boolean updateBorder;
    FontInfo applyFont;
    boolean forceKeepBorderUI;
    int countNum;
    boolean canvasCrop;
    float[] canvasExtendRatio;
    int[] canvasExtend;
    boolean showFilterAfterDraw;
    ImageModels imageList;
    FrameModels frameList;
    CanvasParam canvasParam;

    /**
     * Font settings applied to new text entries. size is matched against the slot's allowed sizes.
     */
    class FontInfo {
        String align;
        String color;
        String font;
        int size;
    }

    /**
     * Key function passed to minBy, mapping a value to the number to minimise.
     */
    public interface listCallbackInt {
        int callback(int p0);
    }

    /**
     * Sets the rotated image size and, in crop mode, the wrap margin canvasExtend for the current
     * image. It must run before drawImage reads widthRot, heightRot and canvasExtend.
     */
    void rotateImage(int rotation) {
        // rotations 1 and 3 swap the image's width and height
        if (rotation != 1 && rotation != 3) {
            canvasParam.widthRot = imageItem.width;
            canvasParam.heightRot = imageItem.height;
        } else {
            canvasParam.widthRot = imageItem.height;
            canvasParam.heightRot = imageItem.width;
        }
        // Records which image the canvas context is rotated for, so drawImage rotates again only
        // when imgId changes.
        curCtxIndex = imgId;
        mCanvas.rotateImage(imageItem.exifOrientation, frameItem.rotateImg.get(imgId).intValue());
        if (canvasCrop) {
            FrameModels.Layout.ImgPos pos = frameItem.layout.imgPos.get(imgId);
            // Takes the larger of the two slot-to-image ratios, so fitW and fitH are the
            // image-space size of the slot when it just fits inside the image. For a 4000x3000
            // image and a 300x300 slot, scale is 0.1 and both fit sizes are 3000.
            float scale = pos.w / canvasParam.widthRot;
            float scaleH = pos.h / canvasParam.heightRot;
            if (!(scale > scaleH)) {
                scale = scaleH;
            }
            float fitW = pos.w / scale;
            float fitH = pos.h / scale;
            float longSide = !(fitW > fitH) ? fitH : fitW;
            // margin of the image that wraps around the canvas edge
            float extendMain = longSide * (1.0F - canvasExtendRatio[0]) / 2.0F;
            float extendSub = canvasExtendRatio[1] * extendMain;
            // canvasExtendRatio[2] chooses the axis. A value of 0 puts the main margin on x and
            // the sub margin on y; anything else swaps them. With a long side of 3000 and ratio[0]
            // 0.8, extendMain is 300.
            if (canvasExtendRatio[2] == 0.0F) {
                canvasExtend[0] = (int) Math.ceil(extendMain);
                canvasExtend[1] = (int) Math.ceil(extendSub);
            } else {
                canvasExtend[0] = (int) Math.ceil(extendSub);
                canvasExtend[1] = (int) Math.ceil(extendMain);
            }
        }
    }

    /**
     * Draws image imgId of the current frame into its layout slot, creating or refitting its crop
     * as mode requires. With advance set it continues the chain: the next image is loaded, or
     * after lastIdInFrame the outline is loaded.
     */
    void drawImage(FrameModels.Layout layout, int mode, boolean advance) {
        if (curCtxIndex != imgId) {
            rotateImage(frameItem.rotateImg.get(imgId).intValue());
        }
        int areaW = canvasParam.widthRot - canvasExtend[0] * 2;
        int areaH = canvasParam.heightRot - canvasExtend[1] * 2;
        FrameModels.Layout.ImgPos pos = layout.imgPos.get(imgId);
        float width = areaW;
        float ratioW = pos.w / width;
        float height = areaH;
        float ratioH = pos.h / height;
        ArrayList<FrameModels.FrameModel.TransformImg> transformImg = frameItem.transformImg;
        // make sure imgId is a valid index in the transform list
        for (int i = 0; i <= imgId; i++) {
            if (i > transformImg.size() - 1) {
                transformImg.add(null);
            }
        }
        boolean resetTransform;
        // Only canvas2 and the canvas4 products with an existing transform are refitted. Every
        // other case leaves resetTransform false and keeps the stored crop untouched.
        if (!productName.equals("canvas2") && !productName.equals("canvas4") && !productName.equals("canvas4_US")
                && !productName.equals("canvas4_USsp") || transformImg.get(imgId) == null) {
            resetTransform = false;
        } else {
            FrameModels.FrameModel.TransformImg trans = transformImg.get(imgId);
            // Rescales the stored crop to the current printable area, which is the image minus the
            // wrap margin on both sides. r becomes the ratio of that fitted width to the crop
            // width.
            if (ratioW > ratioH) {
                trans.wf = areaW;
                trans.hf = areaH - Math.round((height - pos.h / ratioW) / 2.0F) * 2;
            } else {
                trans.wf = areaW - Math.round((width - pos.w / ratioH) / 2.0F) * 2;
                trans.hf = areaH;
            }
            trans.r = trans.wf / trans.w;
            transformImg.set(imgId, trans);
            frameItem.transformImg = transformImg;
            // the image no longer lies inside the area without the edge wrap
            resetTransform = !(trans.x >= canvasExtend[0] && trans.x + trans.w <= trans.wo - canvasExtend[0]
                    && trans.y >= canvasExtend[1] && trans.y + trans.h <= trans.ho - canvasExtend[1]);
            if (resetTransform) {
                frameItem.thumbNeedUpdate = true;
            }
        }
        // Operator precedence makes this mode 2, or mode 0 with no stored transform, or a reset
        // demanded above. Mode 2 always rebuilds the crop, mode 0 only fills a missing one, and
        // other modes reuse the stored transform.
        if (mode == 2 || mode == 0 && transformImg.get(imgId) == null || resetTransform) {
            FrameModels.FrameModel.TransformImg trans = new FrameModels.FrameModel.TransformImg(0, 0, 0, 0, 0, 0, 0, 0,
                    1.0F);
            // Centers a crop with the slot's aspect ratio in the printable area. For a 4000x3000
            // area and a 200x200 slot, ratioW 0.05 < ratioH 0.0667, so x = round((4000 - 3000) /
            // 2) = 500, wf = 3000 and hf = 3000.
            if (ratioW > ratioH) {
                trans.x = 0;
                trans.y = Math.round((height - pos.h / ratioW) / 2.0F);
                trans.wf = areaW;
                trans.hf = areaH - trans.y * 2;
            } else {
                trans.x = Math.round((width - pos.w / ratioH) / 2.0F);
                trans.y = 0;
                trans.wf = areaW - trans.x * 2;
                trans.hf = areaH;
            }
            trans.wo = canvasParam.widthRot;
            trans.ho = canvasParam.heightRot;
            trans.w = trans.wf;
            trans.h = trans.hf;
            trans.r = 1.0F;
            // The crop was computed inside the area without the wrap margin. Adding the margin
            // moves it into the coordinates of the whole rotated image.
            trans.x += canvasExtend[0];
            trans.y += canvasExtend[1];
            transformImg.set(imgId, trans);
            frameItem.transformImg = transformImg;
        }
        FrameModels.FrameModel.TransformImg trans = transformImg.get(imgId);
        FrameModels.Layout.ImgPos target = layout.imgPos.get(imgId);
        // Source crop and destination slot are both passed as left, top, right, bottom.
        mCanvas.drawImage(new float[]{trans.x, trans.y, trans.x + trans.w, trans.y + trans.h},
                new float[]{target.x, target.y, target.x + target.w, target.y + target.h});
        if (advance) {
            if (imgId == lastIdInFrame) {
                imgId = focusImage;
                // RecyclerView adapters are notified on the UI thread. During upload the filter
                // bar is not refreshed.
                if (!upload && mAdapterF != null) {
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapterF.notifyDataSetChanged();
                        }
                    });
                }
                loadOutline();
            } else {
                imgId = imgId + 1;
                loadImages();
            }
        }
    }

    /**
     * Fills frameItem.contentTxt so each text slot of the layout has an entry. Every entry still
     * without a colour gets a default colour.
     */
    void prepareText() {
        FrameModels.Layout layout = frameItem.layout;
        ArrayList<FrameModels.Layout.TextPos> textPos = layout.textPos;
        ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt = frameItem.contentTxt;
        // A frame with one image, one text slot and no text gets a single entry, holding the
        // image's text when useDate is set. Otherwise missing entries are appended with empty
        // text.
        if (contentTxt.size() == 0 && layout.imgPos.size() == 1 && textPos.size() == 1) {
            // Align is "0" for orientation 0 and "1" otherwise. book5 uses "1" on its last frame
            // and "2" on inner frames, and photosticker always uses "2". A set applyFont replaces
            // all of these, align included.
            String align = textPos.get(0).orientation == 0 ? "0" : "1";
            if (productName.equals("book5")) {
                if (curFrameOrder == frameList.size() - 1) {
                    align = "1";
                } else if (curFrameOrder > 0 && curFrameOrder < frameList.size() - 1) {
                    align = "2";
                }
            }
            if (productName.equals("photosticker")) {
                align = "2";
            }
            int[] sizes = textPos.get(0).size;
            FontInfo font = applyFont;
            if (font == null) {
                font = new FontInfo();
                // The default size is the middle allowed size, the upper one for even counts: 5
                // sizes give index 2, and 4 sizes also give index 2.
                font.size = sizes[(int) Math.floor(sizes.length / 2.0F)];
                font.font = defaultFont;
                font.color = "";
                font.align = align;
            }
            // A contentImg of -1 means the slot has no image, so emptyImage supplies the text.
            ImageModels.ImageModel model = frameItem.contentImg.get(0).intValue() == -1 ? emptyImage
                    : imageList.getById(frameItem.contentImg.get(0).intValue());
            String text = useDate ? model.text + " " : "";
            contentTxt = new ArrayList<>();
            final FontInfo defaultFontInfo = font;
            // pick the allowed size closest to the default font size
            contentTxt.add(new FrameModels.FrameModel.ContentTxt(text, font.font,
                    minBy(textPos.get(0).size, new listCallbackInt() {
                        @Override
                        public int callback(int size) {
                            return Math.abs(size - defaultFontInfo.size);
                        }
                    }), font.color, font.align));
            frameItem.contentTxt = contentTxt;
        } else if (contentTxt.size() < textPos.size()) {
            for (int index = contentTxt.size(); index < textPos.size(); index++) {
                String align = textPos.get(index).orientation == 0 ? "0" : "1";
                if (productName.equals("book5")) {
                    if (curFrameOrder == frameList.size() - 1) {
                        align = "1";
                    } else if (curFrameOrder > 0 && curFrameOrder < frameList.size() - 1) {
                        align = "2";
                    }
                }
                if (productName.equals("photosticker")) {
                    align = "2";
                }
                int[] sizes = textPos.get(index).size;
                FontInfo font = applyFont;
                if (font == null) {
                    font = new FontInfo();
                    font.size = sizes[(int) Math.floor(sizes.length / 2.0F)];
                    font.font = defaultFont;
                    font.color = "";
                    font.align = align;
                }
                final FontInfo defaultFontInfo = font;
                contentTxt.add(new FrameModels.FrameModel.ContentTxt("", font.font,
                        minBy(textPos.get(index).size, new listCallbackInt() {
                            @Override
                            public int callback(int size) {
                                return Math.abs(size - defaultFontInfo.size);
                            }
                        }), font.color, font.align));
            }
        }
        // When useDate is on and the single text is still empty, it is filled with the image's
        // text. The frame is then marked for re-upload and a new thumbnail.
        if (layout.imgPos.size() == 1 && textPos.size() == 1 && useDate && frameItem.contentTxt.size() > 0
                && frameItem.contentTxt.get(0).text.length() == 0) {
            ImageModels.ImageModel model = frameItem.contentImg.get(0).intValue() == -1 ? emptyImage
                    : imageList.getById(frameItem.contentImg.get(0).intValue());
            frameItem.contentTxt.get(0).text = model.text + " ";
            frameItem.uploaded = false;
            frameItem.thumbNeedUpdate = true;
        }
        for (int i = 0; i < textPos.size(); i++) {
            // Slots with negative height get fontColor[8] except in the photosticker group. Only
            // entries whose colour is still empty are changed.
            boolean negativeHeight = textPos.get(i).h < 0;
            if (contentTxt.get(i).color.length() == 0) {
                if (negativeHeight && !productGroup.equals("GROUP_PHOTOSTICKER")) {
                    contentTxt.get(i).color = AppInfo.fontColor[8];
                } else {
                    contentTxt.get(i).color = AppInfo.fontColor[0];
                }
            }
        }
    }

    /**
     * Picks the outline for the frame's layout, loads it on the canvas when the name changes, then
     * renders the canvas. A frame without a layout returns before rendering.
     */
    void loadOutline() {
        FrameModels.Layout capture = frameItem.layout;

        if (capture == null) return;
        // Book spreads alternate left and right outlines by frame order. Products 3 and 6 put the
        // right outline on odd frames, products 2, 4 and 5 put the left one there, and other
        // products keep outlineName.
        if (productGroup.equals("GROUP_BOOK") && capture.outlineNameL.length() > 0 && capture.outlineNameR.length() > 0) {
            if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 6) {
                if (curFrameOrder % 2 == 1) capture.outlineName = capture.outlineNameR;
                else capture.outlineName = capture.outlineNameL;

            } else if (ProductInfo.curProduct.productId == 2 || ProductInfo.curProduct.productId == 4 || ProductInfo.curProduct.productId == 5) {
                if (curFrameOrder % 2 == 1) capture.outlineName = capture.outlineNameL;
                else capture.outlineName = capture.outlineNameR;
            }
        }


        if (capture.outlineName.length() > 0) {
            if (outlineImg.length() == 0 || capture.outlineName.equals(outlineImg) == false) {
                outlineImg = "outline/" + capture.outlineName;

                // canvas5 and canvas6 use colour-specific files. The product name inside the
                // outline name gets a black_ or white_ prefix, white when AppInfo.productModel is
                // "1".
                if (productName.equals("canvas5") || productName.equals("canvas6")) {
                    String colorName = "black";
                    if (AppInfo.productModel.equals("1")) colorName = "white";
                    outlineImg = "outline/" + capture.outlineName.replace(productName, colorName + "_" + productName);
                }

                if (outlineImg != null) mCanvas.loadOutline(outlineImg);
            }
        }

        drawCanvas();
    }

    void drawCanvas() {
        updateView();

        // While every frame in frameSet is being updated outside upload, all frames but the last
        // skip rendering. They go straight to drawPreviewDone, which steps to the next frame.
        if (updateAllFrames && frameSetIndex < frameSet.length - 1 && upload == false) {
            drawPreviewDone();
        } else {
            long size = mCanvas.drawCanvas();

            // outputSize keeps the rendered size only for a frame that is not uploaded yet.
            if (upload) {
                if (!((FrameModels.FrameModel) frameList.get(uploadFrameOrder)).uploaded) outputSize = size;
            }

            drawPreviewDone();
        }
    }

    /**
     * Updates the footer, header, page indicator and bars on the UI thread. drawingUI stays true
     * until that runnable ends.
     */
    void updateView() {
        drawingUI = true;
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !goCanvasPreview) {
                    countNum = frameItem.count;
                    renderBox();
                    renderHeader();

                    PicassoView pageIndicatorIcon = mView.findViewById(R.id.pageIndicatorIcon);

                    // The indicator shows only on inner canvases, never the first or last. book3
                    // and book6 use the right icon on odd canvases (right0 on canvas 1) and the
                    // left icon on even ones (left0 on the second to last). Other products use
                    // right on even canvases and left on odd ones.
                    if (curCanvas > 0 && curCanvas < canvasNum - 1) {
                        String imgFile = "/android_asset/misc/book_right.png";
                        if (productName.equals("book3") || productName.equals("book6")) {
                            if (curCanvas % 2 != 0) {
                                if (curCanvas == 1) {
                                    imgFile = "/android_asset/misc/book_right0.png";
                                }
                            } else if (curCanvas == canvasNum - 2) {
                                imgFile = "/android_asset/misc/book_left0.png";
                            } else imgFile = "/android_asset/misc/book_left.png";
                        } else if (curCanvas % 2 != 0) {
                            imgFile = "/android_asset/misc/book_left.png";
                        }
                        pageIndicatorIcon.setSource(imgFile);
                        pageIndicatorIcon.setVisibility(View.VISIBLE);
                    } else pageIndicatorIcon.setVisibility(View.INVISIBLE);

                    // Calendar and book groups never get a count picker.
                    if (!productGroup.equals("GROUP_CALENDAR") && !productGroup.equals("GROUP_BOOK") && mCountPicker == null) {
                        initFooterPicker();
                    }

                    if (mCountPicker != null) {
                        // The picker is zero-based while count starts at 1.
                        mCountPicker.setPickerPosition(frameItem.count - 1);
                        String type = WordingModels.wordingCurrent.image_preview_makeTypeOther;
                        String unit = WordingModels.wordingCurrent.image_preview_makeUnitMagnet;

                        if (productGroup.equals("GROUP_PHOTO")) {
                            type = WordingModels.wordingCurrent.image_preview_makeTypePhoto;
                            unit = WordingModels.wordingCurrent.image_preview_makeUnitPhoto;
                        } else if (productGroup.equals("GROUP_PHOTOSTICKER")) {
                            type = WordingModels.wordingCurrent.image_preview_makeTypeOther;
                            unit = WordingModels.wordingCurrent.image_preview_makeUnitSticker;
                        }

                        ((TextView) mView.findViewById(R.id.image_preview_footerLeftText)).setText(type + " " + countNum + " " + unit);
                    }

                    if (mAdapter != null) mAdapter.updateIconBackgroundAll();
                    if (productName.equals("canvas6") && mAdapterS != null) mAdapterS.updateIconBackgroundAll();

                    if (canvasPreviewVisible && mRecyclerViewP != null) {
                        mRecyclerViewP.smoothScrollToPosition(curFrameOrder);
                    }
                }

                if (goCanvasPreview && imgId < frameItem.transformImg.size() && getContext() != null) {
                    renderBox();
                }

                drawingUI = false;
            }
        });
    }

    /**
     * Runs after each frame is drawn. During upload it finishes the upload frame; during a batch
     * update it steps through frameSet; in every case drawing is cleared afterwards.
     */
    void drawPreviewDone() {
        Util.updateLog("Draw preview done on frame #" + curFrameOrder);
        if (upload && curFrameOrder == uploadFrameOrder) {
            updateAllFrames = false;
            // A low-resolution frame asks first. Adjust aborts the upload and returns to the
            // frame, while ignore uploads anyway.
            if (((FrameModels.FrameModel) frameList.get(curFrameOrder)).lowRes) {
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Alert("confirm")
                                .setMsg(WordingModels.wordingCurrent.tx_reso_low + " "
                                        + WordingModels.wordingCurrent.image_preview_lowResolution)
                                .setLeftButton(WordingModels.wordingCurrent.image_preview_adjust,
                                        new Alert.AlertJListener() {
                                            @Override
                                            public void onClick() {
                                                abortUpload();
                                                if (canvasPreviewVisible) {
                                                    showFilterAfterDraw = true;
                                                }
                                                switchFrame(true);
                                            }
                                        }).setRightButton(WordingModels.wordingCurrent.image_preview_ignore,
                                        new Alert.AlertJListener() {
                                            @Override
                                            public void onClick() {
                                                Util.updateLog("User ignore low resolution warning on frame #"
                                                        + curFrameOrder);
                                                uploadImage();
                                            }
                                        }).show();
                    }
                });
            } else {
                uploadImage();
            }
        } else if (updateAllFrames) {
            frameSetIndex = frameSetIndex + 1;
            if (frameSetIndex < frameSet.length) {
                curFrameOrder = frameSet[frameSetIndex];
                prepareFrame(false);
            } else {
                forceKeepBorderUI = false;
                updateAllFrames = false;
                // Past the end of frameSet, step back to the last index before choosing which
                // frame to focus.
                frameSetIndex = frameSetIndex - 1;
                if (curFrameOrder < 0) {
                    // focus the last valid frame of the set
                    for (int i = 0; i < frameSet.length; i++) {
                        if (frameSet[i].intValue() >= 0) {
                            frameSetIndex = i;
                        }
                    }
                    focusFrame = curFrameOrder = frameSet[frameSetIndex];
                    prepareFrame(true);
                } else if (focusFrame != curFrameOrder) {
                    // indexOf gives -1 when focusFrame is not in frameSet.
                    frameSetIndex = Arrays.asList(frameSet).indexOf(focusFrame);
                    curFrameOrder = focusFrame;
                    prepareFrame(true);
                } else {
                    if (updateBorder) {
                        // The border bar should be visible exactly when there is more than one
                        // border, so it is toggled only when its visibility differs.
                        if ((curBorderInfo.size() > 1) != borderBarVisible) {
                            toggleBorderBar();
                        }
                        updateBorder = false;
                    }
                    if (!goCanvasPreview) {
                        Main.mSpinner.stop();
                    }
                    switchDiff = System.currentTimeMillis() - switchStart;
                    if (goCanvasPreview) {
                        // In canvas preview mode the frames of genFrameList are drawn one after
                        // another. For a frame not in a non-empty list, indexOf gives -1 and the
                        // walk moves to the first entry. After the last entry the summary and
                        // preview are built.
                        int index = genFrameList.indexOf(curFrameOrder);
                        if (index < genFrameList.size() - 1) {
                            drawing = false;
                            curFrameOrder = genFrameList.get(index + 1).intValue();
                            switchFrame(true);
                        } else {
                            Util.NewLog("ImagePreview", "Preview Ready");
                            updateOrderSummary();
                            updateCanvasPreview();
                            if (couponString.length() > 0 && AppInfo.couponEnable) {
                                checkCouponQuick();
                            }
                        }
                    }
                    if (showFilterAfterDraw) {
                        showFilterAfterDraw = false;
                        if (borderBarVisible) {
                            toggleBorderBar();
                        }
                        toggleFilterBar();
                        if (mAdapterF != null) {
                            Main.mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapterF.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        }
        // drawing is cleared only through this delayed callback, after Util.setTimeout's delay of
        // 10, on the UI thread.
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.setTimeout(new Util.timeoutCallback() {
                    @Override
                    public void runCallback() {
                        drawing = false;
                    }
                }, 10);
            }
        });
    }
}
