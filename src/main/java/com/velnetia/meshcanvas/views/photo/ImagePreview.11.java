package com.velnetia.meshcanvas.views.photo;

import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.ArrayList;

public class ImagePreview extends nuPhotoPage {

    FrameModels frameList;

    int curFrameOrder;

    FrameModels.FrameModel frameItem;

    ArrayList<BorderInfo> curBorderInfo;
    int[] outlineInfo;
    String productGroup;
    String productName;
    String defaultFont;
    String bookLayout;
    CanvasParam canvasParam;

    public interface listCallback {
        boolean callback(FrameModels.FrameModel item);
    }

    public interface listCallbackInt {
        int callback(int v);
    }

    int pageNumMax;
    int insertDelta;

    class BorderInfo{
        String image;
        String imagePure;
        ArrayList<FrameModels.Layout> layouts;
        int net;
        ArrayList<String> subBorder;
        int useCalendar;
    }

    class BorderSet{
        BorderSet(){}
        BorderSet( ArrayList<Integer> set, int setNum){
            this.set = set;
            this.setNum = setNum;
        }
        ArrayList<Integer> set;
        int setNum;
    }
    class FontInfo{
        String font;
        int size;
        String color;
        String align;
    }
    BorderSet curBorderSet;
    ImageModels imageList;
    ImageModels.ImageModel emptyImage;
    ArrayList<FrameModels.FrameModel> emptyFrame;
    ArrayList<FrameModels.FrameModel> updateFrame;
    FontInfo applyFont;

    class FitResult {
        FitResult(int fitId, int userFitId, int lastId) {
            this.fitId = fitId;
            this.userFitId = userFitId;
            this.lastId = lastId;
        }

        int fitId;
        int userFitId;
        int lastId;
    }

