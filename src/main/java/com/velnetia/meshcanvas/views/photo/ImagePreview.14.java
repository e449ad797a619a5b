package com.velnetia.meshcanvas.views.photo;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AddressModels;
import com.velnetia.meshcanvas.models.AnimationModel;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ImagePreview extends nuPhotoPage {

    static View mView;
    RecyclerView mRecyclerViewP;
    PreviewAdapter mAdapterP;
    GalleryAdapter mAdapterG;
    Gson gson;

    FrameModels frameList;
    ImageModels imageList;
    AddressModels addressList;
    OrderModel order;
    FrameModels.FrameModel frameItem;
    ImageModels.ImageModel imageItem;


    String dataName;
    String uploadPath;
    String productGroup;
    String productName;

    int[] imageSet;
    Integer[] frameSet;
    int uploadFrameOrder;
    int frameSetIndex;

    int pageDelta;
    int pageNumMin;

    boolean upload;
    boolean changePage;

    boolean useJPServer;
    boolean userEditMode;
    boolean borderBarVisible;
    boolean canvasPreviewVisible;
    boolean showFilterAfterDraw;
    boolean textSettingVisible;

    int focusFrame;
    int focusImage;
    int curFrameOrder;

    int imgId;
    int curCtxIndex;


    void saveList() {
        Util.updateLog("Save image/frame list");
        Main.localStorageW.putString(productName + "ImageList", gson.toJson(imageList));
        // The frame list is stored as its JSON followed directly by frameList.lastId, so whatever
        // reads this key has to split the trailing id off before parsing.
        Main.localStorageW.putString(productName + "FrameList", gson.toJson(frameList) + frameList.lastId);
        Main.localStorageW.apply();
        // Any non-empty frame list marks the order as not finished; an empty list leaves the flag
        // as it was.
        if (frameList.size() > 0) {
            AppInfo.orderFinish = false;
        }
    }

    void uploadPrecheck() {
        Util.NewLog("ImagePreview", "Confirm Order");

        // useJPServer is true only when an active address exists and its countryCode equals "JP";
        // no addresses or no match for activeId both give false.
        if (addressList.size() > 0) {
            AddressModels.AddressModel temp = addressList.getById(addressList.activeId);
            if (temp != null) {
                useJPServer = temp.countryCode.equals("JP");
            } else useJPServer = false;
        } else useJPServer = false;

        int rand = (int) Math.floor(Math.random() * 100000);
        Date orderDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(orderDate);
        String tmpPath = Main.localStorage.getString(productName + "ImagePath", "");

        // The flag defaults to true, so the first run with no stored key forces a new path; it is
        // cleared right away so this branch runs once until something sets it again.
        if (Main.localStorage.getBoolean("resetImagePath", true)) {
            Main.localStorageW.putBoolean("resetImagePath", false).apply();
            // Files sent under the old path are not under the new one, so every frame has to be
            // uploaded again.
            frameList.forEach(new FrameModels.modelCallback() {
                @Override
                public void callback(FrameModels.FrameModel item) {
                    item.uploaded = false;
                }
            });
            uploadPath = order.initImagePath();
            Util.updateLog("Force auto generate image path " + uploadPath);
            Main.localStorageW.putString(productName + "ImagePath", uploadPath).apply();
        } else if (order.image_path.length() == 0) {
            if (tmpPath.length() == 0) {
                frameList.forEach(new FrameModels.modelCallback() {
                    @Override
                    public void callback(FrameModels.FrameModel item) {
                        item.uploaded = false;
                    }
                });
                uploadPath = order.initImagePath();
                Util.updateLog("Auto generate image path " + uploadPath);
                Main.localStorageW.putString(productName + "ImagePath", uploadPath).apply();
            } else {
                uploadPath = tmpPath;
                order.image_path = tmpPath;
                Util.updateLog("Use existed image path from local storage" + uploadPath);
            }
        } else {
            uploadPath = order.image_path;
            Util.updateLog("Use existed image path " + uploadPath);
        }

        if (frameList.size() > 0) {
            updateOrder();
            // A short order is blocked unless the receiver country, falling back to geoCountry and
            // then "US", is "JP" and AppInfo.singleJP is set.
            if (order.count < pageNumMin && (!Main.localStorage.getString("receiverCountry", Main.localStorage.getString("geoCountry", "US")).equals("JP") || !AppInfo.singleJP)) {
                Util.updateLog("Not enough images for " + uploadPath);
                // Photo-like groups show the minimum count; other groups show the shortfall, e.g.
                // pageNumMin 20 with order.count 14 shows 6.
                if (productGroup.equals("GROUP_PHOTO") || productGroup.equals("GROUP_MAGNET") || productGroup.equals("GROUP_CANVAS")) {
                    new Alert("alert")
                            .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_notEnoughPhoto, pageNumMin))
                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    abortUpload();
                                    if (!canvasPreviewVisible)
                                        showFilterAfterDraw = true;
                                    switchFrame(true);
                                }
                            }).show();
                } else {
                    new Alert("alert")
                            .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_notEnoughPage, pageNumMin - order.count))
                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    abortUpload();
                                    if (!canvasPreviewVisible)
                                        showFilterAfterDraw = true;
                                    switchFrame(true);
                                }
                            }).show();
                }

            } else {
                // Only sticker orders check text; a frame with no text entries or an empty first
                // entry makes noText true.
                boolean noText = productGroup.equals("GROUP_PHOTOSTICKER") && frameList.findIndex(new FrameModels.modelCallbackBoolean() {
                    @Override
                    public boolean callback(FrameModels.FrameModel item) {
                        return item.contentTxt.size() == 0 || item.contentTxt.get(0).text.length() == 0;
                    }
                }) != -1;
                boolean noTitle = false;
                boolean noBack = false;
                // Book covers other than book5 need at least three text entries on the first
                // frame. An empty entry 2 sets both flags and picks the spine wording; an empty
                // entry 0 alone picks the cover wording.
                if (productGroup.equals("GROUP_BOOK") && !productName.equals("book5")) {
                    noTitle = frameList.get(0).contentTxt.get(0).text.length() == 0;
                    if (frameList.get(0).contentTxt.get(2).text.length() == 0) {
                        noTitle = true;
                        noBack = true;
                    }
                }
                ArrayList<FrameModels.FrameModel> findEmpty = frameList.filter(new FrameModels.modelCallbackBoolean() {
                    @Override
                    public boolean callback(FrameModels.FrameModel item) {
                        // Only the slots covered by imgAreas count, and -1 marks an empty slot;
                        // contentImg must hold at least imgAreas.size() entries or subList throws.
                        return item.contentImg.subList(0, item.imgAreas.size()).indexOf(-1) != -1;
                    }
                });
                ArrayList<FrameModels.FrameModel> findUnchecked = frameList.filter(new FrameModels.modelCallbackBoolean() {
                    @Override
                    public boolean callback(FrameModels.FrameModel item) {
                        return !item.checked;
                    }
                });
                // Checks run in a fixed order (empty slots, unchecked pages, book title, sticker
                // text), and only the first problem found is reported per attempt.
                if (findEmpty.size() > 0) {
                    Util.updateLog("Empty frame found");
                    // Shown page numbers are index plus pageDelta joined by an ideographic comma,
                    // e.g. indexes 0 and 3 with pageDelta 1 give "1、4".
                    String indexList = (frameList.indexOf(findEmpty.get(0)) + pageDelta) + "";
                    for (int i = 1; i < findEmpty.size(); i++) {
                        indexList += "\u3001" + (frameList.indexOf(findEmpty.get(i)) + pageDelta);
                    }
                    new Alert("alert")
                            .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_emptyImageFound, indexList))
                            .show();
                    curFrameOrder = frameList.indexOf(findEmpty.get(0));
                    abortUpload();
                    switchFrame(true);
                } else if (findUnchecked.size() > 0 && !AppInfo.bypassUnchecked) {
                    Util.updateLog("Unchecked frame found");
                    String indexList = (frameList.indexOf(findUnchecked.get(0)) + pageDelta) + "";
                    // Below 50 frames, or for any group but photos, every unchecked page is listed
                    // and the user is sent back; larger photo orders get a confirm that lets them
                    // continue.
                    if (frameList.size() < 50 || !productGroup.equals("GROUP_PHOTO")) {
                        for (int i = 1; i < findUnchecked.size(); i++)
                            indexList += "\u3001" + (frameList.indexOf(findUnchecked.get(i)) + pageDelta);

                        showFilterAfterDraw = true;
                        curFrameOrder = frameList.indexOf(findUnchecked.get(0));
                        abortUpload();
                        new Alert("alert")
                                .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_uncheckImageFound, indexList))
                                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        // When the canvas preview is open, edit mode is turned on
                                        // and the preview is closed so the user lands on the
                                        // unchecked frame.
                                        if (canvasPreviewVisible) {
                                            userEditMode = true;
                                            switchFrame(true);
                                            toggleCanvasPreview();
                                        } else {
                                            switchFrame(true);
                                        }
                                    }
                                }).show();
                    } else {
                        // Large photo orders only show the first and last unchecked page
                        int endIndex = frameList.indexOf(findUnchecked.get(findUnchecked.size() - 1)) + pageDelta;
                        new Alert("confirm")
                                .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_uncheckImageIgnore, indexList, endIndex))
                                .setLeftButton(WordingModels.wordingCurrent.image_preview_ignore, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        Util.updateLog("User ignore preview check");
                                        prepareUpload();
                                    }
                                })
                                .setRightButton(WordingModels.wordingCurrent.image_preview_keepBrowse, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        curFrameOrder = frameList.indexOf(findUnchecked.get(0));
                                        abortUpload();
                                        switchFrame(true);
                                    }
                                }).show();
                    }
                } else if (noTitle) {
                    String page;
                    if (!noBack) {
                        page = WordingModels.wordingCurrent.image_preview_noTitleCover;
                        Util.updateLog("No book cover title");
                    } else {
                        page = WordingModels.wordingCurrent.image_preview_noTitleSpine;
                        Util.updateLog("No book back title");
                    }
                    new Alert("confirm")
                            .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_noTitleWarnMsg, page))
                            .setLeftButton(WordingModels.wordingCurrent.image_preview_noTitleGo, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Util.updateLog("User ignore book back title");
                                    prepareUpload();
                                }
                            })
                            .setRightButton(WordingModels.wordingCurrent.image_preview_noTitleBack, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    curFrameOrder = 0;
                                    abortUpload();
                                    switchFrame(true);
                                }
                            }).show();
                } else if (noText) {
                    Util.updateLog("No sticker text");
                    new Alert("alert")
                            .setMsg(WordingModels.wordingCurrent.image_preview_noTextWarnMsg)
                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    curFrameOrder = frameList.findIndex(new FrameModels.modelCallbackBoolean() {
                                        @Override
                                        public boolean callback(FrameModels.FrameModel item) {
                                            return item.contentTxt.get(0).text.length() == 0;
                                        }
                                    });
                                    abortUpload();
                                    switchFrame(true);
                                    textSettingVisible = false;
                                    toggleTextInput(true);
                                }
                            }).show();
                } else prepareUpload();
            }
        }
    }

    /**
     * Before uploading, any slot whose image id is no longer in imageList is cleared;
     * deleteCurrentImage reads frameItem and imgId from fields, so both are set before each call.
     */
    void prepareUpload() {
        int notExist;
        ArrayList<Integer> findCorrupt = new ArrayList<>();
        for (int i = 0; i < frameList.size(); i++) {
            frameItem = frameList.get(i);
            ArrayList<Integer> contentImg = frameItem.contentImg;
            notExist = 0;
            for (int j = 0; j < frameItem.imgAreas.size(); j++) {
                imageItem = imageList.getById(contentImg.get(j));
                if (imageItem == null) {
                    imgId = j;
                    deleteCurrentImage();
                    notExist = 1;
                }
            }

            // A frame is listed once even when several of its images are missing.
            if (notExist == 1) findCorrupt.add(i);
        }

        if (findCorrupt.size() > 0) {
            Util.updateLog("Corrupt images found");
            String indexList = (findCorrupt.get(0) + pageDelta) + "";
            for (int i = 1; i < findCorrupt.size(); i++) {
                indexList += "\u3001" + (findCorrupt.get(i) + pageDelta);
            }
            new Alert("alert")
                    .setMsg(String.format(Locale.US, WordingModels.wordingCurrent.image_preview_errorImageFound, indexList))
                    .show();
            abortUpload();
        } else if (AppInfo.disable_upload_dialog) {
            Util.updateLog("Start uploading image");
            if (borderBarVisible) toggleBorderBar();
            Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploading);
            uploadFrameOrder = 0;
            curFrameOrder = 0;
            if(mRecyclerViewP != null) {
                // The holder is null when position 0 is not laid out, so the thumb animation and
                // quantity view are only reset when it exists.
                CanvasPreviewViewHolder holder = (CanvasPreviewViewHolder) mRecyclerViewP.findViewHolderForAdapterPosition(0);
                if (holder != null) {
                    holder.thumb.clearAnimation();
                    holder.qtyHid.setVisibility(View.INVISIBLE);
                }
            }
            switchFrame(true);
        } else {
            new Alert("confirm")
                    .setMsg(WordingModels.wordingCurrent.image_preview_confirmUpload)
                    .setLeftButton(WordingModels.wordingCurrent.alert_cancel, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Util.updateLog("User cancels upload");
                            abortUpload();
                            if (!canvasPreviewVisible)
                                showFilterAfterDraw = true;
                            switchFrame(true);
                        }
                    })
                    .setRightButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Util.updateLog("Start uploading image");
                            if (borderBarVisible) toggleBorderBar();
                            Main.mSpinner.start(WordingModels.wordingCurrent.spinner_uploading);
                            uploadFrameOrder = 0;
                            curFrameOrder = 0;
                            if(mRecyclerViewP != null) {
                                CanvasPreviewViewHolder holder = (CanvasPreviewViewHolder) mRecyclerViewP.findViewHolderForAdapterPosition(0);
                                if (holder != null) {
                                    holder.thumb.clearAnimation();
                                    holder.qtyHid.setVisibility(View.INVISIBLE);
                                }
                            }
                            switchFrame(true);
                        }
                    }).show();
        }
    }

    /**
     * Works on the frameItem and imgId fields; an empty slot (-1) is left as is. Single-image
     * groups drop the frame, or clear everything when it is the last one; other groups empty the
     * slot and rebuild imageSet from the first imgAreas.size() entries.
     */
    void deleteCurrentImage() {
        ArrayList<Integer> contentImg = frameItem.contentImg;
        if (contentImg.get(imgId) == -1) return;

        // Single-image products drop the whole frame instead of emptying the slot
        if (productGroup.equals("GROUP_PHOTO") || productGroup.equals("GROUP_MAGNET") || productGroup.equals("GROUP_PHOTOSTICKER") || productGroup.equals("GROUP_CANVAS")) {
            if (frameList.size() == 1) {
                clearAll();
            } else {
                clearSingle(imgId);
            }
        } else {
            frameItem.transformImg.set(imgId, null);
            frameItem.rotateImg.set(imgId, 0);
            contentImg.set(imgId, -1);
            imageSet = new int[frameItem.imgAreas.size()];
            for (int i = 0; i < imageSet.length; i++) {
                imageSet[i] = contentImg.get(i);
            }
            curCtxIndex = -1;

            frameItem.contentImg = contentImg;
            updateFrameInCanvas();

            frameItem.uploaded = false;
            frameItem.thumbNeedUpdate = true;
            focusImage = imgId;
        }
    }

    /**
     * Replaces both lists with fresh instances and leaves the page through goPrev(false).
     */
    void clearAll() {
        frameList = FrameModels.resetInstance();
        imageList = ImageModels.resetInstance();
        goPrev(false);
    }

    /**
     * Does nothing without a current frame or when imgId is outside contentImg. The image and the
     * frame are removed by id, and frameItem is null afterwards.
     */
    void clearSingle(final int imgId) {
        if (frameItem == null || frameItem.contentImg == null || imgId >= frameItem.contentImg.size())
            return;
        final ImageModels.ImageModel tmpImage = imageList.getById(frameItem.contentImg.get(imgId));
        if (tmpImage != null)
            imageList.remove(new ImageModels.modelCallback() {
                @Override
                public boolean callback(ImageModels.ImageModel item) {
                    return item.id == tmpImage.id;
                }
            });
        frameList.remove(new FrameModels.modelCallbackBoolean() {
            @Override
            public boolean callback(FrameModels.FrameModel item) {
                return item.id == frameItem.id;
            }
        });
        frameItem = null;
        // When the removed frame was the last one, step back one, e.g. 5 frames with curFrameOrder
        // 4 leaves 4 frames and curFrameOrder 3.
        if (curFrameOrder == frameList.size()) curFrameOrder--;
        updateFrameInCanvas();
        // Upload file names come from the frame index, so removing a frame shifts the numbering
        // and every remaining frame has to be sent and redrawn again.
        frameList.forEach(new FrameModels.modelCallback() {
            @Override
            public void callback(FrameModels.FrameModel item) {
                item.uploaded = false;
                item.thumbNeedUpdate = true;
            }
        });
        if (canvasPreviewVisible) {
            // With the preview open, the adapter is refreshed after 150 ms instead of switching
            // frames.
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    if (mAdapterP != null) {
                        mAdapterP.clearAnimationAll();
                        mAdapterP.notifyDataSetChanged();
                    }
                }
            }, 150);
        } else switchFrame(true);
        if (mAdapterG != null) mAdapterG.notifyDataSetChanged();
    }

    /**
     * Clears both upload flags and animates the footer button; mView must hold a TextView tagged
     * "footerButton".
     */
    void abortUpload() {
        Util.updateLog("Abort upload");
        upload = false;
        changePage = false;
        TextView back = ((TextView) mView.findViewWithTag("footerButton"));
        back.startAnimation(AnimationModel.ButtonShineQ());
    }

    void uploadImage() {
        // Frames already uploaded are skipped
        if (frameList.get(uploadFrameOrder).uploaded) {
            // The name is the zero-padded frame index, e.g. frame 7 gives "007.jpg". Progress
            // counts the current frame as done, e.g. index 4 of 10 gives 50.
            dataName = String.format(Locale.getDefault(), "%03d.jpg", uploadFrameOrder);
            Main.mSpinner.update(Math.round(100f * (uploadFrameOrder + 1) / frameList.size()));
            Util.updateLog("Upload image " + dataName + " to " + uploadPath + " bypassed (already uploaded)");
            // curFrameOrder and uploadFrameOrder move forward together.
            curFrameOrder = ++uploadFrameOrder;
            if (uploadFrameOrder == frameList.size()) {
                // After the last frame the counter equals the list size, so curFrameOrder steps
                // back to the last valid index.
                curFrameOrder--;
                if (checkLog()) {
                    uploadLog();
                } else {
                    Main.mSpinner.stop();
                    abortUpload();
                    new Alert("alert")
                            .setMsg(WordingModels.wordingCurrent.image_preview_checkUplodErrorMsg)
                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Util.updateLog("Upload file check error");
                                    sendIntegrityErrorMail();
                                    // A failed check clears the image path and marks every frame
                                    // not uploaded, so the next attempt sends everything again.
                                    order.image_path = "";
                                    frameList.forEach(new FrameModels.modelCallback() {
                                        @Override
                                        public void callback(FrameModels.FrameModel item) {
                                            item.uploaded = false;
                                        }
                                    });
                                    uploadFrameOrder = 0;
                                    curFrameOrder = 0;
                                    switchFrame(true);
                                }
                            }).show();
                }
            } else if (++frameSetIndex < frameSet.length && Arrays.asList(frameSet).indexOf(uploadFrameOrder) != -1) {
                curFrameOrder = frameSet[frameSetIndex];
                focusFrame = curFrameOrder;
                prepareFrame(true);
            } else {
                switchFrameWhenReady();
            }
        } else if (productGroup.equals("GROUP_CANVAS")) {
            uploadOriginalFile();
        } else {
            checkFileSize();
        }
    }
}
