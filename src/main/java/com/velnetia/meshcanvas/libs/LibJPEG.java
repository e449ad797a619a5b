/*
 * Encodes an Android Bitmap as JPEG by building an NV21 buffer in Java and handing it to
 * YuvImage.compressToJpeg. Color conversion uses a fixed-point lookup table built once in the
 * static block, so each sample is three lookups, a sum and a shift. compress and compressNoRecycle
 * trim the size to even numbers and fill the buffer through rgbYccConvert; they differ in
 * recycling the bitmap and returning a result.
 */
package com.velnetia.meshcanvas.libs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.FileOutputStream;

public class LibJPEG {
    /**
     * Fixed point with 16 fraction bits: coefficients are scaled by 65536 and sums are shifted
     * right by 16.
     */
    private static final int SCALEBITS = 16;
    private static final int CBCR_OFFSET = 128 << SCALEBITS;
    private static final int ONE_HALF = (1 << SCALEBITS) / 2;
    private static final int CENTERJSAMPLE = 128;
    private static final int JSAMPLE_SIZE = 256;

    /**
     * Rounds a coefficient to fixed point, e.g. FIX(0.299) = (int)(19595.264 + 0.5) = 19595.
     */
    private static int FIX(double x) {
        return (int) ((x) * (1 << SCALEBITS) + 0.5);
    }

    private static final int R_Y_OFFSET = 0 * JSAMPLE_SIZE;
    private static final int G_Y_OFFSET = 1 * JSAMPLE_SIZE;
    private static final int B_Y_OFFSET = 2 * JSAMPLE_SIZE;
    private static final int R_CB_OFFSET = 3 * JSAMPLE_SIZE;
    private static final int G_CB_OFFSET = 4 * JSAMPLE_SIZE;
    private static final int B_CB_OFFSET = 5 * JSAMPLE_SIZE;
    private static final int R_CR_OFFSET = 6 * JSAMPLE_SIZE;
    private static final int G_CR_OFFSET = 7 * JSAMPLE_SIZE;
    private static final int B_CR_OFFSET = 8 * JSAMPLE_SIZE;

    private static final int TABLE_SIZE = 9 * JSAMPLE_SIZE;
    private static final int[] rgb_ycc_tab;

    static {
        rgb_ycc_tab = new int[TABLE_SIZE];
        int i;
        for (i = 0; i <= 255; i ++) {
            rgb_ycc_tab[i + R_Y_OFFSET] = FIX(0.299) * i;
            rgb_ycc_tab[i + G_Y_OFFSET] = FIX(0.587) * i;
            // The rounding half sits only in the blue slice, so each Y sum adds it once. For
            // white, 255 * (19595 + 38470 + 7471) + 32768 = 16744448, which shifts to 255.
            rgb_ycc_tab[i + B_Y_OFFSET] = FIX(0.114) * i + ONE_HALF;
            rgb_ycc_tab[i + R_CB_OFFSET] = -FIX(0.168735892) * i;
            rgb_ycc_tab[i + G_CB_OFFSET] = -FIX(0.331264108) * i;
            // For gray, the red and green Cb terms 11058 + 21710 cancel FIX(0.5) = 32768, leaving
            // (128 << 16) + 32767, which shifts to 128. Cr cancels the same way.
            rgb_ycc_tab[i + B_CB_OFFSET] = FIX(0.5) * i + CBCR_OFFSET + ONE_HALF - 1;
            rgb_ycc_tab[i + R_CR_OFFSET] = FIX(0.5) * i + CBCR_OFFSET + ONE_HALF - 1;
            rgb_ycc_tab[i + G_CR_OFFSET] = -FIX(0.418687589) * i;
            rgb_ycc_tab[i + B_CR_OFFSET] = -FIX(0.081312411) * i;
        }
    }

    /**
     * yuv must hold at least width*height*3/2 bytes. Rows are read one at a time, so only width
     * ints are buffered.
     */
    static void rgb_ycc_convert(Bitmap bitmap, int width, int height, byte[] yuv) {
        int[] tab = rgb_ycc_tab;
        // interleaved Cr/Cb plane follows the Y plane
        int Cr_offset = width * height;
        int y_offset = 0;

        int[] rowPixels;
        int rgb;
        int r;
        int g;
        int b;

        rowPixels = new int[width];

        // Counts across rows without resetting, so its parity equals the column's only for an even
        // width, which compress guarantees.
        int ccount = 0;
        for (int i = 0; i < height; i ++) {
            bitmap.getPixels(rowPixels, 0, width, 0, i, width, 1);

            for (int j = 0; j < width; j ++) {
                rgb = rowPixels[j];
                r = (rgb & 0x00ff0000) >> 16;
                g = (rgb & 0x0000ff00) >> 8;
                b = (rgb & 0x000000ff);

                int index = 0;
                // Pixels are packed ARGB and alpha is dropped; the shifted sum is in 0..255 and
                // the byte cast keeps those 8 bits.
                yuv[y_offset ++] = (byte) ((tab[index + r + R_Y_OFFSET] + tab[index + g + G_Y_OFFSET] + tab[index + b + B_Y_OFFSET]) >> SCALEBITS);

                // Chroma comes from the top-left pixel of each 2x2 block, not an average, and NV21
                // stores each pair as Cr then Cb.
                if ((i % 2 == 0) && (ccount % 2 == 0)) {
                    yuv[Cr_offset ++] = (byte) ((tab[index + r + R_CR_OFFSET] + tab[index + g + G_CR_OFFSET] + tab[index + b + B_CR_OFFSET]) >> SCALEBITS);
                    yuv[Cr_offset ++] = (byte) ((tab[index + r + R_CB_OFFSET] + tab[index + g + G_CB_OFFSET] + tab[index + b + B_CB_OFFSET]) >> SCALEBITS);
                }

                ccount ++;
            }
        }
    }

