package com.zalrevio.library_photo.util;

import android.net.Uri;
import android.text.TextUtils;

public class CommonUtils {

    /**
     * The file path of a file:// uri; other values are returned as they are.
     */
    public static String parsePath(String path) {
        if (path != null && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    public static boolean isEmpty(CharSequence str) {
        return TextUtils.isEmpty(str);
    }
}
