/*
 * Holds the state every camera implementation shares (the activity, the flash mode, both listeners
 * and one background HandlerThread) and declares the operations subclasses provide. Subclasses
 * call startBackgroundThread before posting work such as an ImageSaver to mBackgroundHandler.
 * stopBackgroundThread tears the thread down and blocks until it ends. The listeners are plain
 * fields set by the screen, for subclasses to read when a photo or a preview cut is ready.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.ScaleGestureDetector;

import com.zalrevio.core.L;
import com.zalrevio.plugin.mphoto.widget.PositionPreviewFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A camera as the photo screen drives it: preview, photos, preview cuts, flash, zoom, focus and
 * video. Photos are written on a background thread.
 */
public abstract class CameraSDK {

    public interface OnCapturePhotoListener {
        void onCapturePhoto(String path);
    }

    public interface OnPreviewBitmapListener {
        /** The whole NV21 frame, when the request asks for it to be saved. */
        void onSave(YuvImage yuvImage, int width, int height);

        /** The request, now holding its cut of the frame. */
        void onPreview(PositionPreviewFactory.PositionPreview preview);
    }

    private static final String TAG = "CameraSDK";

    private final Activity activity;
    /** 0 off, 1 auto, 2 on, 4 torch. */
    protected volatile int mFlashMode;
    protected OnCapturePhotoListener mOnCapturePhotoListener;
    protected OnPreviewBitmapListener mOnPreviewBitmapListener;
    /**
     * Null until startBackgroundThread runs and null again after stopBackgroundThread, so anything
     * posted to it needs the thread running.
     */
    protected Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;

    public CameraSDK(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setFlashMode(int flashMode) {
        mFlashMode = flashMode;
    }

    public void setOnCapturePhotoListener(OnCapturePhotoListener listener) {
        mOnCapturePhotoListener = listener;
    }

    public void setOnPreviewBitmapListener(OnPreviewBitmapListener listener) {
        mOnPreviewBitmapListener = listener;
    }

    protected void startBackgroundThread() {
        // The null check keeps a single thread, so a second call while one is running does
        // nothing.
        if (mBackgroundThread == null) {
            mBackgroundThread = new HandlerThread("CameraBackground");
            mBackgroundThread.start();
            // Bound to the new thread's looper, so runnables posted here run on that thread one at
            // a time, in order.
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        }
    }

    /**
     * Lets queued saves finish first.
     */
    protected void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // quitSafely runs the messages already due and drops delayed ones not yet due, then
            // join waits for the thread to end.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller, and the fields below are still
                // cleared.
                Thread.currentThread().interrupt();
            }
            // Clearing both fields lets a later startBackgroundThread create a fresh thread.
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    /**
     * Writes a JPEG to its file.
     */
    public static class ImageSaver implements Runnable {

        private final byte[] bytes;
        private final File file;

        public ImageSaver(byte[] bytes, File file) {
            this.bytes = bytes;
            this.file = file;
        }

        @Override
        public void run() {
            // try-with-resources closes the stream even when the write throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            } catch (IOException e) {
                // A failed write is only logged, and the file may be left empty or partial.
                L.e(TAG, "ImageSaver: " + file, e);
            }
        }
    }

    public abstract void openBackCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File output);

    public abstract void openFrontCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File output);

    public abstract void openPreview();

    public abstract void stopPreview();

    public abstract void releaseCamera();

    public abstract void capture();

    public abstract void capturePreview(PositionPreviewFactory.PositionPreview preview);

    public abstract void switchFlashMode(int flashMode);

    public abstract boolean isAutoExposed();

    public abstract void onScale(ScaleGestureDetector detector, double scaleTime);

    public abstract void onScaleEnd();

    public abstract void setRotation(int rotation);

    public abstract boolean prepareVideoRecorder(SurfaceTexture previewSurface, int previewWidth, int previewHeight, File output);

    public abstract void startRecording();

    public abstract void stopRecording();

    public abstract boolean isRecording();

    public abstract void releaseMediaRecorder();

    public abstract void onSingleTapUp(Rect touchRect);
}