    /**
     * Packed Y,U,Y,V output needs width*height*2 bytes. Each pixel writes two bytes, so offset
     * alternates between 0 and 2 mod 4: alternate pixels in scan order give Y with Cb, then Y with
     * Cr, each taken from that pixel alone.
     */
    static void rgb_yuy2_convert(Bitmap bitmap, int width, int height, byte[] yuv) {
        int[] tab = rgb_ycc_tab;
        int offset = 0;

        int[] rowPixels;
        int rgb;
        int r;
        int g;
        int b;

        rowPixels = new int[width];

        for (int i = 0; i < height; i ++) {
            bitmap.getPixels(rowPixels, 0, width, 0, i, width, 1);

            for (int j = 0; j < width; j ++) {
                rgb = rowPixels[j];
                r = (rgb & 0x00ff0000) >> 16;
                g = (rgb & 0x0000ff00) >> 8;
                b = (rgb & 0x000000ff);

                if (offset % 4 == 0) {
                    int index = 0;
                    yuv[offset ++] = (byte) ((tab[index + r + R_Y_OFFSET] + tab[index + g + G_Y_OFFSET] + tab[index + b + B_Y_OFFSET]) >> SCALEBITS);
                    yuv[offset ++] = (byte) ((tab[index + r + R_CB_OFFSET] + tab[index + g + G_CB_OFFSET] + tab[index + b + B_CB_OFFSET]) >> SCALEBITS);
                }
                else if (offset % 4 == 2) {
                    int index = 0;
                    yuv[offset ++] = (byte) ((tab[index + r + R_Y_OFFSET] + tab[index + g + G_Y_OFFSET] + tab[index + b + B_Y_OFFSET]) >> SCALEBITS);
                    yuv[offset ++] = (byte) ((tab[index + r + R_CR_OFFSET] + tab[index + g + G_CR_OFFSET] + tab[index + b + B_CR_OFFSET]) >> SCALEBITS);
                }
                else {
                    int index = 0;
                    yuv[offset ++] = (byte) ((tab[index + r + R_Y_OFFSET] + tab[index + g + G_Y_OFFSET] + tab[index + b + B_Y_OFFSET]) >> SCALEBITS);
                }
            }
        }
    }

    /**
     * Returns {1 if compressToJpeg wrote the image else 0, encoded width, encoded height}. The
     * bitmap is recycled, so callers must not use it afterward.
     */
    public static int[] compress(Bitmap bitmap, int quality, FileOutputStream fos)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // NV21 subsamples chroma 2x2, so an odd side loses its last column or row, e.g. 1001x750
        // encodes as 1000x750.
        if (w % 2 != 0)
            w -= 1;

        if (h % 2 != 0)
            h -= 1;

        byte[] yuv = rgbYccConvert(bitmap, w, h);

        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();

        YuvImage image = new YuvImage(yuv, ImageFormat.NV21, w, h, null);
        boolean written = image.compressToJpeg(new Rect(0, 0, w, h), quality, fos);

        return new int[] { written ? 1 : 0, w, h };
    }

    /**
     * Same encoding, but the bitmap stays usable and the success flag is dropped.
     */
    public static void compressNoRecycle(Bitmap bitmap, int quality, FileOutputStream fos)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        if (w % 2 != 0)
            w -= 1;

        if (h % 2 != 0)
            h -= 1;

        byte[] yuv = rgbYccConvert(bitmap, w, h);

        YuvImage image = new YuvImage(yuv, ImageFormat.NV21, w, h, null);
        image.compressToJpeg(new Rect(0, 0, w, h), quality, fos);
    }

    static byte[] rgbYccConvert(Bitmap bitmap, int width, int height) {
        // Luma takes w*h bytes plus w*h/2 of interleaved chroma, e.g. 4x2 gives 8 + 4 = 12 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        rgb_ycc_convert(bitmap, width, height, yuv);
        return yuv;
    }
}
