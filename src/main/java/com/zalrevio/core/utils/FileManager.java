package com.zalrevio.core.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.zalrevio.core.util.FileUtils;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class FileManager {

    /**
     * The folder the web app is unpacked into and loaded from.
     */
    public static String getWwwDir(Context context) {
        return new File(context.getFilesDir(), "www").getPath();
    }

    /**
     * A content uri that other apps (a camera, say) may be granted, for a path or file:// uri.
     */
    public static Uri getUriForPath(Context context, String path) {
        File file = new File(FileUtils.getAbsolutePath(path));
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static File getTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "temp");
        dir.mkdirs();
        return dir;
    }

    public static void copyAssets(Context context, String name, File dest) throws IOException {
        FileUtils.copy(context.getAssets().open(name), dest);
    }

    /**
     * Extracts every entry of zip into dest, overwriting files already there.
     */
    public static boolean unZip(File zip, File dest) {
        try {
            new ZipFile(zip).extractAll(dest.getPath());
            return true;
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
    }
}
