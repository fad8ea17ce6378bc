/*
 * A Robolectric shadow that replaces YuvImage.compressToJpeg. It converts each pixel of the
 * requested rect from NV21 to RGB and builds an ARGB_8888 bitmap of the rect's size. It returns
 * whatever Bitmap.compress returns.
 */
package com.zalrevio;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's JPEG encoder for camera frames, which the host lacks: turns the NV21 frame's area
 * into colours and compresses them with the bitmap encoder.
 */
@Implements(YuvImage.class)
public class YuvImageJpeg {

    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        int width = image.getWidth();
        byte[] nv21 = image.getYuvData();
        int[] colors = new int[rect.width() * rect.height()];
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                int px = rect.left + x;
                int py = rect.top + y;
                int luma = nv21[py * width + px] & 0xff;
                // NV21 stores interleaved V,U pairs after the width*height luma bytes, one pair
                // per 2x2 block; e.g. width 4, height 4, pixel (3,3) reads chroma at 16 + 4 + 2 =
                // 22.
                int uv = width * image.getHeight() + (py / 2) * width + (px & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Full-range YUV to RGB as JPEG uses it, each channel clamped to 0..255.
                colors[y * rect.width() + x] = Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(colors, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        // Rounds first, so 255.6 gives 255 and -0.4 gives 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
