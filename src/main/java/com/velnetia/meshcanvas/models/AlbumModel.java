/*
 * Static in-memory catalog of photo albums, one list per source type, plus the current selection.
 * setAlbum maps a type string and index to an Album in the matching list. It records the choice in
 * curAlbum, curAlbumType and curAlbumIndex, which are shared static state.
 */
package com.velnetia.meshcanvas.models;

import java.util.ArrayList;

public class AlbumModel {

    /**
     * One image entry, with separate orientation values for the full image and its thumbnail.
     */
    public static class Photo {

        public String fullPath;
        public String thumbPath;
        public int width;
        public int height;
        public int orientation;
        public int thumbOrientation;
        public String title = "";
        public String subtitle = "";
        public boolean valid;
        public boolean isPublic = false;

        public Photo(String full_path, String thumb_path, int w, int h, int _orientation, int _thumb_orientation, boolean _valid) {
            fullPath = full_path;
            thumbPath = thumb_path;
            width = w;
            height = h;
            orientation = _orientation;
            thumbOrientation = _thumb_orientation;
            valid = _valid;
        }
    }

    /**
     * Fields are public and mutable; preLoadList starts empty per instance, so each Album owns its
     * own list.
     */
    public static class Album {

        public int uriIndex;
        public String albumName;
        public String albumNameUnique;
        public String albumThumbnail;
        public int albumThumbOrientation;
        public String albumThumbnailMini;
        public int albumThumbOrientationMini;
        public String bucketID;
        public int albumSize;
        public boolean valid;
        public int position = 0;
        public ArrayList<Photo> preLoadList = new ArrayList<>();
        public boolean preLoadListDone = false;
        public int preLoadNum = 0;
        public String googlePagination = "";

        public Album() {
        }
    }

    /**
     * Each list is shared app-wide and cleared by exactly one reset method below.
     */
    public static ArrayList<Album> albumArray = new ArrayList<>();
    public static ArrayList<Album> picasaArray = new ArrayList<>();
    public static ArrayList<Album> fbArray = new ArrayList<>();
    public static ArrayList<Album> igArray = new ArrayList<>();
    public static ArrayList<Album> publicArray = new ArrayList<>();
    /**
     * Starts as an empty Album, not null, but becomes null after setAlbum with index -1.
     */
    public static Album curAlbum = new Album();
    public static String curAlbumType = "Camera";
    public static String focusAlbumType = "Camera";
    public static int curAlbumIndex = 0;

    /**
     * Clearing a list leaves curAlbum pointing at whatever Album it held before.
     */
    public static void resetAlbum() {
        albumArray.clear();
    }

    public static void resetAlbumPicasa() {
        picasaArray.clear();
    }

    public static void resetAlbumFB() {
        fbArray.clear();
    }

    public static void resetAlbumIG() {
        igArray.clear();
    }
    public static void resetAlbumPublic() { publicArray.clear(); }

    public static boolean setAlbum(String type, int idx) {
        boolean b = true;
        // -1 selects a "Selected" pseudo-album with no Album object, and this path always returns
        // true.
        if (idx == -1) {
            curAlbumType = "Selected";
            curAlbum = null;
        }
        else {
            curAlbumType = type;
            // Each of the five type strings picks its own list. An idx past the end returns false
            // and keeps the previous curAlbum, while other negative values reach ArrayList.get and
            // throw.
            switch (type) {
                case "Camera": {
                    if (idx < albumArray.size())
                        curAlbum = albumArray.get(idx);
                    else
                        b = false;
                    break;
                }
                case "Google": {
                    if (idx < picasaArray.size())
                        curAlbum = picasaArray.get(idx);
                    else
                        b = false;
                    break;
                }
                case "Facebook": {
                    if (idx < fbArray.size())
                        curAlbum = fbArray.get(idx);
                    else
                        b = false;
                    break;
                }
                case "Instagram": {
                    if (idx < igArray.size())
                        curAlbum = igArray.get(idx);
                    else
                        b = false;
                    break;
                }
                case "Public": {
                    if (idx < publicArray.size())
                        curAlbum = publicArray.get(idx);
                    else
                        b = false;
                    break;
                }
                // Unknown types also return false and leave curAlbum unchanged, though
                // curAlbumType was already set.
                default: {
                    b = false;
                    break;
                }
            }
        }

        // The index is recorded even when the lookup failed, e.g. setAlbum("Camera", 9) with three
        // albums stores 9 but keeps the old curAlbum.
        curAlbumIndex = idx;
        return b;
    }
}
