package com.zalrevio.library_photo.option;

/**
 * The bounds an image is scaled down toward, and the JPEG quality it is saved with.
 */
public class ImageProcessOption {

    private int width = 1080;
    private int height = 1920;
    private int quality = 80;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getQuality() {
        return quality;
    }
}
