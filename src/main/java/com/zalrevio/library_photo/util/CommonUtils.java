package com.zalrevio.library_photo.util;

import android.text.TextUtils;

import com.zalrevio.core.util.FileUtils;

public class CommonUtils {

    /**
     * The file path of a file:// uri; other values are returned as they are.
     */
    public static String parsePath(String path) {
        return FileUtils.getAbsolutePath(path);
    }

    public static boolean isEmpty(CharSequence str) {
        return TextUtils.isEmpty(str);
    }
}
