/*
 * Decodes an image file into a downsampled Bitmap on a background thread and reports onBegin and
 * onEnd to OnTaskCallback. It reads the file twice: first only the dimensions, then the pixels
 * with a sample size derived from the requested bounds.
 */
package me.alnerix.imaging.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

public class IMGDecodeTask extends AsyncTask<Void, Void, Bitmap> {

    private OnTaskCallback<Bitmap> onTaskCallback;

    private String path;
    private int outWidth;
    private int outHeight;

    public IMGDecodeTask(String path, int outWidth, int outHeight, OnTaskCallback<Bitmap> onTaskCallback) {
        this.path = path;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        this.onTaskCallback = onTaskCallback;
    }

    @Override
    protected void onPreExecute() {
        if (onTaskCallback != null) {
            onTaskCallback.onBegin();
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;//只读边界,不加载图片内容
        newOpts.inSampleSize = 1;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, newOpts);
        if (newOpts.outWidth > outWidth || newOpts.outHeight > outHeight) {
            int maxSize = Math.max(outWidth, outHeight);
            // Example: a 4000x3000 image with a requested 1080x1920 gives maxSize 1920 and
            // inSampleSize max(2, 1) = 2, so about 2000x1500 is decoded.
            newOpts.inSampleSize = Math.max(newOpts.outWidth / maxSize, newOpts.outHeight / maxSize);
        }
        newOpts.inJustDecodeBounds = false;
        // Returns null if the file can't be decoded, and onEnd then receives null.
        return BitmapFactory.decodeFile(path, newOpts);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (onTaskCallback != null) {
            onTaskCallback.onEnd(bitmap);
        }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        // A bitmap decoded after cancellation is never delivered, so it is recycled here to free
        // its memory.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
