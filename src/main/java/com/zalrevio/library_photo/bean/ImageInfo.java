package com.zalrevio.library_photo.bean;

/**
 * An image's facts; size in bytes, orientation in degrees from its EXIF.
 */
public class ImageInfo {
    public int width;
    public int height;
    public long size;
    public String mimeType;
    public int orientation;
}
