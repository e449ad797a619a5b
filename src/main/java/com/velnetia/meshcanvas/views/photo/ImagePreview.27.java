package com.velnetia.meshcanvas.views.photo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import com.velnetia.meshcanvas.FontManager;
import com.velnetia.meshcanvas.libs.LibJPEG;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImagePreview extends nuPhotoPage
{

    FrameModels.FrameModel   frameItem;

    class BorderSet
    {
        ArrayList<Integer> set;
        int                setNum;

        BorderSet()
        {
        }

        BorderSet(ArrayList<Integer> set, int setNum)
        {
            this.set = set;
            this.setNum = setNum;
        }
    }

    @SuppressWarnings({"EmptyMethod", "unused"})
    public interface listCallback
    {
        public boolean callback(FrameModels.FrameModel data);
    }

    @SuppressWarnings({"EmptyMethod", "unused"})
    public interface listCallbackInt
    {
        public int callback(int pos);
    }

    @SuppressWarnings("FieldCanBeLocal")
    class FitResult
    {
        int fitId;
        int userFitId;
        int lastId;

        FitResult(int fitid, int userfolderfitId, int lastid)
        {
            fitId = fitid;
            userFitId = userfolderfitId;
            lastId = lastid;
        }
    }

    int               curFrameOrder;
    ImageModels.ImageModel imageItem;

    public class CanvasView extends View
    {
        // Canvas Bitmap & Draw
        private Bitmap            canvasBitmap;
        private Canvas            mCanvas;
        private Bitmap            bufferBitmap;
        private Bitmap            borderBitmap;
        private Bitmap            addOnBitmap;
        private Bitmap            imageBitmap;
        private Bitmap            rotateBitmap;
        private Rect              rectBorderClip;
        private AssetManager      assetManager;
        private int               jpegIQ;
        private float             mPreviewRatio;
        private Paint             mPaint;
        private Bitmap            outlineBitmap;
        private BitmapFactory.Options fullDecode;
        private BitmapFactory.Options outlineDecode;

        // preview Bitmap & Draw
        private Canvas            pCanvas;
        private Bitmap            previewBitmap;
        private Rect              rectPreview;
        private Rect              rectPreviewClip;
        private boolean           verticalAlignCenter;
        private Paint             tPaint;
        private float[]           rectTrim = new float[8];

        /*
         * Renders the frame's text items onto the print canvas
         */
        void drawText()
        {
            ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt = frameItem.contentTxt;
            ArrayList<FrameModels.Layout.TextPos>        textPos    = frameItem.layout.textPos;

            for (int n = 0; n < textPos.size(); n++)
            {
                if (contentTxt.size() > n)
                {
                    String sourceText = contentTxt.get(n).text;
                    String fontName   = contentTxt.get(n).font;
                    float fontSize  = (float) contentTxt.get(n).size / mPreviewRatio;
                    String colorString = contentTxt.get(n).color;
                    String align    = contentTxt.get(n).align;
                    float posX       = (float) textPos.get(n).x / mPreviewRatio;
                    float posY       = (float) textPos.get(n).y / mPreviewRatio;
                    float posW       = (float) textPos.get(n).w / mPreviewRatio;
                    float posH       = (float) textPos.get(n).h / mPreviewRatio;
                    int   singleLine = textPos.get(n).singleLine;
                    int   orientation = textPos.get(n).orientation;

                    float startX = posX;
                    float startY = posY + fontSize;        // baseline of the first line

                    if (fontName.length() > 0)
                    {
                        if (fontName.equals("bold"))
                            mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        else
                            mPaint.setTypeface(FontManager.getTypeface(getContext(),
                                    "fonts/" + fontName + ".ttf"));
                    } else
                        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                    mPaint.setTextSize(fontSize);
                    // Color must be "#RRGGBB", with the red, green and blue pairs read in hex. For
                    // example, "#FF8000" gives r=255, g=128, b=0, and alpha is always opaque.
                    int r = Integer.parseInt(colorString.substring(1, 3), 16);
                    int            g         = Integer.parseInt(colorString.substring(3, 5), 16);
                    int            b         = Integer.parseInt(colorString.substring(5), 16);
                    mPaint.setARGB(255, r, g, b);
                    float justifyShift = 0;
                    switch (align)
                    {
                        case "0":
                            mPaint.setTextAlign(Paint.Align.LEFT);
                            justifyShift = (float) 0;
                            break;
                        case "1":
                            mPaint.setTextAlign(Paint.Align.CENTER);
                            // With CENTER alignment, x must be the box's midpoint, so the draw x
                            // moves half the box width right of posX.
                            justifyShift = (float) posW / 2;
                            break;
                        case "2":
                            mPaint.setTextAlign(Paint.Align.RIGHT);
                            justifyShift = (float) posW;
                            break;
                        default:
                            // unknown alignment draws from x = 0
                            justifyShift = -posX;
                            break;
                    }

                    // The bottom limit uses the absolute height, so a negative h still bounds
                    // lines below posY.
                    float endY = posY + Math.abs(posH);

                    String tempString;
                    ArrayList<String> drawList = new ArrayList<>();

                    // Orientation 0 lays lines top to bottom. Any other value draws rotated
                    // columns, handled in the else branch.
                    if(orientation == 0)
                    {
                        startX = posX + justifyShift;
                        float offsetY = posY;
                        int seek = 0;
                        for (int counter = 0; counter < sourceText.length(); counter++)
                        {
                            // A line ends at each '\n' or at the last character. The newline
                            // itself is not drawn. Empty text produces no lines.
                            if (sourceText.charAt(counter) == '\n' || counter == sourceText.length() - 1)
                            {
                                if (sourceText.charAt(counter) == '\n')
                                    tempString = sourceText.substring(seek, counter);
                                else
                                    tempString = sourceText.substring(seek, counter + 1);
                                seek = counter + 1;

                                // offsetY is advanced before the check, so a line is kept only if
                                // its full height still fits above endY.
                                offsetY += (fontSize);
                                if (offsetY > endY) break;

                                float fontWidth = mPaint.measureText(tempString);
                                // Wrapping first estimates how many characters fit from the
                                // average character width. It then shrinks the count while the
                                // prefix is too wide, grows it while it fits, and steps back one.
                                // The result is the longest prefix no wider than posW. For
                                // example, 10 characters measuring 300 in a 100-wide box estimate
                                // 3 characters.
                                if (fontWidth > posW)
                                {
                                    // find shorter string  & trim prefix
                                    float  color1Width    = fontWidth / tempString.length();
                                    int    color1cnt      = (int) Math.floor(posW / color1Width);
                                    String visibleString = "";
                                    do
                                    {
                                        if (color1cnt > tempString.length())
                                            color1cnt = tempString.length();
                                        visibleString = tempString.substring(0, color1cnt);
                                        while (mPaint.measureText(visibleString) > posW)
                                        {
                                            color1cnt--;
                                            visibleString = tempString.substring(0, color1cnt);
                                        }
                                        while (mPaint.measureText(visibleString) <= posW)
                                        {
                                            color1cnt++;
                                            visibleString = tempString.substring(0, color1cnt);
                                        }
                                        color1cnt--;
                                        visibleString = tempString.substring(0, color1cnt);
                                        tempString = tempString.substring(color1cnt);
                                        drawList.add(visibleString);
                                        offsetY += (fontSize);
                                    } while (mPaint.measureText(tempString) > posW
                                            && offsetY <= endY);
                                    // The remainder after wrapping is kept only if another line
                                    // still fits.
                                    if(offsetY <= endY) drawList.add(tempString);
                                } else
                                    drawList.add(tempString);      // draw fullString
                            }
                        }

                        // Lines are collected first and drawn afterwards, so the block can be
                        // centered as a whole.
                        startY = posY + fontSize;

                        int listCnt = drawList.size();
                        if (verticalAlignCenter)
                        {
                            int lineStats_total = listCnt;
                            // For vertical centering, the unused height is split above and below.
                            // For example, posH=100, fontSize=20 and 3 lines shift startY down by
                            // (100-60)/2 = 20.
                            startY += ((Math.abs(posH) - (lineStats_total * fontSize)) / 2.0f);
                        }
                        for (int i = 0; i < listCnt; i++) {
                            mCanvas.drawText(drawList.get(i), startX, startY + i *fontSize, mPaint);
                        }
                    }
                    else
                    {
                        // Rotated text always draws from its anchor. The alignment chosen above
                        // has no effect here.
                        mPaint.setTextAlign(Paint.Align.LEFT);;
                        float originY = posY;
                        float fontWidth;
                        // Columns step leftwards from the box's right edge, one fontSize each.
                        // singleLine=1 centers a single column, and endY is set one fontSize left
                        // of it so only that column passes the limit. For example, posX=10,
                        // posW=60 and fontSize=20 give startY=50 and endY=30. The first column is
                        // at x=30, and the next one at x=10 stops.
                        if(singleLine == 1)
                        {
                            startY = posX + posW - Math.round((posW - fontSize) / 2.0f);
                            endY = startY - fontSize;
                        }
                        else
                        {
                            startY = posX + posW;
                            // In multi-column mode, columns stop once their x would fall left of
                            // posX+fontSize.
                            endY = posX + fontSize;
                        }
                        float offsetY = startY;
                        int seek = 0;
                        for (int counter = 0; counter < sourceText.length(); counter++)
                        {
                            if (sourceText.charAt(counter) == '\n' || counter == sourceText.length() - 1)
                            {
                                if (sourceText.charAt(counter) == '\n')
                                    tempString = sourceText.substring(seek, counter);
                                else
                                    tempString = sourceText.substring(seek, counter + 1);
                                seek = counter + 1;

                                offsetY -= (fontSize);
                                if (offsetY < endY) break;

                                fontWidth = mPaint.measureText(tempString);
                                // Rotated lines wrap against the box height, since the text runs
                                // down the column.
                                if (fontWidth > posH)
                                {
                                    // find shorter string  & trim prefix
                                    float  color1Width    = fontWidth / tempString.length();
                                    int    color1cnt      = (int) Math.floor(posW / color1Width);
                                    String visibleString = "";
                                    do
                                    {
                                        if (color1cnt > tempString.length())
                                            color1cnt = tempString.length();
                                        visibleString = tempString.substring(0, color1cnt);
                                        while (mPaint.measureText(visibleString) > posH)
                                        {
                                            color1cnt--;
                                            visibleString = tempString.substring(0, color1cnt);
                                        }
                                        while (mPaint.measureText(visibleString) <= posH)
                                        {
                                            color1cnt++;
                                            visibleString = tempString.substring(0, color1cnt);
                                        }
                                        color1cnt--;
                                        visibleString = tempString.substring(0, color1cnt);
                                        tempString = tempString.substring(color1cnt);
                                        // Each piece is rotated 90° about its own anchor, and the
                                        // canvas is restored so the rotation never carries over to
                                        // the next draw.
                                        mCanvas.save();
                                        mCanvas.rotate(90, offsetY, originY);
                                        mCanvas.drawText(visibleString, offsetY, originY, mPaint);
                                        mCanvas.restore();
                                        offsetY -= (fontSize);
                                    } while (mPaint.measureText(tempString) > posH
                                            && offsetY >= endY);
                                    if(offsetY >= endY)
                                    {
                                        mCanvas.save();
                                        mCanvas.rotate(90, offsetY, originY);
                                        mCanvas.drawText(tempString, offsetY, originY, mPaint);
                                        mCanvas.restore();

                                    }
                                } else
                                {
                                    // draw fullString
                                    mCanvas.save();
                                    mCanvas.rotate(90, offsetY, originY);
                                    mCanvas.drawText(tempString, offsetY, originY, mPaint);
                                    mCanvas.restore();

                                }
                            }
                        }

                    }
                }
            }
        }

        /**
         * Composes the on-screen preview. It fills white, scales the print area (rectBorderClip)
         * into rectPreviewClip, and overlays the outline at preview size. It then may write a
         * thumbnail and draws trim lines.
         */
        void drawPreview()
        {
            pCanvas.drawARGB(255, 255, 255, 255); // white background
            if (canvasBitmap != null && !canvasBitmap.isRecycled())
                pCanvas.drawBitmap(canvasBitmap, rectBorderClip, rectPreviewClip, mPaint);
            if (outlineBitmap != null && !outlineBitmap.isRecycled())
                pCanvas.drawBitmap(outlineBitmap, rectPreview, rectPreview, mPaint);
            if (previewBitmap != null)
            {
                // A thumbnail is written whenever goCanvasPreview is set, or otherwise when
                // previews aren't forced off and the frame is flagged as needing a new thumbnail.
                if( goCanvasPreview ||
                        (!AppInfo.forceNoCanvasPreview
                        && frameItem.thumbNeedUpdate
                        && !goCanvasPreview )
                  )
                {
                    File f = new File(imageItem.URL + "-frameThumb");
                    try
                    {
                        f.createNewFile();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        FileOutputStream fos = new FileOutputStream(f);
                        Bitmap thumbBitmap = null;
                        Matrix m = new Matrix();
                        m.postScale(0.5f, 0.5f);
                        // The crop depends on the border, and the Matrix halves it. For example, a
                        // 510x640 crop becomes a 255x320 thumbnail. Every crop reaches x or y 640,
                        // so previewBitmap must be at least that size or createBitmap throws.
                        switch (frameItem.layout.borderName)
                        {
                            case "canvas20x20-icon-1":
                            case "canvas20x20-icon-b":
                            case "canvas20x20-icon-y":
                            case "canvas20x20-icon-d":
                            case "canvas6_noframe":
                            case "canvas6_thinframe":
                            case "canvas6_thickframe":
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 65, 0, 510, 640, m, false);
                                break;
                            case "canvas20x30-icon-port1":
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 100, 0, 440, 640, m, false);
                                break;
                            case "canvas20x30-icon-land1":
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, 640, 640, m, false);
                                break;
                            case "canvas20x20-icon-3x1":
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, 640, 640, m, false);
                                break;
                            case "canvas20x30-icon-port3x1":
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, 640, 640, m, false);
                                break;
                            case "canvas20x30-icon-land3x1":
                                thumbBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, 640, 640, m, false);
                                break;
                            default:
                                break;
                        }
                        LibJPEG.compress(thumbBitmap , AppInfo.thumbIQ, fos);
                        fos.close();
                        // The frame points at the new thumbnail and clears its flag only after the
                        // file was written and closed. thumbUpdate records that a thumbnail
                        // changed.
                        frameItem.thumbURL = imageItem.URL + "-frameThumb";
                        frameItem.thumbNeedUpdate = false;
                        thumbUpdate = true;
                        if (thumbBitmap != null && !thumbBitmap.isRecycled()) thumbBitmap.recycle();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if(drawTrimLine)
            {
                // Four clip values are summed to detect a layout with no clip at all.
                float clipSum = frameItem.layout.clip[0] + frameItem.layout.clip[1] + frameItem.layout.clip[2] + frameItem.layout.clip[3];

                // startX, startY, stopX, Stop Y
                for (int counter = 0; counter < 4; counter++)
                {
                    // A trim line is drawn for each side with a positive clip. When all clips
                    // round to zero, all four lines are drawn.
                    if (frameItem.layout.clip[counter] > 0.0f || Math.round(clipSum) == 0)
                    {
                        // Values 0 and 1 of rectTrim are x positions of vertical lines spanning y
                        // from rectTrim[6] to rectTrim[7]. Values 2 and 3 are y positions of
                        // horizontal lines spanning x from rectTrim[4] to rectTrim[5].
                        if (counter < 2) pCanvas.drawLine(rectTrim[counter], rectTrim[6], rectTrim[counter], rectTrim[7], tPaint);
                        else pCanvas.drawLine(rectTrim[4], rectTrim[counter], rectTrim[5], rectTrim[counter], tPaint);
                    }
                }
            }
        }

        /**
         * Writes the print canvas as a JPEG named after the frame's order, zero-padded to three
         * digits (7 becomes "007.jpg"), under appPath/upload. It returns the file's size on disk.
         * The size is 0 if the directory couldn't be created and the file doesn't exist, since
         * File.length() returns 0 for a missing file.
         */
        long createUploadImage()
        {
            String uName = String.format("%03d.jpg",curFrameOrder);
            File uploadPath = new File(AppInfo.appPath + "/upload");
            File f = new File(AppInfo.appPath + "/upload/" + uName);
            boolean success = true;
            if (!uploadPath.exists())
                success = uploadPath.mkdirs();
            // Write errors are only printed. The returned size is whatever ended up on disk.
            if (success)
            {
                try
                {
                    f.createNewFile();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    FileOutputStream fos = new FileOutputStream(f);
                    LibJPEG.compress(canvasBitmap, jpegIQ, fos);
                    fos.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            return f.length();
        }

        /**
         * Releases every bitmap this view holds, then asks for a collection so the native pixel
         * memory can be reclaimed sooner.
         */
        void freeCanvas()
        {
            freeCanvasBitmap();
            freePreviewBitmap();
            freeBufferBitmap();
            freeBorderBitmap();
            freeAddOnBitmap();
            freeImageBitmap();
            freeRotateBitmap();
            freeOutlineBitmap();
            System.gc();
        }

        /**
         * Each free method can be called repeatedly. The field is nulled after recycling so later
         * null checks skip it. A bitmap recycled elsewhere keeps its non-null field.
         */
        void freeCanvasBitmap()
        {
            if (canvasBitmap != null && ! canvasBitmap.isRecycled())
            {
                canvasBitmap.recycle();
                canvasBitmap = null;
            }
        }

        void freePreviewBitmap()
        {
            if (previewBitmap != null && ! previewBitmap.isRecycled())
            {
                previewBitmap.recycle();
                previewBitmap = null;
            }
        }

        void freeBufferBitmap()
        {
            if (bufferBitmap != null && ! bufferBitmap.isRecycled())
            {
                bufferBitmap.recycle();
                bufferBitmap = null;
            }
        }

        void freeBorderBitmap()
        {
            if (borderBitmap != null && ! borderBitmap.isRecycled())
            {
                borderBitmap.recycle();
                borderBitmap = null;
            }
        }

        void freeAddOnBitmap()
        {
            if (addOnBitmap != null && ! addOnBitmap.isRecycled())
            {
                addOnBitmap.recycle();
                addOnBitmap = null;
            }
        }

        void freeImageBitmap()
        {
            if (imageBitmap != null && ! imageBitmap.isRecycled())
            {
                imageBitmap.recycle();
                imageBitmap = null;
            }
        }

        void freeRotateBitmap()
        {
            if (rotateBitmap != null && ! rotateBitmap.isRecycled())
            {
                rotateBitmap.recycle();
                rotateBitmap = null;
            }
        }

        void freeOutlineBitmap()
        {
            if (outlineBitmap != null && ! outlineBitmap.isRecycled())
            {
                outlineBitmap.recycle();
                outlineBitmap = null;
            }
        }

        /**
         * Decodes an asset into the field chosen by type. The outline uses its own decode options,
         * and the rest use fullDecode. An unknown type opens the asset but decodes nothing.
         */
        private void loadFromAsset(String path, String type)
        {
            InputStream ins = null;
            try
            {
                ins = assetManager.open(path);
                switch (type)
                {
                    case "border":
                        borderBitmap = BitmapFactory.decodeStream(ins, null, fullDecode);
                        break;
                    case "addon":
                        addOnBitmap = BitmapFactory.decodeStream(ins, null, fullDecode);
                        break;
                    case "outline":
                        outlineBitmap = BitmapFactory.decodeStream(ins, null, outlineDecode);
                        break;
                    case "image":
                        imageBitmap = BitmapFactory.decodeStream(ins, null, fullDecode);
                        break;
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            } finally
            {
                if (ins != null)
                {
                    try
                    {
                        ins.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Same as loadFromAsset but reads a file path through its descriptor. Only "border",
         * "addon" and "image" are handled here.
         */
        private void loadFromFile(String f, String type)
        {
            FileInputStream ins;
            try
            {
                File file = new File(f);
                ins = new FileInputStream(file);
                FileDescriptor fd = ins.getFD();
                switch (type)
                {
                    case "border":
                        borderBitmap = BitmapFactory.decodeFileDescriptor(fd, null, fullDecode);
                        break;
                    case "addon":
                        addOnBitmap = BitmapFactory.decodeFileDescriptor(fd, null, fullDecode);
                        break;
                    case "image":
                        imageBitmap = BitmapFactory.decodeFileDescriptor(fd, null, fullDecode);
                        break;
                }
                ins.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * A long press only raises the longPress flag. Whatever reads the flag decides what it means.
     */
    class LongPressListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public void onLongPress(MotionEvent e)
        {
            longPress = true;
        }
    }

    CanvasView mCanvas;

    boolean longPress;
    boolean drawTrimLine;
    boolean thumbUpdate;
    boolean goCanvasPreview;

}
