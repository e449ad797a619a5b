/*
 * Keeps a list of frame models with at most one entry per id, plus a shared current list reached
 * through static accessors. Both add overloads look up an incoming frame's id first and overwrite
 * the match in place, so an id appears once. The find, filter, findIndex, remove and maxBy methods
 * take small callback interfaces and scan the list linearly in index order. Each FrameModel
 * carries its layout, images, text and per-image edit lists.
 */
package com.velnetia.meshcanvas.models;

import java.util.ArrayList;

/**
 * Callbacks run synchronously, once per element, during each linear scan.
 */
public class FrameModels extends ArrayList<FrameModels.FrameModel> {
    public interface modelCallback {
        void callback(FrameModel model);
    }
    public interface modelCallbackBoolean {
        boolean callback(FrameModel model);
    }
    public interface modelCallbackInt {
        int callback(FrameModel model);
    }

    /**
     * Geometry and asset names for a frame layout. Each clip array starts as four zeros and each
     * outline name starts as an empty string.
     */
    public static class Layout {
        public static class Size {
            public int width = 0;
            public int height = 0;
        }
        public static class ImgPos {
            public float x;
            public float y;
            public float w;
            public float h;

            public ImgPos(float _x, float _y, float _w, float _h) {
                x = _x;
                y = _y;
                w = _w;
                h = _h;
            }
        }
        public static class TextPos {
            public int x = 0;
            public int y = 0;
            public int w = 0;
            public int h = 0;
            public int[] size = null;
            public int orientation = 0;
            public int singleLine = 0;
        }

        public Size size = new Size();
        public float[] clipL = new float[] {0.f, 0.f, 0.f, 0.f};
        public float[] clipR = new float[] {0.f, 0.f, 0.f, 0.f};
        public float[] clip = new float[] {0.f, 0.f, 0.f, 0.f};
        public String outlineNameL = "";
        public String outlineNameR = "";
        public String outlineName = "";
        public int[] outlineImgL;
        public int[] outlineImgR;
        public int[] outlineImg;
        public String image = "";
        public String type = "";
        public ArrayList<ImgPos> imgPos = new ArrayList<>();
        public ArrayList<TextPos> textPos = new ArrayList<>();
        public int sid = 0;
        public String borderName = "";
    }

    /**
     * Per-frame state. Its ArrayList fields start empty and its count starts at 1.
     */
    public static class FrameModel {

        public static class BorderImg {
            public boolean net = false;
            public String name = "";

            public BorderImg() {}
            public BorderImg(boolean _net, String _name) {
                net = _net;
                name = _name;
            }
        }
        /**
         * Each new instance takes its type strings from the first elements of AppInfo.filterType
         * and AppInfo.basicType. Strength starts at 256, and each of the other four adjustments
         * starts at 128.
         */
        public static class FilterParams {
            public String type = AppInfo.filterType[0];
            public String basicType = AppInfo.basicType[0];
            public int strength = 256;
            public int contrast = 128;
            public int brightness = 128;
            public int saturation = 128;
            public int temperature = 128;
        }
        public static class TransformImg {
            public int x;
            public int y;
            public int w;
            public int h;
            public int wo;
            public int ho;
            public int wf;
            public int hf;
            public float r;

            public TransformImg(int _x, int _y, int _w, int _h, int _wo, int _ho, int _wf, int _hf, float _r) {
                this.x = _x;
                this.y = _y;
                this.w = _w;
                this.h = _h;
                this.wo = _wo;
                this.ho = _ho;
                this.wf = _wf;
                this.hf = _hf;
                this.r = _r;
            }
        }
        public static class ContentTxt {
            public String text;
            public String font;
            public int size;
            public String color;
            public String align;

            public ContentTxt(String _text, String _font, int _size, String _color, String _align) {
                this.text = _text;
                this.font = _font;
                this.size = _size;
                this.color = _color;
                this.align = _align;
            }
        }
        public static class ImgArea {
            public float left;
            public float top;
            public float width;
            public float height;

            public ImgArea(float _left, float _top, float _width, float _height) {
                this.left = _left;
                this.top = _top;
                this.width = _width;
                this.height = _height;
            }
        }

