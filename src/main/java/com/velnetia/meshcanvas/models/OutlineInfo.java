/*
 * Keeps a fixed table of layout values per product name in static Outline objects. initOutline
 * must run before get: until then every static field is null and get returns null. initOutline
 * gives every entry a 640 by 640 outlineSize and fills six-value arrays only for the photo and
 * book entries, while the canvas entries keep all-zero arrays. get maps a name, including several
 * aliases, to one of these shared objects. Any change a caller makes to the returned arrays is
 * therefore seen by every later lookup of that entry.
 */
package com.velnetia.meshcanvas.models;

public class OutlineInfo {

    /**
     * Each instance creates its own zero-filled arrays, so Outline objects never share an array;
     * outlineSize has two values and every other array has six.
     */
    public static class Outline {
        public int[] outlineSize = {0, 0};

        public int[] outlineImgL = {0, 0, 0, 0, 0, 0};

        public int[] outlineImgP = {0, 0, 0, 0, 0, 0};

        public int[] outlineImg = {0, 0, 0, 0, 0, 0};

        public int[] outlineImgCover = {0, 0, 0, 0, 0, 0};

        public int[] outlineImgPageR = {0, 0, 0, 0, 0, 0};

        public int[] outlineImgPageL = {0, 0, 0, 0, 0, 0};

        public int[] outlineImgBack = {0, 0, 0, 0, 0, 0};
    }

    /**
     * Reassigned as a whole by each initOutline call; an Outline obtained before a second call
     * keeps its old values.
     */
    public static Outline photo4x6, photo4x4, photo5x5, photo5x7, book3, book6, canvas, canvas2, canvas3, canvas4, canvas5, canvas6;