    void allocateImage(final int curImageId, int inputFrameOrdeer, boolean updateOnly, boolean duplicate, final BorderSet inputBorderSet, int forceLayout, int insertOrder) {
        String pageOrientation = null;
        // This is the order from before the call, never negative. It is restored at the end when
        // pages ran out before the images did.
        int recoverEnd = curFrameOrder < 0 ? 0 : curFrameOrder;
        BorderSet borderSet = inputBorderSet;
        curFrameOrder = inputFrameOrdeer;
        int idxInImage = imageList.findIndex(new ImageModels.modelCallback() {
            @Override
            public boolean callback(ImageModels.ImageModel md) {
                return md.id >= curImageId;
            }
        });
        if(idxInImage==-1)
            idxInImage = imageList.size();
        int idxInImageMax = imageList.size();
        int numPerPage = 1;
        int nextPageOrder = curFrameOrder;
        if(productGroup.equals("GROUP_CALENDAR")||productGroup.equals("GROUP_BOOK")) {
            if(frameList.size()<pageNumMax){
                pageOrientation = bookLayout;
                // For calendars and books that still have room, this lifts the image limit so
                // pages keep being made up to pageNumMax. Pages with no image left get emptyImage
                // and -1 in their slots.
                idxInImageMax = 99999;
            }
        }
        if(idxInImage==idxInImageMax)
            nextPageOrder = 0;

        // An update keeps the id of the frame at nextPageOrder. New frames take the highest id
        // plus one, or 0 when the list is empty.
        int frameId = updateOnly?frameList.get(nextPageOrder).id:(frameList.size()>0?frameList.maxBy(new FrameModels.modelCallbackInt() {
            @Override
            public int callback(FrameModels.FrameModel item) {
                return item.id;
            }
        })+1:0);

        boolean addOne = true;

        // Update frames come first, and addOne stops new pages from being added once they are
        // done. Otherwise, filling starts at the first page with a free slot.
        if(updateFrame.size()>0){
            curFrameOrder = frameList.indexOf(updateFrame.get(0));
            addOne = false;
        }else if(emptyFrame.size()>0){
            nextPageOrder = frameList.indexOf(emptyFrame.get(0));
            curFrameOrder = nextPageOrder;
        }
        // New pages are made while images remain and there is room, a free slot, or updateOnly is
        // set. Update frames force extra passes until all are used up, even when addOne is false.
        while(((idxInImage<idxInImageMax && (frameList.size()<pageNumMax||emptyFrame.size()>0||updateOnly))&&addOne)||updateFrame.size()>0) {
            FrameModels.FrameModel emptyFrameItem = null;
            if(emptyFrame.size()>0){
                emptyFrameItem = findFrame(emptyFrame, new listCallback() {
                    @Override
                    public boolean callback(FrameModels.FrameModel item) {
                        // A frame has a free slot if -1 appears among its first imgAreas.size()
                        // entries. contentImg must be at least that long.
                        return item.contentImg.subList(0,item.imgAreas.size()).indexOf(-1)!=-1;
                    }
                });
                if(emptyFrameItem!=null){
                    frameId = emptyFrameItem.id;
                    curFrameOrder = frameList.indexOf(emptyFrameItem);
                }else{
                    // With no free slot left, later passes append new pages, or stop at
                    // pageNumMax.
                    emptyFrame.clear();
                    if(frameList.size()<pageNumMax){
                        curFrameOrder = frameList.size();
                        frameId = frameList.maxBy(new FrameModels.modelCallbackInt() {
                            @Override
                            public int callback(FrameModels.FrameModel item) {
                                return item.id;
                            }
                        }) + 1;
                    }else{
                        break;
                    }
                }

            }
            FrameModels.FrameModel sourceFrame = null;
            if(updateFrame.size()>0){
                sourceFrame = updateFrame.get(0);
                // Each pass uses up one update frame, which bounds the loop.
                updateFrame.remove(0);

                frameId = sourceFrame.id;
                curFrameOrder = frameList.indexOf(sourceFrame);
                frameItem = sourceFrame;
            }

            String useOrientation = pageOrientation;
            //page index used to pick the border
            int parsePageIdx = insertOrder==0?curFrameOrder:frameList.size()-insertOrder+1;

            updateBorderPreset(parsePageIdx,false,false);
            // The first and last pages, and the "photo" orientation, keep the preset border.
            if(useOrientation!=null&&!useOrientation.equals("photo")&&!(parsePageIdx==0||parsePageIdx==pageNumMax-1)){
                String findName;
                if(parsePageIdx==1){
                    findName = "yearcal";
                } else if(parsePageIdx>=2&&parsePageIdx<=13){
                    int useYear = AppInfo.calendarInfo.startYear;
                    // This rolls past month 12 into the next year. For example, startMonth 11 on
                    // page 5 gives month 14, which becomes month 2 of the following year.
                    int useMonth = AppInfo.calendarInfo.startMonth+parsePageIdx-2;
                    while(useMonth>12){
                        useMonth-=12;
                        ++useYear;
                    }
                    // The year is zero-padded to 4 digits and the month to 2, so month 2 becomes
                    // "02".
                    findName = String.format("%04d",useYear)+String.format("%02d",useMonth);
                }else if(parsePageIdx>=14&&parsePageIdx<=34){
                    findName = "weekcal";
                }else if(parsePageIdx==pageNumMax-2){
                    findName = "book5-icon-00";
                }else{
                    findName = "icon-book5-small";
                }
                for (int tt = 0; tt < curBorderInfo.size(); ++tt) {
                    if (curBorderInfo.get(tt).imagePure.equals(findName)) {
                        // This writes into the shared border set, so the choice carries over to
                        // later pages and calls. If no name matches, entry 0 keeps its old value.
                        borderSet.set.set(0, tt);
                        break;
                    }
                }
                borderSet.setNum = 1;
            }else{
                // canvas6 keeps the border set passed in, when there is one.
                if(!updateOnly&&!(productName.equals("canvas6")&&borderSet!=null))
                    borderSet = curBorderSet;
            }

            // This keeps the stored border index within the border list.
            if(frameItem!=null&&frameItem.borderId>=curBorderInfo.size())
                frameItem.borderId = curBorderInfo.size()-1;
            // An update frame keeps its own border through a one-entry set.
            if(sourceFrame!=null){
                borderSet = new BorderSet();
                borderSet.set = new ArrayList<Integer>();
                borderSet.set.add(frameItem.borderId);
                borderSet.setNum = 1;
            }
            // The border cycles through the first setNum entries of the set by page index. For
            // example, setNum 3 and page 7 give entry 1. An entry of -1 falls back to entry 0.
            int bodrerId = borderSet.set.get(parsePageIdx%borderSet.setNum);
            if(bodrerId==-1)
                bodrerId = borderSet.set.get(0);

            ArrayList<Integer> contentImg = new ArrayList<Integer>();
            ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt = new ArrayList<FrameModels.FrameModel.ContentTxt>();
            ArrayList<FrameModels.FrameModel.FilterParams> filterImg = new ArrayList<FrameModels.FrameModel.FilterParams>();
            ArrayList<Integer> rotateImg = new ArrayList<Integer>();
            ArrayList<FrameModels.FrameModel.TransformImg> transformImg = new ArrayList<FrameModels.FrameModel.TransformImg>();
            int imgCount = 1;
            ArrayList<Integer> image_ISO = new ArrayList<Integer>();
            ArrayList<String> model_name = new ArrayList<String>();
            ArrayList<Integer> original_width = new ArrayList<Integer>();
            ArrayList<Integer> original_height = new ArrayList<Integer>();
            ArrayList<String> date_time = new ArrayList<String>();
            String orientation = "";
            // These lists are the frame's own objects, so growing them below changes the frame
            // directly.
            if(updateOnly||sourceFrame!=null){
                contentImg = frameItem.contentImg;
                contentTxt = frameItem.contentTxt;
                filterImg = frameItem.filterImg;
                rotateImg = frameItem.rotateImg;
                transformImg = frameItem.transformImg;
                imgCount = frameItem.count;
                image_ISO = frameItem.image_ISO;
                model_name = frameItem.model_name;
                original_width = frameItem.original_width;
                original_height = frameItem.original_height;
                date_time = frameItem.date_time;
                FrameModels.Layout frameLayout = null;
                if(forceLayout!=-1){
                    int forceMax = curBorderInfo.get(bodrerId).layouts.size();
                    // forceLayout wraps around the layout count. For example, 5 with 3 layouts
                    // gives layout 2.
                    if(forceLayout>=forceMax)
                        forceLayout = forceLayout%forceMax;
                    frameLayout = curBorderInfo.get(bodrerId).layouts.get(forceLayout);
                }else
                    frameLayout = curBorderInfo.get(bodrerId).layouts.get(0);
                int numPhotos = frameLayout.imgPos.size();

                // Lists only grow to match the layout's photo count; surplus entries from a larger
                // old layout are kept. New slots start empty, at 100 by 100.
                if(numPhotos!=contentImg.size()) {
                    if (numPhotos > contentImg.size()) {//add more
                        for (int addId = contentImg.size(); addId < numPhotos; ++addId) {
                            contentImg.add(-1);
                            filterImg.add(new FrameModels.FrameModel.FilterParams());
                            rotateImg.add(0);
                            transformImg.add(null);
                            image_ISO.add(0);
                            model_name.add("");
                            original_width.add(100);
                            original_height.add(100);
                            date_time.add("");
                        }
                    }
                }
                int startI = numPhotos;
                int EndI = frameItem.layout.imgPos.size();
                if(startI>EndI){
                    startI = frameItem.layout.imgPos.size();
                    EndI = numPhotos;
                }

                //look up the images between the old and the new layout size
                for (int ii = startI; ii < EndI; ++ii) {
                    if (contentImg.get(ii)!=-1)
                        imageList.getById(contentImg.get(ii));
                }
                ArrayList<FrameModels.Layout.TextPos> textPos = frameLayout.textPos;

                int textPosNum = textPos.size();
                if(textPosNum > contentTxt.size()){
                    FontInfo defaultFontInfo = new FontInfo();

                    for(int ii=contentTxt.size();ii<textPosNum;++ii){
                        final int[] listSize = frameLayout.textPos.get(ii).size;

                        String realAlign = "1";
                        String orientAlign = "1";
                        if(frameLayout.textPos.get(ii).orientation==0){
                            orientAlign = "0";
                        }
                        // In book5, inner pages get align "2", and the last page keeps "1"
                        // whatever the text orientation. photosticker always uses "2".
                        if(productName.equals("book5")){
                            if(parsePageIdx==frameList.size()-1);
                            else if(parsePageIdx>0&&parsePageIdx<frameList.size()-1)
                                realAlign = "2";
                            else
                                realAlign = orientAlign;
                        }else
                            realAlign = orientAlign;
                        if(productName.equals("photosticker"))
                            realAlign = "2";

                        if(applyFont!=null)
                            defaultFontInfo = applyFont;
                        else {
                            // This takes the middle entry of the size list: index 2 for both 5 and
                            // 4 entries.
                            defaultFontInfo.size = listSize[(int)Math.floor(listSize.length/2.0f)];
                            defaultFontInfo.font = defaultFont;
                            defaultFontInfo.color = "";
                            defaultFontInfo.align = realAlign;
                        }

                        final FontInfo finalDefaultFontInfo = defaultFontInfo;

                        // The callback scores each offered size by its distance from the default,
                        // so the nearest size is used.
                        contentTxt.add(new FrameModels.FrameModel.ContentTxt("",defaultFontInfo.font,minBy(textPos.get(ii).size, new listCallbackInt() {
                            @Override
                            public int callback(int v) {
                                return Math.abs(v-finalDefaultFontInfo.size);
                            }
                        }),defaultFontInfo.color,defaultFontInfo.align));
                    }
                }
                // The string holds one character per photo area. A rotation of 1 or 3 swaps P and
                // L; S is left as it is. findFitLayout matches layouts against this string.
                for(int tt=0;tt<numPhotos;++tt){
                    String imageOrientation = contentImg.get(tt)!=-1?imageList.getById(contentImg.get(tt)).orientation:emptyImage.orientation;
                    int isRotate = rotateImg.get(tt);
                    if(!imageOrientation.equals("S")&&(isRotate==1||isRotate==3)){
                        if(imageOrientation.equals("P"))
                            imageOrientation = "L";
                        else
                            imageOrientation = "P";
                    }
                    orientation += imageOrientation;
                }
            }else {
                // This never places more images than remain before idxInImageMax.
                if(idxInImage+numPerPage>idxInImageMax)
                    numPerPage = idxInImageMax-idxInImage;
                if(emptyFrameItem!=null) {//fill the free slots of an existing page
                    frameItem = emptyFrameItem;
                    bodrerId = emptyFrameItem.borderId;
                    // Setting setNum to the whole set length means the fallback further down tries
                    // no other border when an existing page is filled.
                    borderSet.setNum = borderSet.set.size();
                    contentImg = frameItem.contentImg;
                    contentTxt = frameItem.contentTxt;
                    filterImg = frameItem.filterImg;
                    rotateImg = frameItem.rotateImg;
                    transformImg = frameItem.transformImg;
                    imgCount = frameItem.count;
                    image_ISO = frameItem.image_ISO;
                    model_name = frameItem.model_name;
                    original_width = frameItem.original_width;
                    original_height = frameItem.original_height;
                    date_time = frameItem.date_time;
                    String curOrientation = "";
                    for(int tt=0;tt<frameItem.imgAreas.size();++tt){
                        String imageOrientation = contentImg.get(tt)!=-1?imageList.get(contentImg.get(tt)).orientation:emptyImage.orientation;
                        int isRotate = rotateImg.get(tt);
                        if(!imageOrientation.equals("S")&&(isRotate==1||isRotate==3)){
                            if(imageOrientation.equals("P"))
                                imageOrientation = "L";
                            else
                                imageOrientation = "P";
                        }
                        curOrientation += imageOrientation;
                    }
                    char[] orientationChars = curOrientation.toCharArray();
                    for (int ii = 0; ii < numPerPage; ++ii) {
                        // Each pass fills the first remaining -1 slot, so images go into free
                        // slots in order.
                        int emptyIdx = contentImg.indexOf(-1);
                        ImageModels.ImageModel curImageItem = idxInImage+ii<imageList.size()?imageList.get(idxInImage+ii):null;
                        if (curImageItem == null) {
                            curImageItem = emptyImage;
                            contentImg.set(emptyIdx, -1);
                        } else
                            contentImg.set(emptyIdx, curImageItem.id);
                        // orientationChars is indexed by slot, so this keeps the orientation
                        // string in step with the slot just filled.
                        orientationChars[emptyIdx] = curImageItem.orientation.charAt(0);

                        image_ISO.set(emptyIdx, curImageItem.image_ISO);
                        model_name.set(emptyIdx, curImageItem.model_name);
                        original_width.set(emptyIdx, curImageItem.original_width);
                        original_height.set(emptyIdx, curImageItem.original_height);
                        date_time.set(emptyIdx, curImageItem.text);

                        // filterImg and transformImg can be shorter than contentImg, so they are
                        // padded up to the slot being filled.
                        for (int jj = filterImg.size(); jj <= emptyIdx; ++jj)
                            filterImg.add(new FrameModels.FrameModel.FilterParams());
                        filterImg.set(emptyIdx, new FrameModels.FrameModel.FilterParams());
                        rotateImg.set(emptyIdx, 0);
                        for (int jj = 0; jj <= emptyIdx; ++jj) {
                            if (transformImg.size() - 1 < jj)
                                transformImg.add(null);
                        }
                    }
                    orientation = new String(orientationChars);
                } else {
                    frameItem = new FrameModels.FrameModel();
                    for (int ii = 0; ii < numPerPage; ++ii) {
                        ImageModels.ImageModel curImageItem = idxInImage+ii<imageList.size()?imageList.get(idxInImage+ii):null;
                        // Inserted pages always start blank.
                        if (curImageItem == null || insertOrder > 0) {
                            curImageItem = emptyImage;
                            contentImg.add(-1);
                        } else
                            contentImg.add(curImageItem.id);
                        orientation += curImageItem.orientation;

                        image_ISO.add(curImageItem.image_ISO);
                        model_name.add(curImageItem.model_name);
                        original_width.add(curImageItem.original_width);
                        original_height.add(curImageItem.original_height);
                        date_time.add(curImageItem.text);

                        filterImg.add(new FrameModels.FrameModel.FilterParams());
                        rotateImg.add(0);
                    }
                    imgCount = 1;
                }
            }

            BorderInfo curBorder = curBorderInfo.get(bodrerId);
            FitResult fitResult = findFitLayout(curBorder, orientation, updateOnly, duplicate, forceLayout,parsePageIdx);
            int curLayoutId = fitResult.fitId;
            int expectedId = fitResult.userFitId;
            int triedLayoutId = fitResult.lastId;

            // If the first border has no fitting layout, the borders past setNum are tried in
            // order. If none fits, the last layout tried in the first search is used.
            if(curLayoutId==-1){
                if(!updateOnly&&borderSet.setNum<borderSet.set.size()){
                    for(int newSet =borderSet.setNum;newSet<borderSet.set.size();++newSet) {
                        bodrerId = borderSet.set.get(newSet);
                        curBorder = curBorderInfo.get(bodrerId);
                        fitResult = findFitLayout(curBorder, orientation, updateOnly, duplicate, forceLayout,parsePageIdx);
                        curLayoutId = fitResult.fitId;
                        expectedId = fitResult.userFitId;
                        if(curLayoutId!=-1)
                            break;
                        curLayoutId = triedLayoutId;
                    }
                }else
                    curLayoutId = triedLayoutId;
            }
            // A layout matching the user's choice wins over the fitted one. Otherwise, transforms
            // are dropped when the layout type changes, because they belong to the old geometry.
            if(expectedId!=-1)
                curLayoutId = expectedId;
            else{
                if(curLayoutId==-1||!frameItem.layout.type.equals(curBorder.layouts.get(curLayoutId).type))
                    transformImg.clear();
            }

            FrameModels.Layout curLayout = curBorder.layouts.get(curLayoutId);
            curLayout.borderName = curBorder.imagePure;
            borderToOutline(curLayout,parsePageIdx);
            final float ratio = canvasParam.outlineRatio;
            final float ratio2 = canvasParam.borderRatio;
            int canvasWidth = curLayout.size.width;
            int canvasHeight = curLayout.size.height;
            ArrayList<FrameModels.FrameModel.ImgArea> imgAreas = new ArrayList<FrameModels.FrameModel.ImgArea>();
            for(int i=0;i<curLayout.imgPos.size();++i){
                float cropLeft = 0;
                float cropRight = 0;
                float cropTop = 0;
                float cropBottom = 0;
                float deltaX = 0;
                float deltaY = 0;
                // The image area is measured inside the clip margins (clip 0..3 are left, right,
                // top, bottom). For example, clip left 20 with x 15 gives cropLeft 5 and deltaX 0.
                if(curLayout.imgPos.get(i).x>curLayout.clip[0]){
                    deltaX = curLayout.imgPos.get(i).x - curLayout.clip[0];
                }else{
                    cropLeft = (curLayout.clip[0]) - curLayout.imgPos.get(i).x;
                }

                if (curLayout.imgPos.get(i).y > curLayout.clip[2]) {
                    deltaY = curLayout.imgPos.get(i).y - curLayout.clip[2];
                } else {
                    cropTop = (curLayout.clip[2]) - curLayout.imgPos.get(i).y;
                }

                if(canvasWidth-curLayout.clip[1]>curLayout.imgPos.get(i).x+curLayout.imgPos.get(i).w){
                    cropRight = 0;
                } else {
                    cropRight = curLayout.imgPos.get(i).x + curLayout.imgPos.get(i).w - canvasWidth + curLayout.clip[1];
                }
                if(canvasHeight-curLayout.clip[3]>curLayout.imgPos.get(i).y+curLayout.imgPos.get(i).h){
                    cropBottom = 0;
                } else {
                    cropBottom = curLayout.imgPos.get(i).y+curLayout.imgPos.get(i).h-canvasHeight + curLayout.clip[3];
                }

                // Offsets and sizes scale by borderRatio, then shift by the outline offset scaled
                // by outlineRatio.
                imgAreas.add(new FrameModels.FrameModel.ImgArea(deltaX*ratio2 + outlineInfo[0]*ratio, deltaY*ratio2 + outlineInfo[1]*ratio,(curLayout.imgPos.get(i).w-cropLeft-cropRight)*ratio2, (curLayout.imgPos.get(i).h-cropTop-cropBottom)*ratio2));
            }
            frameItem.id = frameId;
            frameItem.width = canvasWidth;
            frameItem.height = canvasHeight;
            frameItem.borderImg = new FrameModels.FrameModel.BorderImg(false,"");
            frameItem.addOnImg = "";
            frameItem.thumbURL = null;
            frameItem.thumbNeedUpdate = true;
            frameItem.borderId = bodrerId;
            frameItem.layout = curLayout;
            frameItem.layoutId = curLayoutId;
            frameItem.contentImg = contentImg;
            frameItem.filterImg = filterImg;
            frameItem.rotateImg = rotateImg;
            frameItem.transformImg = transformImg;
            frameItem.contentTxt = contentTxt;
            frameItem.imgAreas = imgAreas;
            frameItem.count = imgCount;
            frameItem.image_ISO = image_ISO;
            frameItem.model_name = model_name;
            frameItem.original_width = original_width;
            frameItem.original_height = original_height;
            frameItem.date_time = date_time;
            frameItem.checked = false;
            frameItem.uploaded = false;
            frameItem.lowRes = false;
            frameItem.needUpdate = false;

            // With updateOnly, only a single frame is rebuilt and nothing is added to the list.
            if(updateOnly)
                break;
            // Update and refill frames are already in the list, so only new frames are added.
            // Clearing frameItem makes the next pass build a new one.
            if(sourceFrame==null) {
                if(insertOrder==0)
                    frameList.add(frameItem);
                else
                    frameList.add(frameList.size() - insertOrder + 1, frameItem);
                frameItem = null;
                idxInImage += numPerPage;
                frameId += 1;
                curFrameOrder++;
            }
        }
        insertDelta = 0;

        emptyFrame.clear();
        // When pages hit pageNumMax with images left, the earlier order is restored. Otherwise the
        // view moves to the first page touched, shifted for insertion.
        if(curFrameOrder==pageNumMax&&idxInImage<imageList.size())
            curFrameOrder = recoverEnd;
        else if(insertOrder==0)
            curFrameOrder = nextPageOrder;
        else
            curFrameOrder = nextPageOrder - insertOrder + 1;

        // The order is clamped into the list's range before the frame is read.
        if(curFrameOrder<0)
            curFrameOrder = 0;
        if(curFrameOrder>=frameList.size())
            curFrameOrder = frameList.size()-1;
        updateBorderPreset(curFrameOrder,false,false);
        frameItem = frameList.get(curFrameOrder);

        updateFrameInCanvas();
    }
}
