package com.zalrevio.plugin.ocr.util;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Sizes for the OCR camera screen, which runs in landscape: the screen's, the preview's and the
 * picture's, and the size the preview surface takes to show the preview whole.
 */
public class CameraParametersUtils {

    public int srcWidth;
    public int srcHeight;
    public int surfaceWidth;
    public int surfaceHeight;
    public int preWidth;
    public int preHeight;
    public int picWidth;
    public int picHeight;

    public CameraParametersUtils(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        srcWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        srcHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        surfaceWidth = srcWidth;
        surfaceHeight = srcHeight;
    }

    /**
     * The preview size nearest the screen's shape, and the surface size that fits it on the screen.
     */
    public void getCameraPreParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = nearest(parameters.getSupportedPreviewSizes(), parameters.getPreviewSize(),
                srcWidth / (float) srcHeight);
        preWidth = size.width;
        preHeight = size.height;
        float scale = Math.min(srcWidth / (float) preWidth, srcHeight / (float) preHeight);
        surfaceWidth = Math.round(preWidth * scale);
        surfaceHeight = Math.round(preHeight * scale);
    }

    /**
     * The picture size nearest the preview's shape.
     */
    public void getCameraPicParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = nearest(parameters.getSupportedPictureSizes(), parameters.getPictureSize(),
                preWidth / (float) preHeight);
        picWidth = size.width;
        picHeight = size.height;
    }

    /**
     * Of the sizes, the one whose shape is nearest ratio, the largest of equals; fallback when
     * there are none.
     */
    private static Camera.Size nearest(List<Camera.Size> sizes, Camera.Size fallback, float ratio) {
        Camera.Size best = fallback;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes == null ? Collections.<Camera.Size>emptyList() : sizes) {
            float diff = Math.abs(size.width / (float) size.height - ratio);
            if (diff < bestDiff || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public void hiddenVirtualButtons(View decorView) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
