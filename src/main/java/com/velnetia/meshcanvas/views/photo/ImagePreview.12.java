package com.velnetia.meshcanvas.views.photo;

import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.BorderColorInfo;
import com.velnetia.meshcanvas.models.ClipInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.ArrayList;
import java.util.Arrays;

public class ImagePreview extends nuPhotoPage {
    int defaultBorder, curFrameOrder, imgId, lastIdInFrame, curCtxIndex, focusFrame, focusImage, canvasNum, curCanvas, frameSetIndex, txtId;
    FrameModels frameList;
    FrameModels.FrameModel frameItem;
    ImageModels imageList;
    ImageModels.ImageModel imageItem, emptyImage;
    Integer[] frameSet;
    int[] imageSet, clipInfo, outlineInfo, textScroll;
    float[] canvasExtendRatio, addOnInfo;
    boolean goCanvasPreview, drawing, upload, updateAllFrames, updateBorder, userEditMode, canvasCrop, forceKeepBorderUI;

    String productGroup, borderPath;
    long switchStart, switchDiff;
    int  pageNumMax;
    ArrayList<Integer[]> frameInCanvas;
    ArrayList<BorderInfo> curBorderInfo, curBorderInfoCover, curBorderInfoPage, curBorderInfoBack;
    BorderSet curBorderSet;
    BorderBarAdapter mAdapter;
    int textContentUnitHeight;
    CanvasParam canvasParam;

    int[] curLayoutSetOdd, curLayoutSetEven;

    CanvasView mCanvas;

    class FitResult {
        int fitId, userFitId, lastId;
        FitResult(int fitId, int userFitId, int lastId) {
            this.fitId = fitId;
            this.userFitId = userFitId;
            this.lastId = lastId;
        }
    }

    /**
     * Picks layout indexes of bInfo for the frame at this order. fitId is the first candidate
     * whose condensed type equals mode (-1 if none), userFitId is the first candidate with exactly
     * the frame's type (-1 if none) and lastId is a candidate whose condensed type contains "S".
     */
    FitResult findFitLayout(BorderInfo bInfo, String mode, boolean mustSameType, boolean keepOriginalLayout, int singleLayout, int order) {
        int loopTimes = 0, bIndex = -1, userFitIndex = -1, lastFitIndex = -1;
        int curLayoutNums = bInfo.layouts.size();
        FrameModels.Layout frameLayout = frameItem.layout;
        String involotileImageName = "";
        ArrayList<Integer> tmpIndexInfo = new ArrayList<>();
        ArrayList<Integer> tmpIndexInfoS = new ArrayList<>();
        ArrayList<Integer> involotileLayoutSet = new ArrayList<>();

        if (singleLayout == -1) {
            if (productGroup.equals("GROUP_CALENDAR")) {
                // Calendar pages after the cover draw from the odd or even layout set unless the
                // first layout already holds more than one image.
                if (order == 0 || bInfo.layouts.get(0).imgPos.size() > 1) {
                    loopTimes = curLayoutNums;
                    involotileLayoutSet.clear();
                    for (int index = 0; index < loopTimes; index++) {
                        involotileLayoutSet.add(index);
                    }
                } else {
                    if (order % 2 == 1) {
                        involotileLayoutSet.clear();
                        for (int index = 0; index < curLayoutSetOdd.length; index++) {
                            involotileLayoutSet.add(curLayoutSetOdd[index]);
                        }
                    } else {
                        involotileLayoutSet.clear();
                        for (int index = 0; index < curLayoutSetEven.length; index++) {
                            involotileLayoutSet.add(curLayoutSetEven[index]);
                        }
                    }
                    loopTimes = involotileLayoutSet.size();
                }
            } else {
                loopTimes = curLayoutNums;
                involotileLayoutSet.clear();
                for (int index = 0; index < loopTimes; index++) {
                    involotileLayoutSet.add(index);
                }
            }
        } else {
            // An out-of-range singleLayout wraps, e.g. 5 with 3 layouts gives layout 2.
            if (singleLayout >= curLayoutNums) {
                singleLayout = singleLayout % curLayoutNums;
            }
            loopTimes = 1;
            involotileLayoutSet.clear();
            involotileLayoutSet.add(singleLayout);
        }

        // A frame that already holds several images keeps its own layout, and this overrides every
        // candidate set chosen above.
        if (keepOriginalLayout && frameLayout.imgPos.size() > 1) {
            loopTimes = 1;
            involotileLayoutSet.clear();
            involotileLayoutSet.add(frameItem.layoutId);
        }

        for (int index = 0; index < loopTimes; index++) {
            curLayoutNums = involotileLayoutSet.get(index);
            involotileImageName = "";
            // Keeps every second character of the type, e.g. "A-B-C" becomes "ABC".
            for (int k = 0; k < bInfo.layouts.get(curLayoutNums).type.length(); k = k + 2) {
                involotileImageName += bInfo.layouts.get(curLayoutNums).type.charAt(k);
            }
            if (mode.equals(involotileImageName)) {
                tmpIndexInfo.add(curLayoutNums);
            }
            if (involotileImageName.contains("S")) {
                tmpIndexInfoS.add(curLayoutNums);
            }
            // The break ends the scan, so candidates after the exact type match are never added to
            // the mode or "S" lists.
            if (!keepOriginalLayout && mustSameType && frameLayout.type.equals(bInfo.layouts.get(curLayoutNums).type)) {
                userFitIndex = curLayoutNums;
                break;
            }
        }
        if (tmpIndexInfo.size() > 0) {
            // Order rotates through the matches, e.g. 3 matches at order 4 picks the second.
            bIndex = tmpIndexInfo.get(order % tmpIndexInfo.size());
        }
        if (tmpIndexInfoS.size() > 0) {
            lastFitIndex = tmpIndexInfoS.get(order % tmpIndexInfoS.size());
        } else {
            // Without any "S" candidate the last scanned candidate is used.
            lastFitIndex = involotileLayoutSet.get(loopTimes - 1);
        }
        return new FitResult(bIndex, userFitIndex, lastFitIndex);
    }