    /**
     * Writes into the freshly made arrays index by index. Any array not written stays all zeros,
     * which is true of outlineImg in every entry and of the cover, page and back arrays in the
     * photo entries.
     */
    public static void initOutline() {

        photo4x6 = new Outline();
        photo4x6.outlineSize[0] = 640;
        photo4x6.outlineSize[1] = 640;

        photo4x6.outlineImgL[0] = 20;
        photo4x6.outlineImgL[1] = 119;
        photo4x6.outlineImgL[2] = 600;
        photo4x6.outlineImgL[3] = 400;
        photo4x6.outlineImgL[4] = 640;
        photo4x6.outlineImgL[5] = 640;

        // Indices 2 and 3 are exchanged between the L and P arrays here (600, 400 versus 400,
        // 600), indices 0 and 1 differ, and the last two are 640 in both.
        photo4x6.outlineImgP[0] = 120;
        photo4x6.outlineImgP[1] = 19;
        photo4x6.outlineImgP[2] = 400;
        photo4x6.outlineImgP[3] = 600;
        photo4x6.outlineImgP[4] = 640;
        photo4x6.outlineImgP[5] = 640;

        // photo4x4 and photo5x5 hold identical values, and their L and P arrays match, so
        // orientation makes no difference for these two.
        photo4x4 = new Outline();
        photo4x4.outlineSize[0] = 640;
        photo4x4.outlineSize[1] = 640;

        photo4x4.outlineImgL[0] = 85;
        photo4x4.outlineImgL[1] = 85;
        photo4x4.outlineImgL[2] = 470;
        photo4x4.outlineImgL[3] = 470;
        photo4x4.outlineImgL[4] = 640;
        photo4x4.outlineImgL[5] = 640;

        photo4x4.outlineImgP[0] = 85;
        photo4x4.outlineImgP[1] = 85;
        photo4x4.outlineImgP[2] = 470;
        photo4x4.outlineImgP[3] = 470;
        photo4x4.outlineImgP[4] = 640;
        photo4x4.outlineImgP[5] = 640;

        photo5x5 = new Outline();
        photo5x5.outlineSize[0] = 640;
        photo5x5.outlineSize[1] = 640;
        photo5x5.outlineImgL[0] = 85;
        photo5x5.outlineImgL[1] = 85;
        photo5x5.outlineImgL[2] = 470;
        photo5x5.outlineImgL[3] = 470;
        photo5x5.outlineImgL[4] = 640;
        photo5x5.outlineImgL[5] = 640;
        photo5x5.outlineImgP[0] = 85;
        photo5x5.outlineImgP[1] = 85;
        photo5x5.outlineImgP[2] = 470;
        photo5x5.outlineImgP[3] = 470;
        photo5x5.outlineImgP[4] = 640;
        photo5x5.outlineImgP[5] = 640;

        // As with photo4x6, indices 2 and 3 of L and P are exchanged (576, 411 versus 411, 576).
        photo5x7 = new Outline();
        photo5x7.outlineSize[0] = 640;
        photo5x7.outlineSize[1] = 640;
        photo5x7.outlineImgL[0] = 32;
        photo5x7.outlineImgL[1] = 113;
        photo5x7.outlineImgL[2] = 576;
        photo5x7.outlineImgL[3] = 411;
        photo5x7.outlineImgL[4] = 640;
        photo5x7.outlineImgL[5] = 640;
        photo5x7.outlineImgP[0] = 115;
        photo5x7.outlineImgP[1] = 31;
        photo5x7.outlineImgP[2] = 411;
        photo5x7.outlineImgP[3] = 576;
        photo5x7.outlineImgP[4] = 640;
        photo5x7.outlineImgP[5] = 640;

        // book3 and book6 use only the cover, right page, left page and back arrays. The cover
        // differs from the other three only in indices 0 and 2 (51 and 504 instead of 85 and 470).
        book3 = new Outline();
        book3.outlineSize[0] = 640;
        book3.outlineSize[1] = 640;

        book3.outlineImgCover[0] = 51;
        book3.outlineImgCover[1] = 85;
        book3.outlineImgCover[2] = 504;
        book3.outlineImgCover[3] = 470;
        book3.outlineImgCover[4] = 640;
        book3.outlineImgCover[5] = 640;
        book3.outlineImgPageR[0] = 85;
        book3.outlineImgPageR[1] = 85;
        book3.outlineImgPageR[2] = 470;
        book3.outlineImgPageR[3] = 470;
        book3.outlineImgPageR[4] = 640;
        book3.outlineImgPageR[5] = 640;
        book3.outlineImgPageL[0] = 85;
        book3.outlineImgPageL[1] = 85;
        book3.outlineImgPageL[2] = 470;
        book3.outlineImgPageL[3] = 470;
        book3.outlineImgPageL[4] = 640;
        book3.outlineImgPageL[5] = 640;
        book3.outlineImgBack[0] = 85;
        book3.outlineImgBack[1] = 85;
        book3.outlineImgBack[2] = 470;
        book3.outlineImgBack[3] = 470;
        book3.outlineImgBack[4] = 640;
        book3.outlineImgBack[5] = 640;

        book6 = new Outline();
        book6.outlineSize[0] = 640;
        book6.outlineSize[1] = 640;
        book6.outlineImgCover[0] = 51;
        book6.outlineImgCover[1] = 85;
        book6.outlineImgCover[2] = 504;
        book6.outlineImgCover[3] = 470;
        book6.outlineImgCover[4] = 640;
        book6.outlineImgCover[5] = 640;
        book6.outlineImgPageR[0] = 85;
        book6.outlineImgPageR[1] = 85;
        book6.outlineImgPageR[2] = 470;
        book6.outlineImgPageR[3] = 470;
        book6.outlineImgPageR[4] = 640;
        book6.outlineImgPageR[5] = 640;
        book6.outlineImgPageL[0] = 85;
        book6.outlineImgPageL[1] = 85;
        book6.outlineImgPageL[2] = 470;
        book6.outlineImgPageL[3] = 470;
        book6.outlineImgPageL[4] = 640;
        book6.outlineImgPageL[5] = 640;
        book6.outlineImgBack[0] = 85;
        book6.outlineImgBack[1] = 85;
        book6.outlineImgBack[2] = 470;
        book6.outlineImgBack[3] = 470;
        book6.outlineImgBack[4] = 640;
        book6.outlineImgBack[5] = 640;

        // Each canvas entry sets only its size, so every six-value array it owns reads zeros.
        canvas = new Outline();
        canvas.outlineSize[0] = 640;
        canvas.outlineSize[1] = 640;


        canvas2 = new Outline();
        canvas2.outlineSize[0] = 640;
        canvas2.outlineSize[1] = 640;


        canvas3 = new Outline();
        canvas3.outlineSize[0] = 640;
        canvas3.outlineSize[1] = 640;


        canvas4 = new Outline();
        canvas4.outlineSize[0] = 640;
        canvas4.outlineSize[1] = 640;


        canvas5 = new Outline();
        canvas5.outlineSize[0] = 640;
        canvas5.outlineSize[1] = 640;


        canvas6 = new Outline();
        canvas6.outlineSize[0] = 640;
        canvas6.outlineSize[1] = 640;

    }


    /**
     * Lookup is by exact, case-sensitive name; a null name makes the String switch throw
     * NullPointerException.
     */
    static public Outline get(String outName) {
        Outline out = null;
        switch (outName) {
            case "photo4x6":
                out = photo4x6;
                break;
            case "photo4x4":
                out = photo4x4;
                break;
            case "photo5x5":
                out = photo5x5;
                break;
            case "photo5x7":
                out = photo5x7;
                break;
            case "book3":
                out = book3;
                break;
            case "book6":
                out = book6;
                break;
            case "canvas":
                out = canvas;
                break;
            // The _US and _USsp names return the base entry's object, so canvas, canvas_US and
            // canvas_USsp all return the very same Outline, and the canvas4 names do likewise.
            case "canvas_US":
                out = canvas;
                break;
            case "canvas_USsp":
                out = canvas;
                break;
            case "canvas2":
                out = canvas2;
                break;
            case "canvas3":
                out = canvas3;
                break;
            case "canvas4":
                out = canvas4;
                break;
            case "canvas4_US":
                out = canvas4;
                break;
            case "canvas4_USsp":
                out = canvas4;
                break;
            case "canvas5":
                out = canvas5;
                break;
            case "canvas6":
                out = canvas6;
                break;
            // Any name not listed above falls back to photo4x6 rather than null.
            default:
                out = photo4x6;
                break;
        }
        return out;
    }

}
