package com.zalrevio.fastlib.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's files, under the app's files dir: fast/crash, fast/event and fast/zip. Names carry
 * the time they were made, so a name sort is a time sort.
 */
public class FileMgr {

    private static File dir(Context context, String name) {
        File dir = new File(context.getFilesDir(), "fast/" + name);
        dir.mkdirs();
        return dir;
    }

    /**
     * A path in the folder that no file holds yet.
     */
    private static synchronized File newFile(Context context, String folder, String ext) {
        File dir = dir(context, folder);
        long time = System.currentTimeMillis();
        File file = new File(dir, time + ext);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, time + "_" + i + ext);
        }
        return file;
    }

    private static List<File> files(Context context, String folder) {
        File[] files = dir(context, folder).listFiles(File::isFile);
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(null);
        return list;
    }

    public static File createCrashFile(Context context) {
        return newFile(context, "crash", ".log");
    }

    public static List<File> getCrashFiles(Context context) {
        return files(context, "crash");
    }

    public static File createEventFile(Context context) {
        return newFile(context, "event", ".log");
    }

    public static List<File> getEventFiles(Context context) {
        return files(context, "event");
    }

    public static File createEventZipFile(Context context) {
        return newFile(context, "zip", ".zip");
    }

    public static List<File> getEventZipFiles(Context context) {
        return files(context, "zip");
    }
}
