/*
 * Exercises the MAliyunOCR plugin's three recognition actions against a local OcrService, started
 * for each test on a fixed port and accepting the code CODE. A call either starts CameraActivity,
 * which the helpers drive through permissions, surface setup and one preview frame, or goes
 * straight to OcrcardRecogActivity. recognise() runs that recognition screen, and its outcome
 * arrives on the Results of the call that began the chain. Tests run in landscape with the
 * YuvImageJpeg shadow. The card file under the app's files directory is where photos are saved and
 * what file recognition reads.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.zalrevio.Host;
import com.zalrevio.YuvImageJpeg;
import com.zalrevio.app.R;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.plugin.ocr.CameraActivity;
import com.zalrevio.plugin.ocr.OcrcardRecogActivity;
import com.zalrevio.plugin.ocr.view.ViewfinderView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.cordova.CordovaAccess;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.server.OcrService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land", shadows = YuvImageJpeg.class)
public class MAliyunOCRTest {

    /**
     * Built in the constructor because OcrService's constructor can throw; setUp starts it and
     * tearDown stops it around every test.
     */
    private final OcrService service;
    private DaemonActivity activity;
    /**
     * Kept so a test can walk the camera screen through pause, stop and destroy.
     */
    private ActivityController<CameraActivity> screenController;
    private MAliyunOCR plugin;
    private File card;

    public MAliyunOCRTest() throws Exception {
        service = new OcrService(18903, "CODE");
    }

    @Before
    public void setUp() {
        service.start();
        activity = Host.launch();
        plugin = Host.plugin(activity, "MAliyunOCR");
        card = new File(activity.getFilesDir(), "ocr/card.jpg");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private Host.Results askTakePhoto(String appCode) throws Exception {
        return Host.call(plugin, "takephotoRecognition", appCode,
                new JSONObject().put("path", "file://" + card).put("frameColor", "#FF0000"));
    }

    private CameraActivity openCamera(String appCode, Host.Results[] results) throws Exception {
        results[0] = askTakePhoto(appCode);
        // The plugin must ask for CAMERA and then READ_EXTERNAL_STORAGE in that order; the refusal
        // test relies on this order to deny each one in turn.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked));
        // Granting in the shadow as well as answering the request makes the screen's own later
        // permission checks pass too.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        Host.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        return startCamera();
    }

    private CameraActivity startCamera() {
        // The camera screen is started plainly, not for a result.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        screenController = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity screen = screenController.get();
        SurfaceView surface = screen.findViewById(R.id.surfaceView);
        // The surface callback is driven by hand at 640x480 and the looper idled, so the preview
        // is running before a test shoots.
        screen.surfaceChanged(surface.getHolder(), 0, 640, 480);
        Host.idle();
        return screen;
    }

    /**
     * Checks that the intent targets the recognition screen, then runs that screen through setup.
     */
    private void recognise(Intent intent) {
        assertEquals(OcrcardRecogActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(OcrcardRecogActivity.class, intent).setup();
    }

    private void takePhoto(CameraActivity screen) {
        shoot(screen);
        recognise(shadowOf(screen).getNextStartedActivity());
    }

    private void shoot(CameraActivity screen) {
        // Reads the screen's private camera field so the test can feed it a frame.
        Camera camera = Host.field(screen, CameraActivity.class, "camera");
        screen.findViewById(R.id.iv_kernel_camera).performClick();
        // A YUV 4:2:0 preview frame holds 1.5 bytes per pixel, so a 640x480 preview takes 460800
        // bytes; filling every byte with 128 gives a flat grey.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
        // One frame after the shutter is enough for the screen to finish.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void takephotoRecognitionCropsThePhotoToTheFrameAndAnswersWithTheService() throws Exception {
        Host.Results[] results = new Host.Results[1];
        CameraActivity screen = openCamera("CODE", results);
        Rect frame = ((ViewfinderView) screen.findViewById(R.id.myViewfinderView)).getFrame();
        takePhoto(screen);
        JSONObject answer = new JSONObject(results[0].await());
        assertTrue(results[0].ok());
        // The answer's width and height equal the viewfinder rect, so the photo was cropped to the
        // frame, and bytes equals the saved card's length.
        assertEquals(frame.width(), answer.getInt("width"));
        assertEquals(frame.height(), answer.getInt("height"));
        assertEquals(card.length(), answer.getLong("bytes"));
    }

    @Test
    public void fileAndAlbumRecognitionGetTheSameAnswer() throws Exception {
        Host.Results[] results = new Host.Results[1];
        takePhoto(openCamera("CODE", results));
        String expected = results[0].await();

        // File recognition reads the card that the camera run has just saved.
        Host.Results file = Host.call(plugin, "fileRecognition", "CODE", new JSONObject().put("path", card.getPath()));
        recognise(shadowOf(activity).getNextStartedActivity());
        assertEquals(expected, file.await());

        Host.Results album = Host.call(plugin, "albumRecognition", "CODE");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker answers with the card's file URI as its data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(card)));
        recognise(shadowOf(activity).getNextStartedActivity());
        assertEquals(expected, album.await());
    }

    @Test
    public void takephotoAfterFileRecognitionLeavesTheCallersImage() throws Exception {
        // Places a 3-byte image at the card path, standing for the caller's file.
        card.getParentFile().mkdirs();
        Files.write(card.toPath(), new byte[]{1, 2, 3});
        Host.call(plugin, "fileRecognition", "CODE", new JSONObject().put("path", card.getPath()));
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // This call has no options and so no path; the photo must not go to the card that the
        // earlier call used.
        Host.Results photo = Host.call(plugin, "takephotoRecognition", "CODE");
        takePhoto(startCamera());
        photo.await();
        assertTrue(photo.ok());
        // The card is still 3 bytes, so the photo was saved somewhere else.
        assertEquals(3, card.length());
    }

    @Test
    public void refusalsAndServiceErrorsReachJs() throws Exception {
        Host.Results results = askTakePhoto("CODE");
        // The first slot is the camera: denying it gives 1100, and denying only storage gives
        // 1200.
        Host.answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("{\"errCode\":1100,\"errMsg\":\"相机权限被禁用\"}", results.await());
        results = askTakePhoto("CODE");
        Host.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("{\"errCode\":1200,\"errMsg\":\"存储权限被禁用\"}", results.await());

        Files.write(card.toPath(), new byte[]{1, 2, 3});
        // The service rejects the wrong code, and its 403 and message pass through to the caller
        // unchanged.
        Host.Results bad = Host.call(plugin, "fileRecognition", "WRONG", new JSONObject().put("path", card.getPath()));
        recognise(shadowOf(activity).getNextStartedActivity());
        assertEquals("{\"errCode\":403,\"errMsg\":\"Invalid AppCode\"}", bad.await());

        // A photo that can't be saved ends the screen with an error.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The path is the files directory itself, which can't be written as a file.
        Host.Results unsaved = Host.call(plugin, "takephotoRecognition", "CODE", new JSONObject().put("path", activity.getFilesDir().getPath()));
        shoot(startCamera());
        assertEquals(-1, new JSONObject(unsaved.await()).getInt("errCode"));

        // Once the page's plugins are destroyed, this one hears no more answers.
        CordovaAccess.appView(activity).handleDestroy();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MAliyunOCR.RECOGNITION_FAIL_ACTION));
        Host.idle();
        // unsaved still holds only its one error answer.
        assertEquals(1, unsaved.list.size());
    }

    /**
     * Counts live threads whose names start with Timer-, the names java.util.Timer gives its
     * threads by default.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void theFlashButtonSwapsItsIconAndBackCloses() throws Exception {
        CameraActivity screen = openCamera("CODE", new Host.Results[1]);
        Camera camera = Host.field(screen, CameraActivity.class, "camera");
        // The flash modes are set after the screen opened, so the click reads them only then.
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        ImageView flash = screen.findViewById(R.id.iv_kernel_camera_flash);
        flash.performClick();
        assertEquals(R.drawable.ocrcard_flash_on, shadowOf(flash.getBackground()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(R.drawable.ocrcard_flash_off, shadowOf(flash.getBackground()).getCreatedFromResId());

        // Without autofocus, the timed focus says so.
        shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
        // The toast comes later from a timer, so the check is retried rather than read once.
        Host.until(() -> "不支持对焦功能".equals(ShadowToast.getTextOfLatestToast()));

        screen.findViewById(R.id.iv_kernel_camera_back).performClick();
        assertTrue(screen.isFinishing());
        // Back only marks the screen as finishing; the full lifecycle that follows must end
        // exactly one timer thread.
        long timers = timerThreads();
        screenController.pause().stop().destroy();
        Host.until(() -> timerThreads() == timers - 1);
    }
}
