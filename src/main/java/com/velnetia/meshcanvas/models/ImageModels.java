/*
 * Keeps a list of image models with at most one entry per id, plus a shared current list and a
 * shared placeholder image reached through static methods. The add overloads and replace look up
 * an incoming image's id and overwrite any match in place, otherwise they append or insert.
 * Lookup, filtering, counting and removal scan the list linearly with a predicate callback. A
 * static replaceIdSet array is stored and returned as is.
 */
package com.velnetia.meshcanvas.models;

import java.util.ArrayList;

public class ImageModels extends ArrayList<ImageModels.ImageModel> {

    public static class ImageModel {
        public boolean isPublic = false;
        public int id = 0;
        public String name = "";
        public int width = 0;
        public int height = 0;
        public String orientation = "";
        /**
         * Both orientation fields start at 1, the same value the placeholder image uses.
         */
        public int exifOrientation = 1;
        public int thumbOrientation = 1;
        public String fullPath = null;
        public String thumbPath = null;
        public String URL = null;
        public String text = "";
        public int image_ISO = 0;
        public String model_name = "";
        public int original_width = 0;
        public int original_height = 0;
        public boolean chosen = true;
        public String albumName = "";
        public float ratio = 1;
    }

    public interface modelCallback {
        boolean callback(ImageModel model);
    }

    public static ImageModels curImageModels;
    /**
     * Created on first use by getEmptyImage and then shared, so a change made to it through one
     * reference shows through every other reference.
     */
    public static ImageModel emptyImage;
    public static int[] replaceIdSet;

    public static ImageModel getEmptyImage() {
        if(emptyImage == null) {
            emptyImage = new ImageModel();
            // This id is fixed, so a real image with id 99999 would share an id with the
            // placeholder.
            emptyImage.id = 99999;
            emptyImage.name = "empty";
            emptyImage.width = 100;
            emptyImage.height = 100;
            emptyImage.orientation = "S";
            emptyImage.URL = "misc/empty.png";
            // The full and thumbnail paths both point at the same bundled asset under
            // /android_asset/.
            emptyImage.fullPath = "/android_asset/" + "misc/empty.png";
            emptyImage.thumbPath = "/android_asset/" + "misc/empty.png";
            emptyImage.exifOrientation = 1;
            emptyImage.thumbOrientation = 1;

            emptyImage.text = "";
            emptyImage.image_ISO = 0;
            emptyImage.model_name = "";
            // The original size mirrors the 100 by 100 size set above.
            emptyImage.original_width = emptyImage.width;
            emptyImage.original_height = emptyImage.height;
        }
        return emptyImage;
    }

    public static void updateInstance(ImageModels _curImageModels) {
        curImageModels = _curImageModels;
    }

    public static ImageModels getInstance() {
        if (curImageModels == null)
            curImageModels = new ImageModels();
        return curImageModels;
    }

    /**
     * Empties the existing object in place, so references held elsewhere see the cleared list.
     */
    public static ImageModels resetInstance() {
        if (curImageModels != null) {
            curImageModels.clear();
        }else
            curImageModels = new ImageModels();
        return curImageModels;
    }

    public static ImageModels newInstance() {
        curImageModels = new ImageModels();
        return curImageModels;
    }

    public static void setReplaceIdSet(int[] newIdSet) {
        replaceIdSet = newIdSet;
    }

    public static int[] getReplaceIdSet() {
        return replaceIdSet;
    }

    /**
     * Returns the first image with the id, or null when none matches.
     */
    public ImageModel getById(int id) {
        ImageModel ret = null;
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).id == id) {
                ret = this.get(i);
                break;
            }
        }
        return ret;
    }

    public void swap(int id1, int id2) {
        int index1 = -1;
        int index2 = -1;
        // One pass finds both positions and stops as soon as both are set. If either id is absent,
        // its index stays -1 and get(-1) below throws. When id1 equals id2, both indexes are the
        // same and the list is unchanged.
        for (int i = 0; i < this.size(); i++) {
            if(this.get(i).id == id1) index1 = i;
            if(this.get(i).id == id2) index2 = i;
            if(index1 != -1 && index2 != -1) break;
        }
        ImageModel tmp = this.get(index1);
        this.set(index1, this.get(index2));
        this.set(index2, tmp);
    }

    /**
     * Throws on an empty list because the index is then -1.
     */
    public ImageModel last() {
        return this.get(this.size() - 1);
    }

    /**
     * Same effect as add, but with no return value.
     */
    public void replace(final ImageModel newImage) {
        int index = findIndex(new modelCallback() {
            @Override
            public boolean callback(ImageModel t) {
                return t.id == newImage.id;
            }
        });
        if(index == -1)
            super.add(newImage);
        else
            this.set(index, newImage);
    }

    public ArrayList<ImageModels.ImageModel> filter(modelCallback mcb) {
        ArrayList<ImageModels.ImageModel> ret = new ArrayList<>();
        for (int i = 0; i < this.size(); i++) {
            if(mcb.callback(this.get(i)))
                ret.add(this.get(i));
        }
        return ret;
    }

    /**
     * Counts the matches without building a list.
     */
    public int filterNumber(modelCallback mcb) {
        int ret = 0;
        for (int i = 0; i < this.size(); i++) {
            if(mcb.callback(this.get(i)))
                ret++;
        }
        return ret;
    }

    // An image with an id already in the list replaces the existing entry.
    @Override
    public boolean add(final ImageModel newImage) {
        int index = findIndex(new modelCallback() {
            @Override
            public boolean callback(ImageModel t) {
                return t.id == newImage.id;
            }
        });
        if(index == -1)
            super.add(newImage);
        else
            this.set(index, newImage);
        return true;
    }

    @Override
    public void add(final int index, final ImageModel newImage) {
        // When the id is already present, the index argument is ignored and the existing slot is
        // overwritten.
        int exist_index = findIndex(new modelCallback() {
            @Override
            public boolean callback(ImageModel t) {
                return t.id == newImage.id;
            }
        });
        if(exist_index == -1)
            super.add(index, newImage);
        else
            this.set(exist_index, newImage);
    }

    public int findIndex(modelCallback mcb) {
        int index = -1;
        for (int i = 0; i < this.size(); i++) {
            if(mcb.callback(this.get(i))) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void remove(modelCallback mcb) {
        // Iterating backward keeps the indices still to be visited from shifting as elements are
        // removed.
        for (int i = this.size() - 1; i >= 0; i--) {
            if(mcb.callback(this.get(i)))
                this.remove(i);
        }
    }

}
