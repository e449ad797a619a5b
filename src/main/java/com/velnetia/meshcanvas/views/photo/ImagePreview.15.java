package com.velnetia.meshcanvas.views.photo;
import com.velnetia.meshcanvas.Main;
import com.velnetia.meshcanvas.components.Alert;
import com.velnetia.meshcanvas.libs.Util;
import com.velnetia.meshcanvas.models.AppInfo;
import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.models.OrderModel;
import com.velnetia.meshcanvas.models.ServerURL;
import com.velnetia.meshcanvas.models.WordingModels;
import com.velnetia.meshcanvas.nuPhotoPage;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page that uploads an order frame by frame. uploadFrameOrder is the frame being uploaded and
 * curFrameOrder is the frame shown. When uploadOriginalFile is the entry point, a frame's original
 * image is sent before its processed file.
 */
public class ImagePreview extends nuPhotoPage {
    OrderModel order;
    ImageModels imageList;
    FrameModels frameList;

    String productGroup;
    int focusFrame;
    /**
     * Retries used by the upload now in progress. An upload fails once this exceeds retryNumMax.
     */
    int retryNum;
    int retryNumMax;
    boolean useJPServer;

    long outputSize;

    String uploadPath;
    int uploadFrameOrder;
    int curFrameOrder;
    String dataName;
    String parseError;
    boolean drawing;

    /**
     * Frame orders to visit in sequence. frameSetIndex points at the current entry.
     */
    Integer[] frameSet;
    int frameSetIndex;

