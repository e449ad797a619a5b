package com.velnetia.meshcanvas.stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the platform's native NV21-to-JPEG encoder, which Robolectric does not carry
 * (YuvImage.compressToJpeg writes nothing on this host). LibJPEG.compress hands its NV21 bytes
 * here: they are turned back into pixels (BT.601, the inverse of LibJPEG's conversion) and
 * written with Bitmap.compress. Registered for every run and test in
 * src/test/resources/robolectric.properties.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] yuv = real.getYuvData();
        int w = real.getWidth(), h = real.getHeight();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = w * h + (y / 2) * w + (x / 2) * 2;
                float luma = yuv[y * w + x] & 0xff, cr = (yuv[c] & 0xff) - 128, cb = (yuv[c + 1] & 0xff) - 128;
                argb[y * w + x] = 0xff000000 | clamp(luma + 1.402f * cr) << 16
                        | clamp(luma - 0.344136f * cb - 0.714136f * cr) << 8 | clamp(luma + 1.772f * cb);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        Bitmap part = Bitmap.createBitmap(bitmap, rectangle.left, rectangle.top, rectangle.width(), rectangle.height());
        return part.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
