package com.zalrevio.library_photo.bean;

/**
 * A video's facts; duration in milliseconds, size in bytes, rotation in degrees.
 */
public class VideoInfo {
    public long duration;
    public int width;
    public int height;
    public long size;
    public int rotation;
}
