/*
 * Tests CameraSDK14 on Robolectric's shadow camera, with the YuvImageJpeg shadow in place. setUp
 * registers a back camera at id 0 and a front camera at id 1, builds an activity and chooses
 * photo.jpg in its files dir as the photo target. Each test opens a camera through open(), which
 * pulls the SDK's private mCamera, then drives the SDK and checks the shadow camera's state.
 * Together the tests cover preview and picture sizes, orientation and rotation, flash, zoom,
 * focus, cuts of preview frames and video recording.
 */
package com.zalrevio.plugin.mphoto.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.ScaleGestureDetector;

import com.zalrevio.Host;
import com.zalrevio.YuvImageJpeg;
import com.zalrevio.plugin.mphoto.widget.PositionPreviewFactory;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * Native graphics mode gives real Bitmap sizes, which the preview-cut test measures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = YuvImageJpeg.class)
public class CameraSDK14Test {

    private Activity activity;
    private CameraSDK14 sdk;
    private File photo;

    @Before
    public void setUp() {
        // The tests expect the back camera to open as id 0 and the front camera as id 1, as
        // asserted after each open.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new CameraSDK14(activity);
        // This is the path the capture listener is expected to report once the JPEG is written.
        photo = new File(activity.getFilesDir(), "photo.jpg");
    }

    /**
     * The surface is given as 480 wide by 640 high. With the display turned 90 degrees, the
     * back-camera test expects a 640x480 preview, the two sizes swapped.
     */
    private Camera open(boolean front) {
        if (front) {
            sdk.openFrontCamera(new SurfaceTexture(0), 480, 640, photo);
        } else {
            sdk.openBackCamera(new SurfaceTexture(0), 480, 640, photo);
        }
        // Reads the SDK's private field by its name, so renaming mCamera in CameraSDK14 breaks
        // every test here.
        return Host.field(sdk, CameraSDK14.class, "mCamera");
    }

    /** Takes a picture as the camera hardware would, handing the JPEG to the callback given. */
    private void shoot(Camera camera, byte[] jpeg) {
        // capture must run first: it is what leaves a JPEG callback on the camera for the next
        // line to read and call.
        sdk.capture();
        Camera.PictureCallback callback = Host.field(camera, Camera.class, "mJpegCallback");
        callback.onPictureTaken(jpeg, camera);
    }

    @Test
    public void theBackCameraPreviewsAndWritesPhotos() {
        Camera camera = open(false);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        // The back camera's preview is expected to be turned 90 degrees for the display.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        // Of the 4:3 picture sizes 320x240, 640x480 and 800x600, the smallest that covers the preview.
        assertEquals(640, parameters.getPictureSize().width);
        assertEquals(480, parameters.getPictureSize().height);
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());

