package com.zalrevio.library_photo.option;

/**
 * The part of a video to keep, in milliseconds; an end of 0 keeps it to its end.
 */
public class VideoProcessOption {

    private long start;
    private long end;

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