    void uploadOriginalFile() {
        // destDir uses a backslash separator: uploadPath "A1" gives "ToPrint\A1".
        String path = "ToPrint\\" + uploadPath;
        // Only the frame's first content image is uploaded, so the frame must hold at least one.
        int imageOrder = frameList.get(uploadFrameOrder).contentImg.get(0);
        Map<String, String> fileArgs = new HashMap<>(4);

        fileArgs.put("uri", imageList.getById(imageOrder).URL+"-ori");
        fileArgs.put("type", "image/jpeg");
        fileArgs.put("field", "file");

        // The original is read from the image URL with "-ori" appended, the same uri given to the
        // non-OkHttp path.
        File originalFile = new File(imageList.getById(imageOrder).URL+"-ori");
        // The remote name follows the source's extension, matched case-insensitively anywhere in
        // fullPath: frame 7 gives "o007.png" or "o007.jpg". Orders above 999 widen the name, e.g.
        // 1000 gives "o1000.jpg".
        if(imageList.getById(imageOrder).fullPath.toLowerCase().contains(".png")) dataName = String.format("o%03d.png", uploadFrameOrder);
        else dataName = String.format("o%03d.jpg", uploadFrameOrder);
        fileArgs.put("name", dataName);
        Util.updateLog("uploadImageByOkhttp "+AppInfo.uploadImageByOkhttp);
        if(AppInfo.uploadImageByOkhttp){
            OkHttpClient client = new OkHttpClient();
            File file = new File(originalFile.getAbsolutePath());
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"),file);
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("app_index",AppInfo.appIndex)
                    .addFormDataPart("destDir",path)
                    .addFormDataPart("login","YOUR_UPLOAD_LOGIN")
                    .addFormDataPart("pwd","YOUR_UPLOAD_PASSWORD")
                    .addFormDataPart("file",dataName, fileBody)
                    .build();
            Request request = new Request.Builder()
                    .url(useJPServer ? ServerURL.UPLOAD_IMAGE_SERVER_JP : ServerURL.UPLOAD_IMAGE_SERVER)
                    .post(requestBody)
                    .build();
            // OkHttp delivers these callbacks on a background thread, so the fields below are
            // updated off the UI thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Util.updateLog("fail");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, so it is kept in a local for both logging
                    // and parsing.
                    String result = response.body().string();
                    Util.updateLog("success "+result);
                    try {
                        JSONArray json = new JSONArray(result);
                        // Success means exactly one array element whose object carries flag 0. Any
                        // other well-formed reply counts as a rejection and is retried.
                        if(json.length()==1 && ((JSONObject) json.get(0)).has("flag") && ((JSONObject) json.get(0)).getInt("flag")==0){
                            // The same counter serves the original and the processed upload.
                            // Resetting it here gives the processed upload its own retries.
                            retryNum = 0;
                            Util.updateLog("Upload original image "+dataName+" to "+uploadPath+" done (okhttp)");
                            // After the original is accepted, checkFileSize leads to
                            // proceedUpload, so each frame sends its original file before its
                            // processed file.
                            checkFileSize();
                        }
                        else {
                            retryNum += 1;
                            // The counter is compared with >, so a frame gets retryNumMax retries
                            // after the first attempt. It is reset before failing so the next run
                            // starts with a full budget.
                            if(retryNum>retryNumMax) {
                                retryNum = 0;
                                uploadError();
                            }
                            else{
                                Util.updateLog("Upload original image "+dataName+" error (okhttp), retry #"+retryNum);
                                uploadOriginalFile();
                            }
                        }
                    } catch (JSONException e) {
                        // Here an unparseable reply fails at once without a retry. The processed
                        // upload instead retries on the same error.
                        uploadError();
                        Util.updateLog("解析 JSON 失敗："+ e.getMessage());
                    }
                }
            });
        }
        else {
            Map<String, String> args = new HashMap<>(5);
            args.put("app_index",AppInfo.appIndex);
            args.put("destDir",path);
            args.put("login","YOUR_UPLOAD_LOGIN");
            args.put("pwd","YOUR_UPLOAD_PASSWORD");
            // The file size field is sent only on this path.
            args.put("fsize",String.valueOf(originalFile.length()));
            Util.ajax(new Util.ajaxArgs(useJPServer ? ServerURL.UPLOAD_IMAGE_SERVER_JP : ServerURL.UPLOAD_IMAGE_SERVER, args, fileArgs, 1), new Util.ajaxCallback() {
                @Override
                public void timeout(int status) {
                    // Timeouts and network errors during the original upload go straight to an
                    // error dialog and are never retried.
                    uploadTimeoutError();
                }

                @Override
                public void error(int status) {
                    uploadNoNetworkError();
                }

                @Override
                public void success(String data) {
                    try {
                        JSONArray json = new JSONArray(data);
                        if(json.length()==1 && ((JSONObject) json.get(0)).has("flag") && ((JSONObject) json.get(0)).getInt("flag")==0){
                            retryNum = 0;
                            Util.updateLog("Upload original image "+dataName+" to "+uploadPath+" done");
                            checkFileSize();
                        }
                        else {
                            retryNum += 1;
                            if(retryNum>retryNumMax) {
                                retryNum = 0;
                                uploadError();
                            }
                            else{
                                Util.updateLog("Upload original image "+dataName+" error, retry #"+retryNum);
                                uploadOriginalFile();
                            }
                        }
                    } catch (JSONException e) {
                        uploadError();
                    }
                }

                @Override
                public void onProgress(int status) {
                    // The original upload fills the first half of the current frame's slot. With
                    // frame 2 of 4 at 50%, (2 + 0.25) / 4 * 100 = 56.25, shown as 56.
                    Main.mSpinner.update(Math.round(((float)uploadFrameOrder+(float)status/100f/2f)/(float)frameList.size()*100f));
                }

                @Override
                public void complete() {

                }
            });
        }
    }

    // An output file not above the size limit is treated as abnormal; the user decides whether to go on
    void checkFileSize(){
        if(outputSize<=AppInfo.fileSizeLimit) {
            // This can be reached from a network callback, so the dialog is posted to the UI
            // thread.
            Main.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Alert("confirm").setMsg(WordingModels.wordingCurrent.image_preview_sizeErrorFound)
                            .setLeftButton(WordingModels.wordingCurrent.image_preview_keepUpload, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Util.updateLog("Abnormal file size, user decides to continue uploading");
                                    proceedUpload();
                                }
                            })
                            .setRightButton(WordingModels.wordingCurrent.image_preview_changeImage, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Util.updateLog("Abnormal file size, upload cancelled by user");
                                    abortUpload();
                                    // Cancelling returns the view to the frame whose upload was
                                    // stopped.
                                    curFrameOrder = uploadFrameOrder;
                                    switchFrame(true);
                                }
                            }).show();
                }
            });
        }
        else proceedUpload();
    }
    /**
     * Polls every 500 ms on the UI thread until drawing is false, then switches frame.
     */
    void switchFrameWhenReady(){
        if(drawing==false) switchFrame(true);
        else Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.setTimeout(new Util.timeoutCallback() {
                    @Override
                    public void runCallback() {
                        switchFrameWhenReady();
                    }
                }, 500);
            }
        });
    }

    void proceedUpload(){
        // The processed file is always a JPEG named from the three-digit frame order, e.g.
        // "007.jpg", and read from the app's upload folder.
        dataName = String.format("%03d.jpg", uploadFrameOrder);
        String path = "ToPrint\\" + uploadPath;

        Map<String, String> fileArgs = new HashMap<>(3);

        fileArgs.put("uri", AppInfo.appPath+"/upload/"+dataName);
        fileArgs.put("type", "image/jpeg");
        fileArgs.put("field", "file");
        fileArgs.put("name", dataName);

        float ratio = 0.0f;
        int divider = 1;

        // Only canvas products split each frame's progress slot between the original and the
        // processed upload.
        if(productGroup.equals("GROUP_CANVAS")){
            ratio = 0.5f;
            divider = 2;
        }

        if(AppInfo.uploadImageByOkhttp){
            OkHttpClient client = new OkHttpClient();
            File file = new File(AppInfo.appPath+"/upload/"+dataName);
            File originalFile = new File(file.getAbsolutePath());
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"),originalFile);
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("app_index",AppInfo.appIndex)
                    .addFormDataPart("destDir",path)
                    .addFormDataPart("login","YOUR_UPLOAD_LOGIN")
                    .addFormDataPart("pwd","YOUR_UPLOAD_PASSWORD")
                    .addFormDataPart("file",dataName, fileBody)
                    .build();
            Request request = new Request.Builder()
                    .url(useJPServer ? ServerURL.UPLOAD_IMAGE_SERVER_JP : ServerURL.UPLOAD_IMAGE_SERVER)
                    .post(requestBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Util.updateLog("fail");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body().string();
                    // The raw reply is kept even when it parses and reports success.
                    parseError = responseBody;
                    Util.updateLog("success "+responseBody);
                    try {
                        JSONArray json = new JSONArray(responseBody);
                        if(json.length()==1 && ((JSONObject) json.get(0)).has("flag") && ((JSONObject) json.get(0)).getInt("flag")==0){
                            retryNum = 0;
                            // The flag is set and saved before the index advances, so the saved
                            // list never marks a frame that the server has not confirmed.
                            frameList.get(uploadFrameOrder).uploaded = true;
                            saveList();
                            Util.updateLog("Upload image "+dataName+" to "+uploadPath+" done (okhttp)");
                            uploadFrameOrder += 1;
                            curFrameOrder = uploadFrameOrder;
                            // Equality means every frame has been uploaded. curFrameOrder steps
                            // back to the last valid index.
                            if(curFrameOrder==frameList.size()){
                                // End of upload
                                curFrameOrder -= 1;
                                // If the check fails, the order path and every uploaded flag are
                                // cleared and the upload restarts from frame 0, so the whole order
                                // is sent again.
                                if(checkLog()) uploadLog();
                                else{
                                    Main.mSpinner.stop();
                                    abortUpload();
                                    new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_checkUplodErrorMsg)
                                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                                @Override
                                                public void onClick() {
                                                    Util.updateLog("Upload file check error");

                                                    sendIntegrityErrorMail();

                                                    order.image_path = "";
                                                    frameList.forEach(new FrameModels.modelCallback() {
                                                        @Override
                                                        public void callback(FrameModels.FrameModel model) {
                                                            model.uploaded = false;
                                                        }
                                                    });
                                                    uploadFrameOrder = 0;
                                                    curFrameOrder = 0;
                                                    switchFrame(true);

                                                }
                                            }).show();
                                }
                            }
                            else{
                                frameSetIndex +=1;
                                // Frames are visited in frameSet order only while frameSetIndex is
                                // inside the array and the next order also appears in frameSet.
                                // curFrameOrder can then differ from uploadFrameOrder. Otherwise
                                // switchFrame chooses the next frame.
                                if(frameSetIndex<frameSet.length && Arrays.asList(frameSet).indexOf(uploadFrameOrder)!=-1){
                                    curFrameOrder = frameSet[frameSetIndex];
                                    focusFrame = curFrameOrder;
                                    prepareFrame(true);
                                }
                                else switchFrame(true);
                            }
                        }
                        else {
                            retryNum += 1;
                            // A rejected frame loses its flag and becomes the focus again, and the
                            // retry goes through prepareFrame for that same frame.
                            frameList.get(uploadFrameOrder).uploaded = false;
                            curFrameOrder = uploadFrameOrder;
                            focusFrame = curFrameOrder;
                            if(retryNum>retryNumMax) {
                                retryNum = 0;
                                uploadError();
                            }
                            else{
                                Util.updateLog("Upload image "+dataName+" error (okhttp), retry #"+retryNum);
                                prepareFrame(true);
                            }
                        }
                    } catch (JSONException e) {
                        // In this branch an unparseable reply is treated like a rejection and uses
                        // the same retry budget.
                        retryNum += 1;
                        frameList.get(uploadFrameOrder).uploaded = false;
                        curFrameOrder = uploadFrameOrder;
                        focusFrame = curFrameOrder;
                        if(retryNum>retryNumMax) {
                            retryNum = 0;
                            uploadError();
                        }
                        else{
                            Util.updateLog("Upload image "+dataName+" error (okhttp), retry #"+retryNum);
                            prepareFrame(true);
                        }
                    }
                }
            });
        }
        else {
            Map<String, String> args = new HashMap<>(4);
            args.put("app_index", AppInfo.appIndex);
            args.put("destDir", path);
            args.put("login", "YOUR_UPLOAD_LOGIN");
            args.put("pwd", "YOUR_UPLOAD_PASSWORD");

            // The anonymous callback can only capture effectively final locals. ratio and divider
            // are reassigned above, so final copies are taken.
            float finalRatio = ratio;
            final int finalDivider = divider;
            Util.ajax(new Util.ajaxArgs(useJPServer ? ServerURL.UPLOAD_IMAGE_SERVER_JP : ServerURL.UPLOAD_IMAGE_SERVER, args, fileArgs, 1), new Util.ajaxCallback() {
                @Override
                public void timeout(int status) {
                    // A timeout or network error clears the flag and fails without a retry. Only
                    // server replies are retried.
                    frameList.get(uploadFrameOrder).uploaded = false;
                    uploadTimeoutError();
                }

                @Override
                public void error(int status) {
                    frameList.get(uploadFrameOrder).uploaded = false;
                    uploadNoNetworkError();
                }

                @Override
                public void success(String data) {
                    parseError = data;
                    try {
                        JSONArray json = new JSONArray(data);
                        if (json.length() == 1 && ((JSONObject) json.get(0)).has("flag") && ((JSONObject) json.get(0)).getInt("flag") == 0) {
                            retryNum = 0;
                            frameList.get(uploadFrameOrder).uploaded = true;
                            saveList();
                            Util.updateLog("Upload image " + dataName + " to " + uploadPath + " done");
                            uploadFrameOrder += 1;
                            curFrameOrder = uploadFrameOrder;
                            if (curFrameOrder == frameList.size()) {
                                // End of upload
                                curFrameOrder -= 1;
                                if(checkLog()) uploadLog();
                                else{
                                    Main.mSpinner.stop();
                                    abortUpload();
                                    new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_checkUplodErrorMsg)
                                            .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                                                @Override
                                                public void onClick() {
                                                    Util.updateLog("Upload file check error");

                                                    sendIntegrityErrorMail();

                                                    order.image_path = "";
                                                    frameList.forEach(new FrameModels.modelCallback() {
                                                        @Override
                                                        public void callback(FrameModels.FrameModel model) {
                                                            model.uploaded = false;
                                                        }
                                                    });
                                                    uploadFrameOrder = 0;
                                                    curFrameOrder = 0;
                                                    switchFrame(true);

                                                }
                                            }).show();
                                }
                            } else {
                                frameSetIndex +=1;
                                if(frameSetIndex<frameSet.length && Arrays.asList(frameSet).indexOf(uploadFrameOrder)!=-1){
                                    curFrameOrder = frameSet[frameSetIndex];
                                    focusFrame = curFrameOrder;
                                    prepareFrame(true);
                                }
                                else switchFrame(true);
                            }
                        } else {
                            retryNum += 1;
                            frameList.get(uploadFrameOrder).uploaded = false;
                            curFrameOrder = uploadFrameOrder;
                            focusFrame = curFrameOrder;
                            if(retryNum>retryNumMax) {
                                retryNum = 0;
                                uploadError();
                            }
                            else{
                                Util.updateLog("Upload image "+dataName+" error, retry #"+retryNum);
                                prepareFrame(true);
                            }
                        }
                    } catch (JSONException e) {
                        retryNum += 1;
                        frameList.get(uploadFrameOrder).uploaded = false;
                        curFrameOrder = uploadFrameOrder;
                        focusFrame = curFrameOrder;
                        if(retryNum>retryNumMax) {
                            retryNum = 0;
                            uploadError();
                        }
                        else{
                            Util.updateLog("Upload image "+dataName+" error, retry #"+retryNum);
                            prepareFrame(true);
                        }
                    }
                }

                @Override
                public void onProgress(int status) {
                    // Canvas products reserve the first half of each frame's progress slot for the
                    // original upload, so this upload fills the second half. With frame 2 of 4 at
                    // 50%, canvas gives (2 + 0.5 + 0.25) / 4 * 100 = 68.75, shown as 69. Other
                    // products use the whole slot: (2 + 0.5) / 4 * 100 = 62.5, shown as 63.
                    Main.mSpinner.update(Math.round(((float) uploadFrameOrder + finalRatio + (float) status / 100f / finalDivider) / (float) frameList.size() * 100f));
                }

                @Override
                public void complete() {

                }
            });
        }
    }

    /**
     * All three error dialogs stop the spinner and abort before showing, then return to the frame
     * view on OK.
     */
    void uploadTimeoutError(){
        Util.updateLog("Upload timeout error");
        Main.mSpinner.stop();
        abortUpload();
        new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_uploadTimeoutErrorMsg)
                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        switchFrame(true);
                    }
                }).show();
    }

    /**
     * Unlike the timeout and no-network dialogs, this one also sends an error mail when dismissed.
     */
    void uploadError(){
        Util.updateLog("Upload to server error");
        Main.mSpinner.stop();
        abortUpload();
        new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_uploadErrorMsg)
                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        sendErrorMail();
                        switchFrame(true);
                    }
                }).show();
    }
    /**
     * Shows the same message as uploadError but sends no mail.
     */
    void uploadNoNetworkError(){
        Util.updateLog("Upload error, no network");
        Main.mSpinner.stop();
        abortUpload();
        new Alert("alert").setMsg(WordingModels.wordingCurrent.image_preview_uploadErrorMsg)
                .setLeftButton(WordingModels.wordingCurrent.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        switchFrame(true);
                    }
                }).show();
    }
}