        public int id = 0;
        public int width = 0;
        public int height = 0;
        public BorderImg borderImg = new BorderImg();
        public String addOnImg = "";
        public String thumbURL = null;
        public Layout layout = new Layout();
        public int layoutId = 0;
        public ArrayList<Integer> contentImg = new ArrayList<>();
        public ArrayList<FilterParams> filterImg = new ArrayList<>();
        public ArrayList<Integer> rotateImg = new ArrayList<>();
        public ArrayList<TransformImg> transformImg = new ArrayList<>();
        public ArrayList<ContentTxt> contentTxt = new ArrayList<>();
        public ArrayList<ImgArea> imgAreas = new ArrayList<>();
        public ArrayList<Integer> image_ISO = new ArrayList<>();
        public ArrayList<String> model_name = new ArrayList<>();
        public ArrayList<Integer> original_width = new ArrayList<>();
        public ArrayList<Integer> original_height = new ArrayList<>();
        public ArrayList<String> date_time = new ArrayList<>();
        public int count = 1;
        public boolean checked = false;
        public boolean uploaded = false;
        public boolean lowRes = false;
        public boolean needUpdate = false;
        public boolean thumbNeedUpdate = false;
        public int borderId = 0;
    }

    /**
     * Holds the shared list that every static accessor below reads or replaces.
     */
    public static FrameModels curFrameModels;

    /**
     * resetInstance sets this back to 0.
     */
    public int lastId = 0;
    public String[] pageNameList;
    public boolean next;

    public static void updateInstance(FrameModels _curFrameModels) {
        curFrameModels = _curFrameModels;
    }

    /**
     * Creates the list lazily, so the first call returns an empty list and later calls return that
     * same object.
     */
    public static FrameModels getInstance() {
        if (curFrameModels == null)
            curFrameModels = new FrameModels();
        return curFrameModels;
    }

    /**
     * Keeps the same object and empties it, so references held elsewhere see the cleared list.
     * newInstance, by contrast, swaps in a fresh object and leaves old references with their old
     * contents.
     */
    public static FrameModels resetInstance() {
        if (curFrameModels != null) {
            curFrameModels.clear();
            curFrameModels.lastId = 0;
        }else
            curFrameModels = new FrameModels();
        return curFrameModels;
    }

    public static FrameModels newInstance() {
        curFrameModels = new FrameModels();
        return curFrameModels;
    }

    /**
     * Visits elements by index, so the callback sees them in list order.
     */
    public void forEach(modelCallback mcb) {
        for (int i = 0; i < this.size(); i++) {
            mcb.callback(this.get(i));
        }
    }

    /**
     * Returns the first match in index order, or null when nothing matches or the list is empty.
     */
    public FrameModel find(modelCallbackBoolean mcb) {
        int index = -1;
        for (int i = 0; i < this.size(); i++) {
            if(mcb.callback(this.get(i))) {
                index = i;
                break;
            }
        }
        return index == -1 ? null : this.get(index);
    }

    public ArrayList<FrameModels.FrameModel> filter(modelCallbackBoolean mcb) {
        ArrayList<FrameModels.FrameModel> ret = new ArrayList<>();
        for (int i = 0; i < this.size(); i++) {
            if(mcb.callback(this.get(i)))
                ret.add(this.get(i));
        }
        return ret;
    }

    // A frame with an id already in the list replaces the existing entry.
    @Override
    public boolean add(final FrameModel newFrame) {
        // The id lookup is a linear scan, so each add costs time proportional to the list size.
        // Example: with ids [3, 7], adding another frame with id 7 overwrites index 1 and the size
        // stays 2. The method returns true in both cases.
        final int index = findIndex(new modelCallbackBoolean() {
            @Override
            public boolean callback(FrameModel t) {
                return t.id == newFrame.id;
            }
        });
        if(index == -1) {
            super.add(newFrame);
        }
        else
            this.set(index, newFrame);
        return true;
    }

    @Override
    public void add(final int index, final FrameModel newFrame) {
        // When the id is already present, the index argument is ignored and the existing slot is
        // overwritten where it stands.
        final int exist_index = findIndex(new modelCallbackBoolean() {
            @Override
            public boolean callback(FrameModel t) {
                return t.id == newFrame.id;
            }
        });
        if(exist_index == -1)
            super.add(index, newFrame);
        else
            this.set(exist_index, newFrame);
    }

    /**
     * Returns -1 when there is no match.
     */
    public int findIndex(modelCallbackBoolean mcb) {
        int index = -1;
        for (int i = 0; i < this.size(); i++) {
            if(mcb.callback(this.get(i))) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void remove(modelCallbackBoolean mcb) {
        // Removing from the end backward means the shift after each removal touches only indices
        // already visited.
        for (int i = this.size() - 1; i >= 0; i--) {
            if(mcb.callback(this.get(i)))
                this.remove(i);
        }
    }

    public int maxBy(modelCallbackInt mci) {
        // The first element seeds the maximum, so an empty list throws IndexOutOfBoundsException
        // from get(0). Example: ids [2, 9, 5] give 9.
        int ret = mci.callback(this.get(0));
        for (int i = 1; i < this.size(); i++) {
            int cid = mci.callback(this.get(i));
            if(cid > ret)
                ret = cid;
        }
        return ret;
    }

}
