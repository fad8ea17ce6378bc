package com.zalrevio.plugin.mphoto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class MPhotoUtils {

    /**
     * The area of a preview frame at x, y of the given size, as a bitmap.
     */
    public static Bitmap getBitmapFromPreview(int x, int y, int width, int height, YuvImage yuvImage) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(x, y, x + width, y + height), 100, jpeg);
        byte[] data = jpeg.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
