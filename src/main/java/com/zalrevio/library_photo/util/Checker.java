package com.zalrevio.library_photo.util;

import java.io.File;

public class Checker {

    /**
     * True for the path of an existing file.
     */
    public static boolean isValidPath(String path) {
        return !CommonUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * Makes the folder that dest is to be written into.
     */
    public static void checkValid(String dest) {
        File parent = new File(dest).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
