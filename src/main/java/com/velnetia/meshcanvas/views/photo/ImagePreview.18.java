package com.velnetia.meshcanvas.views.photo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Patterns;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.components.PicassoView;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AddressModels;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.CountryInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.PaymentModels;
import com.velnetia.meshcanvas.models.ProductInfo;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import com.squareup.picasso.PicassoTool;
import java.util.ArrayList;
import java.util.Arrays;

public class ImagePreview extends nuPhotoPage {
    String productGroup, productName;

    //Preview variables
    static View mView;
    boolean thumbReady;
    boolean filterBarVisible, canvasPreviewVisible, thumbGalleryVisible, goRearrangeFirst, goCanvasPreview, changePage, upload, drawing, drawingUI, forceKeepBorderUI, textInputVisible, textSettingVisible, bypassCheck, useFullName;
    int curFrameOrder, canvasNum, curCanvas;
    ArrayList<BorderInfo> curBorderInfo, curBorderInfoCover, curBorderInfoBack;
    ArrayList<ArrayList<Integer>> matchInfo;
    FrameModels.FrameModel frameItem;
    PreviewAdapter mAdapterP;
    GalleryAdapter mAdapterG;
    BorderBarAdapter mAdapter;
    CanvasView mCanvas;
    RecyclerView mRecyclerViewG;
    String[] pageNameList;
    FrameModels frameList;
    AddressModels addressList;
    PaymentModels paymentList;

    /**
     * A group of border ids plus a count. Every call here passes one id with setNum 1.
     */
    class BorderSet {
        ArrayList<Integer> set;
        int setNum;
        BorderSet(){}
        BorderSet(ArrayList<Integer> innerSet, int innerNum) {set = innerSet; setNum = innerNum;}
    }

    void navigatePrev() {
        if (!drawing && !drawingUI && checkStickerText()) {
            if (mAdapterG != null) mAdapterG.removeBorder(curCanvas);
            // Index wraps around, so with canvasNum 3, previous from 0 goes to 2.
            if (--curCanvas < 0) curCanvas = canvasNum - 1; //Switch to previous canvas
            if (mAdapterG != null) mAdapterG.addBorder(curCanvas);
            // The scroll is posted so it runs after the gallery lays out. It reads curCanvas when
            // it runs.
            if (mRecyclerViewG != null && curCanvas < mAdapterG.getItemCount() && thumbGalleryVisible) mRecyclerViewG.post(new Runnable() { @Override public void run() { mRecyclerViewG.getLayoutManager().scrollToPosition(curCanvas); } });
            Util.updateLog("Switch to previous canvas (#" + curCanvas + ")");

            saveList();
            switchFrame(false);
        }
    }

    void navigateCur() {
        if (!drawing && !drawingUI && checkStickerText()) {
            // Clamps an index left out of range without moving the gallery border.
            if (curCanvas < 0) curCanvas = canvasNum - 1; //Keep current canvas index in range
            if (curCanvas >= canvasNum) curCanvas = 0;
            if (mRecyclerViewG != null && curCanvas < mAdapterG.getItemCount() && thumbGalleryVisible) mRecyclerViewG.post(new Runnable() { @Override public void run() { mRecyclerViewG.getLayoutManager().scrollToPosition(curCanvas); } });
            Util.updateLog("Switch to canvas (#" + curCanvas + ")");

            saveList();
            switchFrame(false);
        }
    }

    void navigateNext() {
        if (!drawing && !drawingUI && checkStickerText()) {
            if (mAdapterG != null) mAdapterG.removeBorder(curCanvas);
            if (++curCanvas >= canvasNum) curCanvas = 0; //Switch to next canvas
            if (mAdapterG != null) mAdapterG.addBorder(curCanvas);
            if (mRecyclerViewG != null && curCanvas < mAdapterG.getItemCount() && thumbGalleryVisible) mRecyclerViewG.post(new Runnable() { @Override public void run() { mRecyclerViewG.getLayoutManager().scrollToPosition(curCanvas); } });
            Util.updateLog("Switch to next canvas (#" + curCanvas + ")");

            saveList();
            switchFrame(false);
        }
    }

