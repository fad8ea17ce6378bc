/*
 * Thin helpers around android.media.ExifInterface: one opens a file's EXIF, the other copies a
 * fixed set of tags from one image's EXIF to another's and writes them.
 */
package me.alnerix.imaging.utils;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifInterfaceCompat {

    /** The tags an edited image keeps from its source. */
    private static final String[] TAGS = {
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_APERTURE,
            ExifInterface.TAG_ISO, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
    };

    public static ExifInterface newInstance(String path) throws IOException {
        return new ExifInterface(path);
    }

    /**
     * Copies the source's tags into dest and saves dest's file.
     */
    public static void copyExif(ExifInterface src, ExifInterface dest) throws IOException {
        // Tags the source lacks are skipped, so dest keeps any value it already had for them.
        for (String tag : TAGS) {
            String value = src.getAttribute(tag);
            if (value != null) {
                dest.setAttribute(tag, value);
            }
        }
        // saveAttributes rewrites dest's file. If it throws IOException, the tags have already
        // been set on the dest object in memory.
        dest.saveAttributes();
    }
}
