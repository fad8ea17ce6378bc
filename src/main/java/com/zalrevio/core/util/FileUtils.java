package com.zalrevio.core.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * The file path of a file:// uri; other values are returned as they are.
     */
    public static String getAbsolutePath(String path) {
        if (!TextUtils.isEmpty(path) && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    /**
     * Makes the folder that the file at path goes into.
     */
    public static void mkdirFiles(String path) throws IOException {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("cannot make the folder of " + path);
        }
    }
}
