package me.alnerix.imaging.utils;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the edited bitmap to destPath as quality-100 JPEG, then copies EXIF tags from srcPath.
 * The bitmap is recycled by this task, so callers must not use it afterwards. The result is null
 * when destPath can't be opened for writing.
 */
public class IMGSaveTask extends AsyncTask<Void, Void, String> {

    private final OnTaskCallback<String> onSaveCallback;

    private final String srcPath;
    private final String destPath;
    private final Bitmap editedBitmap;

    public IMGSaveTask(String srcPath, String destPath, Bitmap editedBitmap, OnTaskCallback<String> onSaveCallback) {
        this.srcPath = srcPath;
        this.destPath = destPath;
        this.editedBitmap = editedBitmap;
        this.onSaveCallback = onSaveCallback;
    }

    @Override
    protected void onPreExecute() {
        if (onSaveCallback != null) {
            onSaveCallback.onBegin();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        FileOutputStream outputStream = null;
        ExifInterface exifInterface = null;
        try {
            // Read before the output is written, so the source tags survive even when destPath
            // equals srcPath.
            exifInterface = ExifInterfaceCompat.newInstance(srcPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            outputStream = new FileOutputStream(destPath);
            editedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Nothing was saved: null tells the caller so.
            return null;
        } finally {
            // Recycled whether or not writing succeeded.
            if (editedBitmap != null && !editedBitmap.isRecycled()) {
                editedBitmap.recycle();
            }
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Skipped when the source EXIF could not be read. The image itself is still saved.
        if (exifInterface != null) {
            try {
                ExifInterfaceCompat.copyExif(exifInterface, ExifInterfaceCompat.newInstance(destPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return destPath;
    }

    @Override
    protected void onPostExecute(String path) {
        if (onSaveCallback != null) {
            onSaveCallback.onEnd(path);
        }
    }
}
