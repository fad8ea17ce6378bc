package com.zalrevio.core.util;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /**
     * The app's own folder for pictures it makes.
     */
    public static String getImagesDir(Context context) {
        File dir = new File(context.getFilesDir(), "images");
        dir.mkdirs();
        return dir.getPath();
    }
}
