package com.zalrevio.core.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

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

    /**
     * Writes all of in to dest, replacing what dest held, and closes in.
     */
    public static void copy(InputStream in, File dest) throws IOException {
        try (Source source = Okio.source(in);
             BufferedSink sink = Okio.buffer(Okio.sink(dest))) {
            sink.writeAll(source);
        }
    }
}