    /**
     * Sets clipInfo, outlineInfo and canvasParam.borderRatio for one layout. Order -1 means the
     * current frame; odd and even orders are opposite book pages.
     */
    void borderToOutline(FrameModels.Layout frameLayout, int order) {

        if (order == -1) {
            order = curFrameOrder;
        }
        // find clip info
        // only book allow different clip size on left/right
        if (productGroup.equals("GROUP_BOOK")) {
            if (frameLayout.outlineNameL.length() > 0 && frameLayout.outlineNameR.length() > 0) {
                // Products 3/6 and 2/4 mirror each other, so an odd page takes the right clip on
                // one and the left clip on the other. Any other product keeps the previous
                // clipInfo.
                if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 6) {
                    if (order % 2 == 1) {
                        clipInfo = ClipInfo.book3.right;
                    } else {
                        clipInfo = ClipInfo.book3.left;
                    }
                } else if (ProductInfo.curProduct.productId == 2 || ProductInfo.curProduct.productId == 4) {
                    if (order % 2 == 1) {
                        clipInfo = ClipInfo.book2.left;
                    } else {
                        clipInfo = ClipInfo.book2.right;
                    }
                }
                // This runs after the side is chosen, so border 0 or product 5 always clears the
                // clip.
                if (frameItem.borderId == 0) {
                    clipInfo = new int[] {0, 0, 0, 0};
                } else {
                    if (ProductInfo.curProduct.productId == 5) {
                        clipInfo = new int[] {0, 0, 0, 0};
                    }
                }
            } else if (order == 0) {
                clipInfo = new int[] {0, 0, 0, 0};
            } else {
                if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 6) {
                    clipInfo = ClipInfo.book3.left;
                } else if (ProductInfo.curProduct.productId == 2 || ProductInfo.curProduct.productId == 4) {
                    clipInfo = ClipInfo.book2.left;
                }
            }
        }

        // find outline info
        int[] outlineItem;
       if (productGroup.equals("GROUP_BOOK") && frameLayout.clipL[0] >= 0 && frameLayout.clipR[0] >= 0) {
            if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 6) {
                if (order % 2 == 1) {
                    // This writes frameLayout.clip, and the size computation below reads it, so
                    // the side chosen here decides the clipped size.
                    frameLayout.clip = frameLayout.clipR;
                    outlineItem = frameLayout.outlineImgR;
                } else {
                    frameLayout.clip = frameLayout.clipL;
                    outlineItem = frameLayout.outlineImgL;
                }
            } else {
                if (order % 2 == 1) {
                    frameLayout.clip = frameLayout.clipL;
                    outlineItem = frameLayout.outlineImgL;
                } else {
                    frameLayout.clip = frameLayout.clipR;
                    outlineItem = frameLayout.outlineImgR;
                }
            }
        } else {
            if (ProductInfo.curProduct.productName.equals("book5")) {
                // keep book 5 exception
                if (order % 2 == 1) {
                    outlineItem = frameLayout.outlineImgL;
                } else {
                    outlineItem = frameLayout.outlineImgR;
                }
            } else {
                outlineItem = frameLayout.outlineImg;
            }
        }
        // compute border ratio, the smaller of the width and height ratios
        float bRatio, outlineRatio, sbWidth, sbHeight, wRatio, hRatio;
        outlineRatio = canvasParam.outlineRatio;
        // Example: outline 1000x800, outlineRatio 0.5 and clipped size 2000x1000 give 0.25 and
        // 0.4, so the border ratio is 0.25.
        sbWidth = frameLayout.size.width - frameLayout.clip[0] - frameLayout.clip[1];
        sbHeight = frameLayout.size.height - frameLayout.clip[2] - frameLayout.clip[3];
        wRatio = (float) outlineItem[2] * outlineRatio / sbWidth;
        hRatio = (float) outlineItem[3] * outlineRatio / sbHeight;
        if (wRatio < hRatio) {
            bRatio = wRatio;
        } else {
            bRatio = hRatio;
        }
        canvasParam.borderRatio = bRatio;
        outlineInfo = outlineItem;
    }

    /**
     * Each frame gets its own canvas. An empty list leaves canvasNum unchanged.
     */
    void updateFrameInCanvas() {
        int numSet = frameList.size();
        frameInCanvas.clear();
        if (numSet > 0) {
            canvasNum = numSet;
            for (int index = 0; index < canvasNum; index++) {
                frameInCanvas.add(new Integer[]{index});
            }
        }
        genPageNameList();
    }

    /**
     * Order 0 or less uses the cover borders, the last page (order + 1 == pageNumMax) uses the
     * back borders, and every other page uses the page borders. An empty list leaves the current
     * borders in place.
     */
    void updateBorderPreset(final int order, final boolean skipFrameUpdate, final boolean editAllFrame) {
        // update border according to page number
        if (order <= 0) {
            if (curBorderInfoCover.size() > 0 && !curBorderInfo.equals(curBorderInfoCover)) {
                curBorderInfo = curBorderInfoCover;
                updateBorder = true;
            }
        } else if (order + 1 == pageNumMax) {
            if (curBorderInfoBack.size() > 0 && !curBorderInfo.equals(curBorderInfoBack)) {
                curBorderInfo = curBorderInfoBack;
                updateBorder = true;
            }
        } else {
            if (curBorderInfoPage.size() > 0 && !curBorderInfo.equals(curBorderInfoPage)) {
                curBorderInfo = curBorderInfoPage;
                updateBorder = true;
            }
        }
        if (updateBorder) {
            updateBorderSet();
            if (mAdapter != null) {
                // The adapter is notified on the UI thread. This is posted and returns at once, so
                // the frame below may be prepared before the bar refreshes.
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
            if (upload && skipFrameUpdate && forceKeepBorderUI) {
                if (editAllFrame) {
                    prepareFrameCallback();
                }
            } else {
                if (editAllFrame) {
                    prepareFrameCallback();
                }
            }
        } else {
            if (editAllFrame) {
                prepareFrameCallback();
            }
        }
    }

    /**
     * Builds curBorderSet as indexes into curBorderInfo for the names in the selected border
     * color's set. A setNum of -1 means the whole set length is used.
     */
    void updateBorderSet() {
        ArrayList<BorderColorInfo.BorderColor> colorList = BorderColorInfo.border.get(ProductInfo.curProduct.id);
        String[] rawBorderSet;
        int borderSetNum, index, tmpIndex;
        rawBorderSet = colorList.get(defaultBorder).set;
        if (colorList.get(defaultBorder).setNum != -1) {
            borderSetNum = colorList.get(defaultBorder).setNum;
        } else {
            borderSetNum = rawBorderSet.length;
        }
        // The page set replaces the default set only while page borders are active and the page
        // set is not empty.
        if (curBorderInfo.equals(curBorderInfoPage) && colorList.get(defaultBorder).pageSet.length != 0) {
            rawBorderSet = colorList.get(defaultBorder).pageSet;
            if (colorList.get(defaultBorder).pageSetNum != -1) {
                borderSetNum = colorList.get(defaultBorder).pageSetNum;
            } else {
                borderSetNum = rawBorderSet.length;
            }
        }
        curBorderSet = new BorderSet();
        ArrayList<Integer> bIndex = new ArrayList<>();
        for (int jndex = 0; jndex < rawBorderSet.length; jndex++) {
            tmpIndex = -1;
            for (int k = 0; k < curBorderInfo.size(); k++) {
                // Duplicate names resolve to the first match, and names with no match are dropped.
                if (curBorderInfo.get(k).imagePure.equals(rawBorderSet[jndex])) {
                    tmpIndex = k;
                    break;
                }
            }
            if (tmpIndex != -1) {
                index = tmpIndex;
                bIndex.add(index);
            }
        }
        // With no match at all the set falls back to border 0, so it is never empty.
        if (bIndex.size() == 0) {
            bIndex.clear();
            bIndex.add(0);
        }
        curBorderSet.set = bIndex;
        curBorderSet.setNum = borderSetNum;
    }

    /**
     * Does nothing while a frame is drawing, so repeated calls cannot start overlapping draws.
     */
    void switchFrame(boolean toFirst) {
        if (!drawing) {
            if (!upload && !goCanvasPreview) {
                // The spinner starts on the first switch or when the previous switch took at least
                // the threshold.
                if (switchStart == 0 || switchDiff >= AppInfo.spinnerThreshold) {
                    Main.mSpinner.start();
                }
                switchStart = System.currentTimeMillis();
            }
            if (toFirst) {
                focusFrame = curFrameOrder;
                // If no canvas holds the current frame, curCanvas keeps its previous value.
                for (int index = 0; index < canvasNum; index++) {
                    if (Arrays.asList(frameInCanvas.get(index)).indexOf(curFrameOrder) != -1) {
                        curCanvas = index;
                        break;
                    }
                }
                frameSet = frameInCanvas.get(curCanvas);
            } else {
                frameSet = frameInCanvas.get(curCanvas);
                focusFrame = frameSet[frameSet.length - 1];
            }
            drawing = true;
            updateAllFrames = true; //  update all frame or current frame
            frameSetIndex = 0;
            // Drawing always starts at the first frame of the set, whichever frame gets focus.
            curFrameOrder = frameSet[frameSetIndex]; // get first frame in set
            prepareFrame(false);
        }
    }

    void prepareFrame(boolean lastFrame) {
        if (frameSet != null && frameSet.length > 0) {
            // The last frame of the set, or an explicit lastFrame, is prepared with
            // skipFrameUpdate set.
            if (frameSetIndex != frameSet.length - 1 && !lastFrame) {
                updateBorderPreset(curFrameOrder, false, true);
            } else {
                updateBorderPreset(curFrameOrder, true, true);
            }
        }
    }

    void prepareFrameCallback() {
        frameItem = frameList.get(curFrameOrder);
        drawFrame(false);
    }

    void drawFrame(boolean keepLastImg) {
        txtId = 0;
        FrameModels.Layout frameLayout = frameItem.layout;
        // Only these layout sids set extend ratios, and any other sid keeps the previous values.
        // With ratio 1 the formula 3r / (2r + 1) gives 1.
        if (canvasCrop) {
            switch (frameItem.layout.sid) {
                case (8040):
                    canvasExtendRatio[0] = AppInfo.canvas2_ratio_L;
                    canvasExtendRatio[1] = 0.9817f;
                    canvasExtendRatio[2] = 1;
                    break;

                case (8041):
                    canvasExtendRatio[0] = AppInfo.canvas2_ratio_L;
                    canvasExtendRatio[1] = 0.9817f;
                    canvasExtendRatio[2] = 0;
                    break;

                case (8042):
                    canvasExtendRatio[0] = 3 * AppInfo.canvas2_ratio_S / (2 * AppInfo.canvas2_ratio_S + 1);
                    canvasExtendRatio[1] = 1.0186f;
                    canvasExtendRatio[2] = 0;
                    break;

                case (8043):
                    canvasExtendRatio[0] = 3 * AppInfo.canvas2_ratio_L / (2 * AppInfo.canvas2_ratio_L + 1);
                    canvasExtendRatio[1] = 0.9817f;
                    canvasExtendRatio[2] = 0;
                    break;

                case (8020):
                    canvasExtendRatio[0] = AppInfo.canvas2_ratio_S;
                    canvasExtendRatio[1] = 1;
                    canvasExtendRatio[2] = 0;
                    break;

                case (8021):
                    canvasExtendRatio[0] = 3 * AppInfo.canvas2_ratio_S / (2 * AppInfo.canvas2_ratio_S + 1);
                    canvasExtendRatio[1] = 1;
                    canvasExtendRatio[2] = 0;
                    break;

                default:
                    break;
            }
        }
        if (keepLastImg) {
            focusImage = imgId;
        } else {
            // Without keepLastImg the focus starts on the last image area.
            focusImage = frameItem.imgAreas.size() - 1;
        }
        borderToOutline(frameLayout, -1);
        // Text and its scroll range are prepared only for the focused frame, e.g. 4 text lines at
        // unit height 50 give a range of 0 to 200.
        if (focusFrame == curFrameOrder) {
            prepareText();
            textScroll = new int[] {0, textContentUnitHeight * frameItem.contentTxt.size()};
        }
        if (userEditMode) {
            frameItem.checked = true;
        }
        // select border
        int m, n, borderOrder;
        curCtxIndex = -1;
        // if border name is given, check name first
        // if border name is not given, check image name
        // the first match wins; without a match the first border is used
        boolean keepOriginal = false;
        borderOrder = 0;
        // A border name is matched against imagePure, otherwise the layout image is matched
        // against every layout of each border. The first match wins.
        for (m = 0; m < curBorderInfo.size(); m++) {
            ArrayList<FrameModels.Layout> tmpLayouts = curBorderInfo.get(m).layouts;
            if (frameLayout.borderName.length() == 0) {
                for (n = 0; n < tmpLayouts.size(); n++) {
                    if (frameLayout.image.equals(tmpLayouts.get(n).image)) {
                        keepOriginal = true;
                        borderOrder = m;
                        break;
                    }
                }
                if (keepOriginal) {
                    break;
                }
            } else if (frameLayout.borderName.equals(curBorderInfo.get(m).imagePure)) {
                borderOrder = m;
                keepOriginal = true;
                break;
            }
        }
        m = borderOrder;
        frameItem.borderId = m;
        boolean useNet = curBorderInfo.get(m).net == 1;
        // Without a match, border 0 is recorded but the image is still loaded from the network
        // path.
        if (!keepOriginal) {
            // border not found
            new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_net_border_not_found).show();
            useNet = true;
        }
        frameItem.borderImg = new FrameModels.FrameModel.BorderImg(useNet, getBorderName(useNet, frameLayout.image));
        // use calendar is exception
        final String tmpBorderName = curBorderInfo.get(m).imagePure;
        boolean useCalendar;
        // && binds tighter than ||, so the calendar group needs a page after the cover while the
        // other two conditions apply to any product.
        if (productGroup.equals("GROUP_CALENDAR") && curFrameOrder > 0 || curBorderInfo.get(m).useCalendar == 1 || tmpBorderName.contains("yearcal")) {
            useCalendar = true;
        } else {
            useCalendar = false;
        }
        // prepare addON image if any
        String addOnFileName = "";
        if (useCalendar) {
            String iType;
            String mSuffix = "C", dSuffix = "D";
            int mTmp = 0, yTmp = 0, iTypeIndex;
            if (productGroup.equals("GROUP_CALENDAR")) {
                // calendar exception
                yTmp = AppInfo.calendarInfo.startYear;
                // Math.round rounds halves up, so two pages share a month. Example: start month 11
                // at order 5 gives 11 + 3 - 1 = 13, which the loop below turns into month 1 of the
                // next year.
                mTmp = AppInfo.calendarInfo.startMonth + Math.round((float) curFrameOrder / 2 ) - 1;
                // Old-type image names must be at least 22 characters long and new-type names at
                // least 12. Otherwise substring throws.
                if (frameLayout.image.substring(0, 7).equals("nuphoto")) {
                    // old type
                    iTypeIndex = Arrays.asList(AppInfo.calendarInfo.typeNameOld).indexOf(frameLayout.image.substring(18, 22));
                    // Old type indexes above 3 all share the fourth prefix and position.
                    if (iTypeIndex > 3) {
                        iTypeIndex = 3;
                    }
                } else {
                    // new type
                    iTypeIndex = Arrays.asList(AppInfo.calendarInfo.typeName).indexOf(frameLayout.image.substring(10, 12));
                }
                iType = AppInfo.calendarInfo.prefix[iTypeIndex];
                addOnInfo = new float[] {AppInfo.calendarInfo.xPos[iTypeIndex], AppInfo.calendarInfo.yPos[iTypeIndex], 1};
                if (AppInfo.calendarInfo.useLunar) {
                    mSuffix = "C";
                } else {
                    mSuffix = "D";
                }
                // update exceed month date
                while (mTmp > 12) {
                    mTmp = mTmp - 12;
                    yTmp = yTmp + 1;
                }
            } else {
                if (curBorderInfo.get(m).useCalendar == 1) {
                    // The border name must start with a four-digit year and a two-digit month, or
                    // parseInt throws.
                    yTmp = Integer.parseInt(tmpBorderName.substring(0, 4));
                    mTmp = Integer.parseInt(tmpBorderName.substring(4, 6));
                    // An unlisted image code gives an empty type and keeps the previous addOnInfo.
                    switch (frameLayout.image.substring(4, 8)) {
                        case ("9261"):
                        case ("9262"):
                        case ("9263"):
                            addOnInfo = new float[] {0, -12, 0.84f};
                            iType = "Back";
                            break;
                        case ("9264"):
                            addOnInfo = new float[] {97, 1902, 0.84f};
                            iType = "Square";
                            break;
                        case ("9265"):
                            addOnInfo = new float[] {77, 1270, 0.84f};
                            iType = "Landscape";
                            break;
                        default:
                            iType = "";
                            break;
                    }
                } else {
                    // Zero-padded, e.g. month 3 is written as "03".
                    addOnFileName = "cal_"       // cal_
                            + String.format("%04d", AppInfo.calendarInfo.startYear) // YYYY
                            + String.format("%02d", AppInfo.calendarInfo.startMonth) // MM
                            + ".png";
                    iType = "";
                    addOnInfo = new float[] {31, 66, 1};
                }

            }
            if (addOnFileName.length() == 0) {
                addOnFileName = iType                       // (type index)
                        + "_"                                      // _
                        + yTmp;                          // YYYY
                // "Back" gives "Back_<year>03.png" for month 3. Other types give
                // "<type>_<year>_03_C_text.png", and "Square" always uses "D".
                if (iType.equals("Back")) {
                    addOnFileName = addOnFileName +
                            String.format("%02d", mTmp)          // MM
                            + ".png";
                } else {
                    if (iType.equals("Square")) {
                        mSuffix = dSuffix;
                    }
                    addOnFileName = addOnFileName + "_"
                            + String.format("%02d", mTmp) + "_"          // MM_
                            + mSuffix                                  // C or D
                            + "_text.png";
                }
            }
            frameItem.addOnImg = "addOn/" + addOnFileName;
        } else {
            frameItem.addOnImg = "";
         }
        // The border loads off the calling thread, so drawFrame returns before it is ready.
        // frameItem is read only when the thread runs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mCanvas.loadBorder(frameItem.borderImg.net, frameItem.borderImg.name, frameItem.addOnImg);
            }
        });
        thread.start();
    }

    void loadBorderDone() {
        imgId = 0;
        // contentImg must hold at least as many entries as imgAreas. Images are then loaded
        // starting from slot 0.
        imageSet = new int[frameItem.imgAreas.size()];
        for (int index = 0; index < imageSet.length; index++) {
            imageSet[index] = frameItem.contentImg.get(index);
        }
        lastIdInFrame = frameItem.imgAreas.size() - 1;
        loadImages();
    }

    String getBorderName(boolean inCloud, String imageName) {
        // Cloud borders are placed under borderPath and local ones under "border/".
        if (inCloud) {
            final String path = borderPath + "/";
            return path + imageName;
        } else {
            return "border/" + imageName;
        }
    }

    void loadImages() {
        int imgIndex = imageSet[imgId];
        Util.updateLog("Load image #" + imgIndex + " on frame #" + curFrameOrder + " image box #" + imgId);
        // Slot -1 is unused and shows the empty image.
        if (imgIndex != -1) {
            // load image by slot info
            imageItem = imageList.getById(imageSet[imgId]);
        } else {
            // no use this image slot, load default
            imageItem = emptyImage;
        }
        mCanvas.loadImage(imageItem.URL);
        prepareImage();
    }

    void prepareImage() {
        FrameModels.Layout frameLayout = frameItem.layout;
        rotateImage(frameItem.rotateImg.get(imgId));
        drawImage(frameLayout, 0, true);
    }

    class BorderSet {
        ArrayList<Integer> set;
        int setNum;

        BorderSet() {}

        BorderSet(ArrayList<Integer> setInfo, int setNumResult) {
            this.set = setInfo;
            this.setNum = setNumResult;

        }
    }

    class BorderInfo {
        String imagePure, image;
        ArrayList<FrameModels.Layout> layouts;
        int useCalendar, net;
        ArrayList<String> subBorder;
    }
}
