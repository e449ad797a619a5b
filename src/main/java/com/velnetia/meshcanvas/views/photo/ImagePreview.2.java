package com.velnetia.meshcanvas.views.photo;

import com.velnetia.meshcanvas.models.FrameModels;
import com.velnetia.meshcanvas.models.ImageModels;
import com.velnetia.meshcanvas.nuPhotoPage;
import java.util.ArrayList;

// Frame-list update logic: fills in placeholder image data for frame slots whose images are
// missing, and drops or resets frames depending on the product group and on which frames need
// an update.
public class ImagePreview extends nuPhotoPage {

    ArrayList<FrameModels.FrameModel> emptyFrame;


    String productGroup;

    ImageModels imageList;

    int[] replaceIdSet;

    FrameModels frameList;

    ArrayList<FrameModels.FrameModel> updateFrame;

    void updateFrameList() {
        ArrayList<Integer> emptyId = new ArrayList<>();
        for (int i = 0; i < frameList.size(); i++) {
            ArrayList<Integer> contentImg = frameList.get(i).contentImg;

            boolean deleted = false;
            for (int j = 0; j < contentImg.size(); j++) {
                final int jFinal = j;
                // jFinal exists because the lambda can only capture an effectively final variable.
                int index = imageList.findIndex(model1 -> model1.id == contentImg.get(jFinal));
                // -999 marks a slot that intentionally holds no image
                if (index == -1 && contentImg.get(j) != -999) {
                    deleted = true;

                    FrameModels.FrameModel target = frameList.get(i);

                    // contentImg is target.contentImg, so j is always in range for it and this
                    // overwrites the missing id with -1 in place. The other parallel lists may be
                    // shorter, and are then extended by one.
                    if (target.contentImg.size() - 1 < j)
                        target.contentImg.add(-1);
                    else
                        target.contentImg.set(j, -1);

                    if (target.rotateImg.size() - 1 < j)
                        target.rotateImg.add(0);
                    else
                        target.rotateImg.set(j, 0);

                    if (target.transformImg.size() - 1 < j)
                        target.transformImg.add(null);
                    else
                        target.transformImg.set(j, null);


                    if (target.image_ISO.size() - 1 < j)
                        target.image_ISO.add(0);
                    else
                        target.image_ISO.set(j, 0);

                    if (target.model_name.size() - 1 < j)
                        target.model_name.add("");
                    else
                        target.model_name.set(j, "");

                    // A missing image gets a 100 by 100 placeholder size.
                    if (target.original_width.size() - 1 < j)
                        target.original_width.add(100);
                    else
                        target.original_width.set(j, 100);

                    if (target.original_height.size() - 1 < j)
                        target.original_height.add(100);
                    else
                        target.original_height.set(j, 100);

                    if (target.date_time.size() - 1 < j)
                        target.date_time.add("");
                    else
                        target.date_time.set(j, "");

                }
            }

            // A frame is recorded once, however many of its slots were missing.
            if (deleted) {
                emptyId.add(frameList.get(i).id);
                emptyFrame.add(frameList.get(i));
            }
        }

        // For these groups, when no replaceIdSet is given, frames with a missing image are dropped
        // rather than kept with blank slots.
        if ((productGroup.equals("GROUP_PHOTO") || productGroup.equals("GROUP_MAGNET") ||
                productGroup.equals("GROUP_PHOTOSTICKER") || productGroup.equals("GROUP_KEYCHAIN") ||
                productGroup.equals("GROUP_CANVAS")) && replaceIdSet == null) {
            int currSize = frameList.size();
            frameList.remove(model -> emptyId.indexOf(model.id) != -1);
            // Removing any frame marks every remaining frame for re-upload and a new thumbnail.
            if (currSize != frameList.size()) {
                frameList.forEach(model -> {
                    model.uploaded = false;
                    model.thumbNeedUpdate = true;
                });
            }
            emptyFrame.clear();
        }

        // If even one frame needs an update, all frames are re-uploaded and emptyFrame is cleared.
        updateFrame = frameList.filter(model -> model.needUpdate);
        if (updateFrame.size() > 0) {
            frameList.forEach(model -> {
                model.uploaded = false;
                model.thumbNeedUpdate = true;
            });
            emptyFrame.clear();
        }
    }
}