    /**
     * Photo stickers cannot leave a frame whose first text is empty. The alert reopens text input.
     */
    boolean checkStickerText() {
        if (productGroup.equals("GROUP_PHOTOSTICKER") && frameItem.contentTxt.get(0).text.length() == 0) {
            Util.updateLog("No sticker text when navigating");
            new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_noTextWarnMsg).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() { @Override public void onClick() { textSettingVisible = false; toggleTextInput(true); } }).show();
            return false;
        } else return true;
    }

    void goAlbum() {
        // While text input is open, back only commits the text and closes the input.
        if (textInputVisible) {
            updateText();
            closeTextInput();
        } else {
            // Every frame is marked for upload again, while its thumbnail state is kept.
            frameList.forEach(new FrameModels.modelCallback() { @Override public void callback(FrameModels.FrameModel item) {
                item.uploaded = false;
                //NOTICE: left thumbNeedUpdate unchanged
            }});

            goPrev(false);
        }
    }

    //Set skipCanvasPreview to true to skip canvas preview
    void goPrev(boolean skipCanvasPreview) {
        // The first back press opens the canvas preview. Back from the preview, or when the
        // preview is disabled, replacing, empty or skipped, leaves for the album and drops the
        // saved image path.
        if (AppInfo.forceNoCanvasPreview || (!AppInfo.forceNoCanvasPreview && canvasPreviewVisible) || ImageModels.getReplaceIdSet() != null || frameList.size() == 0 || skipCanvasPreview) {
            saveList();
            stopKeyboardListener();
            mCanvas.freeCanvas();
            Main.localStorageW.remove(productName + "ImagePath").apply();
            Util.NewLog("ImagePreview", "Go Back");
            Main.navigate("ChooseAlbum", -1);
        } else toggleCanvasPreview();
    }

    void goNext() {
        // upload stays true until abortUpload or the upload flow clears it, so repeated presses do
        // nothing.
        if (upload || drawing) return;
        Util.updateLog("Upload precheck start");

        if (filterBarVisible) {
            //In case it's open in previous round
            toggleFilterBar();
            hideFilterStrength(true);
        }
        if (thumbGalleryVisible) toggleThumbGallery();

        changePage = true;
        upload = true;
        saveList();

        if (!AppInfo.forceNoCanvasPreview) updateOrderSummary();

        if (AppInfo.forceNoCanvasPreview) uploadPrecheck();
        else {
            int paymentStatus = checkPayment();
            int addressStatus = checkAddress();

            // Payment is checked before address, so at most one alert is shown per press. Status 0
            // (no entry) opens the form with editIndex -1, while the other statuses open the
            // active entry.
            if (paymentStatus != 1) {
                String notifyMsg = WordingModels.wordingCurrent.canvas_preview_noPayment;
                switch (paymentStatus) {
                    case -1: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noPayment_incorrectName; break;
                    case -2: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noPayment_incorrectEmail; break;
                    case 0: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noPayment; break;
                }
                abortUpload();
                new Alert("alert").setMsg(notifyMsg).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() { @Override public void onClick() {
                    AppInfo.editIndex = paymentStatus == 0? -1: paymentList.activeId;
                    Util.NewLog("ImagePreview", "Edit Payment");
                    Main.navigate("PaymentForm", 1);
                }}).show();

                if (!canvasPreviewVisible) toggleCanvasPreview();
            } else if (addressStatus != 1) {
                String notifyMsg = WordingModels.wordingCurrent.canvas_preview_noAddress;
                switch (addressStatus) {
                    case -1: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noAddress_incorrectName; break;
                    case -2: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noAddress_incorrectAddress; break;
                    case -3: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noAddress_incorrectPhone; break;
                    case -4: notifyMsg = WordingModels.wordingCurrent.canvas_preview_address_not_support; break;
                    case 0: notifyMsg = WordingModels.wordingCurrent.canvas_preview_noAddress; break;
                }
                final int finalAddressStatus = addressStatus;
                new Alert("alert").setMsg(notifyMsg).setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() { @Override public void onClick() {
                    AppInfo.editIndex = finalAddressStatus == 0? -1: addressList.activeId;
                    Util.NewLog("ImagePreview", "Edit Address");
                    // Status -4 means the country excludes this product, so it opens the address
                    // editor instead of the shipping list.
                    Main.navigate(finalAddressStatus == -4 ? "EditAddress" : "Shipping", 1);
                }}).show();

                if (!canvasPreviewVisible) toggleCanvasPreview();
                abortUpload();
            } else if (AppInfo.appCaps != null || !Util.isOnline()) uploadPrecheck();
            else {
                abortUpload();
                new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_noAppCaps).setLeftButton(WordingModels.wordingCurrent.image_preview_noAppCaps_edit).setRightButton(WordingModels.wordingCurrent.image_preview_noAppCaps_restart, new Alert.AlertJListener() { @Override public void onClick() {
                    Util.NewLog("ImagePreview", "Restart");

                    //Schedule a relaunch of the app, then exit
                    Intent i = new Intent(Main.mContext, Main.class);
                    PendingIntent pi = PendingIntent.getActivity(Main.mContext, 123456, i, PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager mgr = (AlarmManager) Main.mContext.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);
                    System.exit(0);
                }}).show();
            }
        }
    }

    /**
     * Returns 1 if valid, 0 if there is no payment entry, -1 for a bad name and -2 for a bad
     * email. The name is tested first, so a record failing both returns -1.
     */
    int checkPayment() {
        if (paymentList.size() == 0) return 0;

        PaymentModels.PaymentModel paymentItem = paymentList.getById(paymentList.activeId);
        if (useFullName && (paymentItem.fullName.trim().length() == 0 || !checkValidity(paymentItem.fullName))) return -1;
        else if (!useFullName && (paymentItem.firstName.trim().length() == 0 || paymentItem.lastName.trim().length() == 0 || !checkValidity(paymentItem.firstName) || !checkValidity(paymentItem.lastName))) return -1;
        else if (paymentItem.email.trim().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(paymentItem.email).matches()) return -2;
        else return 1;
    }

    /**
     * Returns 1 if valid, 0 if there is no address, -1 for the name, -2 for the street, city or
     * state, -3 for the phone and -4 if the country excludes the product. The first failing check
     * decides the result.
     */
    int checkAddress() {
        if (addressList.size() == 0) return 0;

        AddressModels.AddressModel addressItem = addressList.getById(addressList.activeId);
        String curAddress = addressItem.address1.toUpperCase();
        String extAddress = addressItem.address2.toUpperCase();

        if (useFullName && (addressItem.fullName.trim().length() == 0 || !checkValidity(addressItem.fullName))) return -1;
        else if (!useFullName && (addressItem.firstName.trim().length() == 0 || addressItem.lastName.trim().length() == 0 || !checkValidity(addressItem.firstName) || !checkValidity(addressItem.lastName))) return -1;
        else if (addressItem.address1.trim().length() == 0 || !checkValidity(addressItem.address1) || addressItem.address2.length() > 0 && !checkValidity(addressItem.address2) || curAddress.contains("PO BOX") || curAddress.contains("P.O. BOX") || curAddress.contains("P.O BOX") || extAddress.contains("PO BOX") || extAddress.contains("P.O. BOX") || extAddress.contains("P.O BOX")) return -2;
        else if (addressItem.city.trim().length() > 0 && !checkValidity(addressItem.city) || addressItem.stateInput.trim().length() > 0 && !checkValidity(addressItem.stateInput)) return -2;
        else if (!checkValidityNum(addressItem.phone)) return -3;
        else {
            int curCountryId = ProductInfo.curProduct.productId;
            boolean countrySupport = true;
            // A country code missing from the supported list counts as supported.
            for (int i = 0; i < AppInfo.supportCountryInfo.countryFull.size(); i++) {
                CountryInfo.countryItem curCountry = AppInfo.supportCountryInfo.countryFull.get(i);
                if (curCountry.abbr.equals(addressItem.countryCode)) {
                    for (int j = 0; j < curCountry.excludeProducts.length; j++) if (curCountryId == curCountry.excludeProducts[j]) { countrySupport = false; break; }
                    break;
                }
            }
            if (!countrySupport) return -4;
            return 1;
        }
    }

    /**
     * Every character must appear in AppInfo.pattern. An empty pattern or bypassCheck accepts
     * anything, and empty text always passes.
     */
    boolean checkValidity(String text) {
        if (AppInfo.pattern.length() > 0 && !bypassCheck) {
            for (int i = 0; i < text.length(); i++) {
                char curChar = text.charAt(i);
                if (AppInfo.pattern.indexOf(curChar) == -1) return false;
            }
        }
        return true;
    }

    /**
     * Digits only: "0912345" passes, while "0912 345" and "+886" fail.
     */
    boolean checkValidityNum(String text) {
        String pattern = "0123456789";
        for (int i = 0; i < text.length(); i++) {
            char curChar = text.charAt(i);
            if (pattern.indexOf(curChar) == -1) {
                return false;
            }
        }
        return true;
    }

    void goRearrange() {
        saveList();
        stopKeyboardListener();

        frameList.pageNameList = pageNameList;
        frameList.next = goRearrangeFirst;
        if (mCanvas != null) mCanvas.freeCanvas();
        // The saved image path is kept only when rearranging comes first.
        if (!goRearrangeFirst) Main.localStorageW.remove(productName + "ImagePath").apply();
        Main.navigate("Rearrange", 1);
    }

    void updateCanvasPreview() {
        goCanvasPreview = false;
        thumbReady = true;
        Main.mSpinner.stop();
        // Picasso's cache is cleared so redrawn thumbnails reload instead of showing stale
        // bitmaps. The adapter is notified on the UI thread.
        Main.mActivity.runOnUiThread(new Runnable() { @Override public void run() {
            PicassoTool.clearCache(PicassoView.mPicasso);
            if (mAdapterP != null) mAdapterP.notifyDataSetChanged();
        }});
    }

    void switchBorder(int index) {
        if (frameList.size() <= 0 || drawing) return;

        // Borders flagged net == 1 need a connection, and nothing changes while offline.
        if (curBorderInfo.get(index).net == 1 && !Util.isOnline()) {
            new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_net_border_no_network).show();
            return;
        }

        // Clicking the border that is already applied changes the orientation instead of the
        // border.
        if (index == this.frameItem.borderId) switchOrientation(-1);
        else {
            if (productName.equals("canvas6")) {
                //This border is applied to all frames
                Util.showToast(mView, WordingModels.wordingCurrent.image_preview_canvas6_apply_all);

                //Toggle border bar
                toggleSubBorderBar(index, 10);
            }

            // drawing blocks further border clicks and canvas navigation while this switch is
            // under way. Every path below assigns it again.
            drawing = true;

            boolean doSwitchBorder = true;
            //true: switch the whole frame afterwards; false: only redraw the current frame
            boolean needReloadImage = false;

            //Check match info
            int oldBorderId = frameItem.borderId;
            Util.updateLog("Click on border icon #" + index);
            if (matchInfo.size() > 0) {
                // The last frame is the back. It may only move to a border that is in the same
                // match set as its current one, and a refusal shows the mismatch alert.
                if (curFrameOrder == frameList.size() - 1) {
                    doSwitchBorder = false;
                    for (int i = 0; i < matchInfo.size(); i++) {
                        ArrayList<Integer> borderSet = matchInfo.get(i);
                        //The back may only switch to a border in the same set as its current border
                        if (borderSet.indexOf(index) != -1 && borderSet.indexOf(oldBorderId) != -1) doSwitchBorder = true;
                    }
                } else if (curFrameOrder == 0) {
                    //Find the back border with the same image as the new cover border
                    String curSource = curBorderInfoCover.get(index).image;
                    int i;
                    for (i = 0; i < curBorderInfoBack.size(); i++) {
                        if (curBorderInfoBack.get(i).image.equals(curSource)) break;
                    }
                    //Use the first back border if no match is found
                    if (i == curBorderInfoBack.size()) i = 0;

                    boolean doSyncBack = true;
                    // The back is left alone when its current border already sits in the same
                    // match set as back border i. Otherwise it is re-bordered to i, so cover and
                    // back always end up in one set.
                    for (int j = 0; j < matchInfo.size(); j++) {
                        ArrayList<Integer> borderSet = matchInfo.get(j);
                        if (borderSet.indexOf(i) != -1) { //Match newly selected cover
                            //Check if the back (last frame) already uses a border of this set
                            if (borderSet.indexOf(frameList.get(frameList.size() - 1).borderId) != -1) doSyncBack = false;
                        }
                    }

                    //Re-border the back to match the new cover when they are no longer in the same set
                    if (doSyncBack) {
                        // frameItem is pointed at the back while it is re-bordered, then cover
                        // order 0 and its frameItem are restored before the cover itself is
                        // handled.
                        frameItem = frameList.get(frameList.size() - 1);
                        frameItem.uploaded = false;
                        frameItem.thumbNeedUpdate = true;
                        allocateImage(0, frameList.size() - 1, true, false, new BorderSet(new ArrayList<>(Arrays.asList(i)), 1), -1, 0);
                        curFrameOrder = 0;
                        frameItem = frameList.get(curFrameOrder);
                    }
                    // A re-bordered back means two frames changed, so the whole frame is switched.
                    // Otherwise only the cover is redrawn.
                    needReloadImage = doSyncBack;
                }
            } else if (productName.equals("book5")) {
                //book5 only redraws the current frame
            } else if (productName.equals("keychain")) {
                //Keychain frames come in pairs: the border is switched on the even frame and copied to the next one
                if (curFrameOrder % 2 == 1) doSwitchBorder = false;
                else {
                    frameItem = frameList.get(curFrameOrder + 1);
                    frameItem.uploaded = false;
                    frameItem.thumbNeedUpdate = true;
                    allocateImage(0, curFrameOrder + 1, true, false, new BorderSet(new ArrayList<>(Arrays.asList(index)), 1), -1, 0);
                    curFrameOrder--;
                    frameItem = frameList.get(curFrameOrder);
                }
                needReloadImage = true;
            } else if (productGroup.equals("GROUP_MAGNET")) {
                //check if stock is enough
                doSwitchBorder = checkStockSingle(index);
                needReloadImage = true;
            } else needReloadImage = true;

            if (doSwitchBorder) {
                Util.NewLog("ImagePreview", "Switch Border");

                if (mAdapter != null) mAdapter.updateIconBackground(oldBorderId, index);
                if (productName.equals("canvas6")) {
                    //Apply the border to every frame, keeping the current layout
                    int backupFrameOrder = curFrameOrder;
                    int oldLayoutId = frameItem.layoutId;
                    for (int i = 0; i < frameList.size(); i++) {
                        frameItem = frameList.get(i);
                        frameItem.uploaded = false;
                        frameItem.thumbNeedUpdate = true;
                        allocateImage(0, i, true, false, new BorderSet(new ArrayList<>(Arrays.asList(index)), 1), oldLayoutId, 0);
                    }
                    curFrameOrder = backupFrameOrder;
                    frameItem = frameList.get(curFrameOrder);
                } else {
                    frameItem.uploaded = false;
                    frameItem.thumbNeedUpdate = true;
                    allocateImage(0, curFrameOrder, true, false, new BorderSet(new ArrayList<>(Arrays.asList(index)), 1), -1, 0);
                }

                if (needReloadImage) {
                    //Show toast for panorama borders
                    String borderName = frameItem.layout.borderName;
                    // Only these three panorama border names in the canvas group show a
                    // product-specific warning.
                    if (productGroup.equals("GROUP_CANVAS") && (borderName.equals("canvas20x20-icon-3x1") || borderName.equals("canvas20x30-icon-port3x1") || borderName.equals("canvas20x30-icon-land3x1"))) {
                        String borderWarnMsg = "";
                        switch (productName) {
                            case "canvas4": case "canvas4_USsp": case "canvas4_US": borderWarnMsg = WordingModels.wordingCurrent.image_preview_panoramaWarning4; break;
                            case "canvas5": borderWarnMsg = WordingModels.wordingCurrent.image_preview_panoramaWarning5; break;
                            case "canvas2": borderWarnMsg = WordingModels.wordingCurrent.image_preview_panoramaWarning2; break;
                            default:
                                borderWarnMsg = WordingModels.wordingCurrent.image_preview_panoramaWarning;
                        }
                        Util.showToast(mView, borderWarnMsg);
                    }

                    forceKeepBorderUI = true;
                    drawing = false;
                    switchFrame(true);
                } else {
                    drawing = true;
                    drawFrame(false);
                }
            } else {
                drawing = false;
                if (!productGroup.equals("GROUP_MAGNET")) {
                    new Alert("alert").setMsg(productName.equals("keychain")? WordingModels.wordingCurrent.image_preview_borderFixMsg: WordingModels.wordingCurrent.image_preview_borderMismatchMsg).show();
                }
            }
        }
    }

}
