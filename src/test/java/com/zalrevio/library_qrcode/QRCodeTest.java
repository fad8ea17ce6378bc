/*
 * Tests the QR code library under Robolectric's native graphics. QRCodeUtils.generateQRCode writes
 * an image that is decoded back with ZXing, and the centre pixel of that image shows whether a
 * logo was drawn. The logo comes from a local file, from an HTTP URL served by MockWebServer, or
 * is missing. QRCodeActivity is driven through its camera preview callback, flash toggle and
 * buttons, and the tests check the result code and text it finishes with.
 */
package com.zalrevio.library_qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.widget.CheckBox;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrevio.Host;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.library_qrcode.bean.GenerateQRCodeRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File out = new File(app.getFilesDir(), "qr.jpg");

    private static byte[] redPng() {
        // A 60×60 solid red PNG; its colour makes the logo easy to find in the middle of the
        // black-and-white code.
        Bitmap logo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /** Writes the code, decodes it back and tells whether the logo's red shows in the middle. */
    private boolean generate(String logoPath) throws Exception {
        // The content mixes ASCII and non-ASCII text, so decoding it back also checks the
        // character encoding.
        JSONObject request = new JSONObject().put("generatePath", "file://" + out).put("content", "https://zalrevio.example/二维码")
                .put("options", new JSONObject().put("width", 300).put("height", 300).put("logoPath", logoPath));
        assertTrue(QRCodeUtils.generateQRCode(GsonInit.fromJson(request, GenerateQRCodeRequest.class)));
        Bitmap image = BitmapFactory.decodeFile(out.getPath());
        // One int per pixel for the whole 300×300 image, the layout RGBLuminanceSource takes.
        int[] pixels = new int[300 * 300];
        image.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)));
        assertEquals("https://zalrevio.example/二维码", new MultiFormatReader().decode(bitmap).getText());
        int middle = image.getPixel(150, 150);
        // The pixel at (150,150) counts as logo only when strongly red (red above 200, green below
        // 80); a white module fails on green and a black one on red.
        return Color.red(middle) > 200 && Color.green(middle) < 80;
    }

    @Test
    public void generateQRCodeWritesAReadableCodeWithItsLogo() throws Exception {
        File logo = new File(app.getFilesDir(), "logo.png");
        try (FileOutputStream stream = new FileOutputStream(logo)) {
            stream.write(redPng());
        }
        assertTrue(generate(logo.getPath()));
        // With no logoPath, the code must still decode, but its centre is not red.
        assertTrue(!generate(null));

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(redPng())));
        // The first request gets the PNG and the second a 404; generation still succeeds after the
        // 404, just without a logo.
        server.enqueue(new MockResponse().setResponseCode(404));
        try {
            assertTrue(generate(server.url("/logo.png").toString()));
            assertTrue(!generate(server.url("/gone.png").toString()));
        } finally {
            server.shutdown();
        }
        // A local path that does not exist also gives a code without a logo.
        assertTrue(!generate(app.getFilesDir() + "/none.png"));
    }

    private ActivityController<QRCodeActivity> scanScreen() {
        // Starts the scan screen through its own intent builder, with the tip text the view must
        // show.
        return Robolectric.buildActivity(QRCodeActivity.class,
                QRCodeActivity.generateStartIntent(app, "对准二维码", true)).setup();
    }

    @Test
    public void aFrameHoldingACodeEndsTheScanWithItsText() throws Exception {
        QRCodeActivity activity = scanScreen().get();
        ZXingView view = activity.findViewById(R.id.zxing_view);
        assertEquals("对准二维码", view.getScanBoxView().getTipText());
        // Host.field reads QRCodeView's private camera field, so the test can check its parameters
        // and feed it preview frames.
        Camera camera = Host.field(view, QRCodeView.class, "camera");

        CheckBox flash = activity.findViewById(R.id.flash_toggle);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.setChecked(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.setChecked(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        Camera.Size size = camera.getParameters().getPreviewSize();
        // Size of a YUV preview frame: width×height luminance bytes plus half as many for colour,
        // e.g. 640×480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A flat grey frame holds no code, so the scan must carry on.
        Arrays.fill(frame, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(!activity.isFinishing());
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode("scanned text", BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Draw the code into the luminance plane only, in a side×side square at the top
                // left, with rows size.width bytes apart, black modules as 0 and white as 255.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(activity.isFinishing());
        assertEquals(QRCodeActivity.RESULT_OK, shadowOf(activity).getResultCode());
        // The decoded text is returned in the RESULT extra.
        assertEquals("scanned text", shadowOf(activity).getResultIntent().getStringExtra(QRCodeActivity.RESULT));
    }

    @Test
    public void backCancelsAndTheFailLinkFails() {
        QRCodeActivity activity = scanScreen().get();
        activity.findViewById(R.id.back_btn).performClick();
        assertEquals(QRCodeActivity.RESULT_CANCEL, shadowOf(activity).getResultCode());

        activity = scanScreen().get();
        activity.findViewById(R.id.scan_fail).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(QRCodeActivity.RESULT_FAIL, shadowOf(activity).getResultCode());
    }
}