        AtomicReference<String> reported = new AtomicReference<>();
        // The listener may open the photo at once.
        sdk.setOnCapturePhotoListener(path -> reported.set(path + " " + new File(path).length()));
        shoot(camera, new byte[]{1, 2, 3});
        // The report is awaited with Host.until rather than read at once.
        Host.until(() -> reported.get() != null);
        // The " 3" is the file length seen by the listener, the three bytes handed to the
        // callback. So the photo must already be on disk when the listener runs.
        assertEquals(photo.getPath() + " 3", reported.get());
        // The back camera at the default rotation writes its photos with a rotation of 90.
        assertEquals(90, shadowOf(camera.getParameters()).getRotation());
        // Taking a picture is expected to leave the preview stopped.
        assertFalse(shadowOf(camera).isPreviewing());
        sdk.releaseCamera();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void capturePreviewHandsOnACutOfTheNextFrame() {
        Camera camera = open(false);
        AtomicReference<PositionPreviewFactory.PositionPreview> cut = new AtomicReference<>();
        AtomicReference<YuvImage> saved = new AtomicReference<>();
        sdk.setOnPreviewBitmapListener(new CameraSDK.OnPreviewBitmapListener() {
            @Override
            public void onSave(YuvImage yuvImage, int width, int height) {
                saved.set(yuvImage);
            }

            @Override
            public void onPreview(PositionPreviewFactory.PositionPreview preview) {
                cut.set(preview);
            }
        });
        // 640*480 luma bytes plus half as many chroma bytes, 460800 in all, is one NV21 frame at
        // the 640x480 preview size.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int x : new int[]{0, 1}) {
            // Clearing the slot each round makes the wait below take the new cut, not the one from
            // the round before.
            cut.set(null);
            sdk.capturePreview(PositionPreviewFactory.create(x, x == 0));
            shadowOf(camera).invokePreviewCallback(frame);
            Host.until(() -> cut.get() != null);
            Bitmap bitmap = cut.get().getBitmap();
            // The cuts made from 0 and 1 are both expected to be 540 wide. The first is 480 high
            // and the second 40.
            assertEquals(540, bitmap.getWidth());
            assertEquals(x == 0 ? 480 : 40, bitmap.getHeight());
        }
        // The saved YuvImage keeps the full frame width of 640.
        assertEquals(640, saved.get().getWidth());
    }

    @Test
    public void theFrontCameraTurnsItsPhotosHalfRound() {
        Camera camera = open(true);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        shoot(camera, new byte[1]);
        // The front camera writes its photos with a rotation of 270 by default. After
        // setRotation(180) the next shot is written with 180.
        assertEquals(270, shadowOf(camera.getParameters()).getRotation());
        sdk.setRotation(180);
        shoot(camera, new byte[1]);
        assertEquals(180, shadowOf(camera.getParameters()).getRotation());
        // Taps don't focus the front camera.
        sdk.onSingleTapUp(new Rect(-100, -100, 100, 100));
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void flashZoomAndFocusFollowTheUser() {
        Camera camera = open(false);
        // The test relies on camera.getParameters() giving one shared Parameters object, so
        // changes the SDK makes show up here.
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_TORCH,
                Camera.Parameters.FLASH_MODE_OFF);
        // Codes 1 and 2 are both expected to leave the flash on auto, and code 4 to set torch.
        sdk.switchFlashMode(1);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, parameters.getFlashMode());
        assertTrue(sdk.isAutoExposed());
        sdk.switchFlashMode(2);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, parameters.getFlashMode());
        sdk.switchFlashMode(4);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());

        // Raw parameter keys turn zoom on with a maximum of 2.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 2);
        // Starting at zoom 0, each factor above 1 steps up one and each below 1 steps down one,
        // held within 0 and max-zoom. So 1.6 gives 1, 2, then stays at 2; 0.8 gives 1, 0, then
        // stays at 0.
        int[] expected = {1, 2, 2, 1, 0, 0};
        float[] factors = {1.6f, 1.6f, 1.6f, 0.8f, 0.8f, 0.8f};
        for (int i = 0; i < factors.length; i++) {
            float factor = factors[i];
            // Only getScaleFactor is read, so the null listener is never used.
            sdk.onScale(new ScaleGestureDetector(activity, null) {
                @Override
                public float getScaleFactor() {
                    return factor;
                }
            }, 0);
            assertEquals(expected[i], parameters.getZoom());
        }

        // A fixed-focus camera keeps its one mode.
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        sdk.onSingleTapUp(new Rect(-100, -100, 100, 100));
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, parameters.getFocusMode());
        // With auto focus and one focus area allowed, the tapped rect becomes the focus area and
        // an auto focus is requested.
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        shadowOf(parameters).setMaxNumFocusAreas(1);
        sdk.onSingleTapUp(new Rect(-100, -100, 100, 100));
        assertEquals(new Rect(-100, -100, 100, 100), parameters.getFocusAreas().get(0).rect);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void aVideoIsRecordedThroughTheCamera() {
        // A 480p profile for camera 0 (720x480 video) lets prepareVideoRecorder build a recorder
        // for the back camera.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 96000, 44100, 1));
        Camera camera = open(false);
        assertTrue(sdk.prepareVideoRecorder(new SurfaceTexture(0), 720, 480, new File(activity.getFilesDir(), "v.mp4")));
        // The camera is handed to the recorder unlocked, as Android's MediaRecorder needs.
        // releaseMediaRecorder is expected to lock it again.
        assertFalse(shadowOf(camera).isLocked());
        sdk.startRecording();
        assertTrue(sdk.isRecording());
        sdk.stopRecording();
        assertFalse(sdk.isRecording());
        sdk.releaseMediaRecorder();
        assertTrue(shadowOf(camera).isLocked());
    }
}
