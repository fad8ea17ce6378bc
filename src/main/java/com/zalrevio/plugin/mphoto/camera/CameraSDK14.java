/*
 * Drives a device camera through the legacy android.hardware.Camera API for preview, still photos,
 * single preview frames, pinch zoom, tap focus, flash and MediaRecorder video. Opening happens in
 * this order: open the camera by facing, set sizes, rotation, flash and format and bind the
 * preview texture, start the inherited background thread, then start preview. Photos pass through
 * takePicture into mPictureCallback, which hands the JPEG bytes to that background handler. Single
 * preview frames are decoded on a private PreviewHandler thread. For video, the camera is unlocked
 * for the recorder and locked again on release. mPictureRotation, mFrontCamera and the inherited
 * mFlashMode are shared by all these paths.
 */
package com.zalrevio.plugin.mphoto.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.widget.Toast;

import com.zalrevio.core.L;
import com.zalrevio.plugin.mphoto.utils.MPhotoUtils;
import com.zalrevio.plugin.mphoto.widget.PositionPreviewFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraSDK14 extends CameraSDK {

    private static final String TAG = "CameraSDK14";
    /**
     * This is null before an open call and after releaseCamera. openPreview, stopPreview and
     * releaseCamera test it for null before use.
     */
    private volatile Camera mCamera;
    /**
     * This is non-null from prepareVideoRecorder until releaseMediaRecorder. onScaleEnd and
     * onSingleTapUp check it to decide whether to unlock the camera back to the recorder.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * setupCameraParams sets this target, and mPictureCallback reads it both to save the JPEG and
     * to report the path.
     */
    private volatile File mOutFile;
    /**
     * Rotation in degrees for the JPEG and for the video orientation hint. On the front camera, 90
     * and 270 are flipped by 180 at capture time.
     */
    private volatile int mPictureRotation = 90;//默认值
    private Activity mActivity;
    /**
     * Its thread runs from construction until releaseCamera quits it.
     */
    private final PreviewHandler mPreviewHandler;
    /**
     * Set by each open method before setup. It disables tap focus and changes how rotation is
     * applied.
     */
    private volatile boolean mFrontCamera = false;

    public CameraSDK14(Activity activity) {
        super(activity);
        mActivity = activity;
        mPreviewHandler = new PreviewHandler();
    }

    @Override
    public void openBackCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) {
        mFrontCamera = false;
        try {
            L.i(TAG, "openBackCamera() called with: previewSurface = [" + previewSurface + "], preWidth = [" +
                    preWidth + "], preHeight = [" + preHeight + "], output = [" + output + "]");
            // getCameraId returns 0 when no camera has the requested facing, so this opens camera
            // 0 in that case.
            mCamera = Camera.open(getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK));
            if (mCamera == null) {
                // A null camera and a thrown exception are handled the same way: a toast, then the
                // activity is closed.
                Toast.makeText(mActivity, "相机启动故障,有其他程序占用了相机服务,请先清除其他程序进程或重启app,再使用", Toast.LENGTH_LONG).show();
                mActivity.finish();
                return;
            }
            setupCameraParams(previewSurface, preWidth, preHeight, output);
            startBackgroundThread();
            openPreview();
        } catch (Exception e) {
            Toast.makeText(mActivity, "相机启动故障,有其他程序占用了相机服务,请先清除其他程序进程或重启app,再使用", Toast.LENGTH_LONG).show();
            mActivity.finish();
            L.e(TAG, "openBackCamera: ", e);
        }
    }

    @Override
    public void openFrontCamera(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) {

        L.i(TAG, "openFrontCamera() called with: previewSurface = [" + previewSurface + "], preWidth = [" +
                preWidth + "], preHeight = [" + preHeight + "], output = [" + output + "]");
        mFrontCamera = true;
        try {
            // The steps match openBackCamera. mFrontCamera is already true here, so capture and
            // recording flip the rotation.
            mCamera = Camera.open(getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT));
            if (mCamera == null) {
                Toast.makeText(mActivity, "相机启动故障,有其他程序占用了相机服务,请先清除其他程序进程或重启app,再使用", Toast.LENGTH_LONG).show();
                mActivity.finish();
                return;
            }
            setupCameraParams(previewSurface, preWidth, preHeight, output);
            startBackgroundThread();
            openPreview();
        } catch (Exception e) {
            Toast.makeText(mActivity, "相机启动故障,有其他程序占用了相机服务,请先清除其他程序进程或重启app,再使用", Toast.LENGTH_LONG).show();
            mActivity.finish();
            L.e(TAG, "openBackCamera: ", e);
        }
    }

    /**
     * Returns the first camera index whose facing matches. For example, a front-camera request on
     * a device with only a back camera finds no match and returns 0, the back camera.
     */
    private int getCameraId(int cameraType) {
        int cameraId = 0;
        final int numberOfCameras = Camera.getNumberOfCameras();

        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraType) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Continuous-picture focus is used during preview only when the camera lists it. capture
     * switches to auto focus for the shot itself.
     */
    @Override
    public void openPreview() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();

            List<String> supportFocusModes = parameters.getSupportedFocusModes();
            if (supportFocusModes != null && supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(parameters);

            mCamera.startPreview();
        }
    }

    /**
     * mCamera must already be open. All parameters are gathered and applied in one setParameters
     * call before the texture is bound. Flash mode 1 maps to auto, 2 to on, and any other value to
     * off.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void setupCameraParams(SurfaceTexture previewSurface, int preWidth, int preHeight, File output) throws IOException {
        mOutFile = output;

        Camera.Parameters cameraParameters = mCamera.getParameters();

        Camera.Size[] bestSize = findBestSize(cameraParameters, preWidth, preHeight);

        Camera.Size previewSize = bestSize[0];
        cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
        Camera.Size photoSize = bestSize[1];
        cameraParameters.setPictureSize(photoSize.width, photoSize.height);

        // The JPEG rotation set at open time; capture sets it again from the current
        // mPictureRotation.
        cameraParameters.setRotation(mPictureRotation);

        if (mFlashMode == 1) {
            setFlashMode(cameraParameters, Camera.Parameters.FLASH_MODE_AUTO);
        } else if (mFlashMode == 2) {
            setFlashMode(cameraParameters, Camera.Parameters.FLASH_MODE_ON);
        } else {
            setFlashMode(cameraParameters, Camera.Parameters.FLASH_MODE_OFF);
        }

        setupPreviewFormat(cameraParameters);

        mCamera.setParameters(cameraParameters);

        mCamera.setPreviewTexture(previewSurface);

        // Display orientation is fixed at 90 for a portrait preview, independent of
        // mPictureRotation, which affects only the saved output.
        mCamera.setDisplayOrientation(90);
    }

    /**
     * capturePreview decodes frames as NV21. When the camera doesn't list NV21, the preview format
     * is left as it is.
     */
    private void setupPreviewFormat(Camera.Parameters cameraParameters) {
        List<Integer> formats = cameraParameters.getSupportedPreviewFormats();
        if (formats != null && formats.contains(ImageFormat.NV21)) {
            cameraParameters.setPreviewFormat(ImageFormat.NV21);
        }
    }

    /**
     * A mode the camera doesn't list is logged and left unset, so the later setParameters is never
     * given an unlisted mode.
     */
    private void setFlashMode(Camera.Parameters cameraParameters, String flashMode) {
        List<String> flashModes = cameraParameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(flashMode)) {
            cameraParameters.setFlashMode(flashMode);
        } else {
            L.w(TAG, "setFlashMode failed; unsupported flashMode=" + flashMode);
        }
    }

    @Override
    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Order of teardown: the background thread, then the preview thread, then the preview callback
     * is cleared and preview stopped, and only then is the camera released and the field set to
     * null.
     */
    @Override
    public void releaseCamera() {
        stopBackgroundThread();

        if (mPreviewHandler != null) {
            mPreviewHandler.quit();
        }

        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Front camera example: a rotation of 90 becomes 270 and 270 becomes 90, while 0 and 180 stay
     * as they are. The back camera uses the rotation unchanged. takePicture gets only a JPEG
     * callback, because the raw and postview callbacks are null.
     */
    @Override
    public void capture() {
        Camera.Parameters cameraParameters = mCamera.getParameters();

        if (mFrontCamera) {
            //前置摄像：0,90 / 180, 270展示正常，存为照片则需要反转
            if (mPictureRotation == 90 || mPictureRotation == 270) {
                cameraParameters.setRotation((mPictureRotation + 180) % 360);
            } else {
                cameraParameters.setRotation(mPictureRotation % 360);
            }

        } else {
            cameraParameters.setRotation(mPictureRotation % 360);
        }

        List<String> supportFocusModes = cameraParameters.getSupportedFocusModes();
        if (supportFocusModes != null && supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        mCamera.setParameters(cameraParameters);

        mCamera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                L.i(TAG, "onShutter() called");
            }
        }, null, null, mPictureCallback);
    }

    /**
     * The size is read inside the camera callback so the decoder uses the size the frame was
     * produced at. The work then moves to the preview thread, and it is skipped when no preview
     * listener is set.
     */
    @Override
    public void capturePreview(final PositionPreviewFactory.PositionPreview preview) {
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera camera) {
                final Camera.Size previewSize = camera.getParameters().getPreviewSize();
                mPreviewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnPreviewBitmapListener != null) {
                            long startTime = System.currentTimeMillis();
                            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
                            if (preview.isSave()) {
                                mOnPreviewBitmapListener.onSave(yuvImage, previewSize.width, previewSize.height);
                            }

                            // The integer division runs before the float conversion. A 720-high
                            // preview with a non-zero X gives 60, and an X of 0 gives the full
                            // 720.
                            float x = preview.getX() == 0 ? previewSize.height : previewSize.height * 1 / 12;
                            // For a 1280x720 preview with a non-zero X, this call receives 50, 0,
                            // 1180 and 60.
                            Bitmap bitmap = MPhotoUtils.getBitmapFromPreview(50, 0, previewSize.width - 100, (int) x, yuvImage);
                            preview.setBitmap(bitmap);
                            mOnPreviewBitmapListener.onPreview(preview);
                            L.i(TAG, "onPreviewFrame: costTime=" + (System.currentTimeMillis() - startTime) + "ms");
                        }
                    }
                });
            }
        });
    }

    /**
     * The same mapping as setupCameraParams, except that mode 4 selects torch here. It is applied
     * at once.
     */
    private void setAutoFlashMode() {
        Camera.Parameters cameraParameters = mCamera.getParameters();
        if (mFlashMode == 1) {
            setFlashMode(cameraParameters, Camera.Parameters.FLASH_MODE_AUTO);
        } else if (mFlashMode == 2) {
            setFlashMode(cameraParameters, Camera.Parameters.FLASH_MODE_ON);
        } else if (mFlashMode == 4) {
            setFlashMode(cameraParameters, Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            setFlashMode(cameraParameters, Camera.Parameters.FLASH_MODE_OFF);
        }
        mCamera.setParameters(cameraParameters);
    }

    /**
     * setFlashMode(int) runs first. Preview is then stopped and restarted around applying the
     * mapped flash parameter.
     */
    @Override
    public void switchFlashMode(int flashMode) {
        setFlashMode(flashMode);
        //camera for reset
        mCamera.stopPreview();
        setAutoFlashMode();
        mCamera.startPreview();
    }

    @Override
    public boolean isAutoExposed() {
        // True only for flash mode 1, which maps to auto flash.
        return mFlashMode == 1;
    }

    @Override
    public void onScale(ScaleGestureDetector detector, double scaleTime) {
        // lock takes the camera back in case it was unlocked for a prepared recorder; onScaleEnd
        // gives it back.
        mCamera.lock();
        // Examples: a factor of 2.6 rounds 1.6 to zoom up 2 steps; 1.4 rounds 0.4 to 0 and changes
        // nothing; 0.8 rounds -0.8 to zoom down 1 step.
        int value = (detector.getScaleFactor() > 1) ? Math.round(detector.getScaleFactor() - 1) : Math.round(detector.getScaleFactor() * -1);

        if (mCamera != null) {
            Camera.Parameters cameraParameters = mCamera.getParameters();
            L.i(TAG, "setZoom() called with: value = [" + value + "]");
            L.i(TAG, "setZoom() called with: mCamera.getZoom() = [" + cameraParameters.getZoom() + "], " + cameraParameters.getMaxZoom() + "]");
            if (!cameraParameters.isZoomSupported()) {
                return;
            }

            // The new zoom is clamped to the range 0 to getMaxZoom. A camera without zoom support
            // returns before this point, still locked.
            int zoom = cameraParameters.getZoom() + value;
            if (zoom > cameraParameters.getMaxZoom()) {
                zoom = cameraParameters.getMaxZoom();
            }

            cameraParameters.setZoom((zoom < 0) ? 0 : zoom);
            mCamera.setParameters(cameraParameters);
        }
    }

    /**
     * The camera is handed back only when a recorder has been prepared and isn't recording yet.
     */
    @Override
    public void onScaleEnd() {
        //录像不能进行操作
        if (mMediaRecorder != null && !isRecording()) {
            try {
                mCamera.unlock();
            } catch (Exception e) {
                L.e(TAG, "onScaleEnd: ", e);
            }
        }
    }

    /**
     * Only the value is stored. It takes effect at the next setupCameraParams, capture or
     * startRecording.
     */
    @Override
    public void setRotation(int rotation) {
        // Set the desired value.
        mPictureRotation = rotation;
    }

    /**
     * Preview sizes are landscape, so each size's height is compared with the portrait preWidth.
     * The first pass keeps sizes within 0.2 of a 1.33 ratio, and the strict comparison keeps the
     * first of equal candidates. Example with preWidth 720: 1280x720 is skipped at a ratio of
     * 1.78, and 960x720 wins with a difference of 0. The second pass ignores the ratio. The third
     * step falls back to the camera's current preview size. The result holds the preview size
     * first and the picture size second.
     */
    private Camera.Size[] findBestSize(Camera.Parameters cameraParameters, int preWidth, int preHeight) {
        List<Camera.Size> tPreviewSizes = cameraParameters.getSupportedPreviewSizes();
        List<Camera.Size> tPictureSizes = cameraParameters.getSupportedPictureSizes();
        Log.i(TAG, "findBestSize() called with:  preWidth = [" + preWidth + "], preHeight = [" + preHeight + "]");

        //寻找宽高比接近4:3、高度最接近preWidth的size，width/height
        Camera.Size resultSize = null;
        double minSize = Double.MAX_VALUE;
        //根据屏幕大小设置相机宽高
        for (Camera.Size size : tPreviewSizes) {
            L.i(TAG, "findBestSize: resultSize, width=" + size.width + ", height=" + size.height);
            //宽高比与4:3相差超过0.2的跳过
            if (Math.abs(size.width / (double) (size.height) - 1.33f) > 0.2) {
                continue;
            }

            if ((Math.abs(size.height - preWidth) < minSize)) {
                minSize = Math.abs(size.height - preWidth);
                resultSize = size;
                continue;
            }
        }

        //对于宽高比例差距0.2太大的相机,宽高比根据高度比例比较即可
        if (resultSize == null) {
            for (Camera.Size size : tPreviewSizes) {
                if ((Math.abs(size.height - preWidth) < minSize)) {
                    minSize = Math.abs(size.height - preWidth);
                    resultSize = size;
                    continue;
                }
            }
        }

        if (resultSize == null) {
            resultSize = cameraParameters.getPreviewSize();
        }

        return new Camera.Size[]{resultSize, chooseOptimalSize(tPictureSizes, preWidth, preHeight, resultSize)};
    }

    /**
     * Keeps picture sizes with the preview's ratio through an integer cross-check. Example with a
     * 960x720 preview: 4032*720/960 = 3024, so 4032x3024 matches. "Big enough" compares width with
     * preHeight and height with preWidth because of the rotated preview. The smallest big-enough
     * size by area wins, then the largest of the smaller ones, then the list's first entry.
     */
    private Camera.Size chooseOptimalSize(List<Camera.Size> picList, int preWidth, int preHeight, Camera.Size screenSize) {
        //与screenSize保持宽高比一致
        // Collect the supported resolutions that are at least as big as the preview Surface
        // Collect the supported resolutions that are smaller than the preview Surface
        List<Camera.Size> bigEnough = new ArrayList<>();
        List<Camera.Size> notBigEnough = new ArrayList<>();
        int h = screenSize.width;
        int w = screenSize.height;
        for (Camera.Size option : picList) {
            if (option.height == option.width * w / h) {
                if (option.width >= preHeight && option.height >= preWidth) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        // Pick the smallest of those big enough. If there is no one big enough, pick the
        // largest of those not big enough.
        //寻找最小的符合预览屏幕大小的picture
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            L.e(TAG, "Couldn't find any suitable picture size");
            return picList.get(0);
        }
    }

    /**
     * Set only after start succeeds and cleared in stopRecording. The checks in isRecording,
     * onScaleEnd and onSingleTapUp rely on it.
     */
    private boolean mRecorderStarted = false;

    /**
     * The camera is unlocked before setCamera so the recorder can use it. The sources must be set
     * before the profile, and the bitrate override comes after the profile so it replaces the
     * profile's value with 1048576 bits per second. prepare is left to startRecording. This method
     * returns true whenever it completes, and exceptions propagate to the caller.
     */
    @Override
    public boolean prepareVideoRecorder(SurfaceTexture previewSurface, int previewWidth, int previewHeight, File output) {
        mMediaRecorder = new MediaRecorder();

        mCamera.unlock();

        mMediaRecorder.setCamera(mCamera);

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);

        L.i(TAG, "prepareVideoRecorder: profile=" + profile.videoFrameWidth + ", "
                + profile.videoFrameHeight
                + ", profile.videoBitRate=" + profile.videoBitRate
                + ", profile.videoFrameRate=" + profile.videoFrameRate
                + ", profile.videoCodec=" + profile.videoCodec);

        mMediaRecorder.setProfile(profile);

        mMediaRecorder.setVideoEncodingBitRate(1 * 1024 * 1024);


        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                L.i(TAG, "onError() called with: mr = [" + mr + "], what = [" + what + "], extra = [" + extra + "]");
            }
        });

        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                L.i(TAG, "onInfo() called with: mr = [" + mr + "], what = [" + what + "], extra = [" + extra + "]");
            }
        });

        mMediaRecorder.setOutputFile(output.toString());

        mMediaRecorder.setPreviewDisplay(new Surface(previewSurface));

        return true;
    }

    /**
     * The orientation hint must be set before prepare. Front-camera 90 and 270 are flipped the
     * same way as in capture. On any failure, the toast is shown and releaseMediaRecorder locks
     * the camera again, with mRecorderStarted still false.
     */
    @Override
    public void startRecording() {
        if (mMediaRecorder != null) {
            try {
                //前置摄像：0,90 / 180, 270展示正常，存为照片则需要反转
                if (mFrontCamera) {
                    //前置摄像：0,90 / 180, 270展示正常，存为照片则需要反转
                    if (mPictureRotation == 90 || mPictureRotation == 270) {
                        mMediaRecorder.setOrientationHint((mPictureRotation + 180) % 360);
                    } else {
                        mMediaRecorder.setOrientationHint(mPictureRotation % 360);
                    }

                } else {
                    mMediaRecorder.setOrientationHint(mPictureRotation % 360);
                }

                mMediaRecorder.prepare();
                mMediaRecorder.start();

                mRecorderStarted = true;
            } catch (Exception e) {
                L.i(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                Toast.makeText(getActivity(), "拍摄视频异常，请联系管理员", Toast.LENGTH_SHORT).show();
                releaseMediaRecorder();
            }
        }
    }

    /**
     * The recorder object stays allocated after stopping, and releaseMediaRecorder is still needed
     * to free it and lock the camera.
     */
    @Override
    public void stopRecording() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();  // stop the recording
            } catch (RuntimeException e) {
                // Thrown when nothing valid was recorded yet; the recording is over all the same.
                L.e(TAG, "stopRecording: ", e);
            }
            mRecorderStarted = false;
        }
    }

    @Override
    public boolean isRecording() {
        return mRecorderStarted;
    }

    /**
     * reset comes before release. The camera is then locked and reconnected so this object
     * controls it again after the recorder. An IOException from reconnect is only printed.
     */
    @Override
    public void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();           // lock camera for later use

            try {
                mCamera.reconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Taps on the front camera are ignored. A single focus area is set from the rectangle as
     * given, at weight 1000, the highest Camera.Area weight, and only when the camera supports
     * focus areas.
     */
    @Override
    public void onSingleTapUp(Rect touchRect) {
        if (mFrontCamera) {
            return;
        }

        mCamera.lock();                         // lock camera

        Camera.Parameters cameraParameters = mCamera.getParameters();
        List<String> supportFocusModes = cameraParameters.getSupportedFocusModes();
        // setParameters throws on a focus mode that the camera doesn't list.
        if (supportFocusModes != null && supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        int maxFocusArea = cameraParameters.getMaxNumFocusAreas();
        String focusMode = cameraParameters.getFocusMode();
        L.i(TAG, "onSingleTapUp() called with: rect = [" + touchRect + "], " + maxFocusArea + ", " + focusMode);
        if (maxFocusArea > 0) {
            List<Camera.Area> listMeteringArea = new ArrayList<>();
            int arealLevel = 1000;
            Camera.Area meteringArea = new Camera.Area(touchRect, arealLevel);
            listMeteringArea.add(meteringArea);
            cameraParameters.setFocusAreas(listMeteringArea);
        }

        // Any running focus is cancelled before the new area is applied. autoFocus is then started
        // with no completion callback.
        mCamera.cancelAutoFocus();
        mCamera.setParameters(cameraParameters);
        mCamera.autoFocus(null);

        //录像不能进行操作
        if (mMediaRecorder != null && !isRecording()) {
            try {
                mCamera.unlock();
            } catch (Exception e) {
                L.e(TAG, "onScaleEnd: ", e);
            }
        }
    }

    /**
     * Both tasks go to the same background handler and run in post order, so the listener is
     * posted to the UI thread only after ImageSaver has run. The path is taken when the picture
     * arrives.
     */
    public Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            L.i(TAG, "onPictureTaken() called with: data = [" + data + "], camera = [" + camera + "]" + " mainThread=" + (Looper.getMainLooper() == Looper.myLooper()));
            // Preview is stopped so the frame stays frozen after the shot. The listener gets the
            // path on the main thread once the save has written the file.
            mCamera.stopPreview();
            mBackgroundHandler.post(new ImageSaver(data, mOutFile));
            if (mOnCapturePhotoListener != null) {
                final String path = mOutFile.getAbsolutePath();
                mBackgroundHandler.post(() -> mActivity.runOnUiThread(() -> mOnCapturePhotoListener.onCapturePhoto(path)));
            }
        }
    };

    /**
     * Orders sizes by pixel area. Long.signum keeps the result within -1 to 1.
     */
    private static class CompareSizesByArea implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
        }

    }

    /**
     * A dedicated HandlerThread, so NV21 decoding and bitmap cropping stay off the camera callback
     * thread. On API 18 and later, quitSafely lets frames already queued finish, while plain quit
     * drops them.
     */
    private class PreviewHandler {

        private final HandlerThread mHandlerThread;
        private final Handler mPreviewHandler;

        public PreviewHandler() {
            mHandlerThread = new HandlerThread("PreviewThread");
            mHandlerThread.start();
            mPreviewHandler = new Handler(mHandlerThread.getLooper());
        }

        public void quit() {
            if (mHandlerThread != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mHandlerThread.quitSafely();
                } else {
                    mHandlerThread.quit();
                }
            }
        }

        public void post(Runnable r) {
            mPreviewHandler.post(r);
        }
    }


    /**
     * Logs the time since its previous call. The start value persists across calls for that
     * purpose.
     */
    public Camera.PictureCallback mSlientPictureCallback = new Camera.PictureCallback() {
        private long start = 0;

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (start > 0) {
                Log.i(TAG, "mSlientPictureCallback: period=" + (System.currentTimeMillis() - start) + "ms");
            }
            start = System.currentTimeMillis();
            L.i(TAG, "mSlientPictureCallback() called with: data = [" + data + "], camera = [" + camera + "]" + " mainThread=" + (Looper.getMainLooper() == Looper.myLooper()));
        }
    };
}
