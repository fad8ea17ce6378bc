/*
 * Does the whole OCR call on a plain background thread while a spinner shows. It reads the image
 * file, base64-encodes it into a JSON body and posts it with an APPCODE Authorization header. The
 * outcome becomes exactly one local broadcast: on success it carries the response text as result,
 * and on an HTTP error or any exception it carries code and msg. Sending and finish run back on
 * the UI thread.
 */
package com.zalrevio.plugin.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.widget.ProgressBar;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.plugin.MAliyunOCR;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

/**
 * Sends the image at savePath to the OCR service (the string resource ocr_service_url) with the
 * caller's app code, broadcasts the service's answer to MAliyunOCR, and closes.
 */
public class OcrcardRecogActivity extends Activity {

    /**
     * A single static client is shared by every instance, so its connection pool is reused.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        final String savePath = getIntent().getStringExtra("savePath");
        final String appCode = getIntent().getStringExtra("appCode");
        // The resource is looked up by name at run time; if it is missing, the lookup gives 0 and
        // getString throws here on the main thread, before the worker starts.
        final String url = getString(getResources().getIdentifier("ocr_service_url", "string", getPackageName()));
        new Thread(() -> {
            Intent answer;
            try {
                byte[] image;
                try (BufferedSource source = Okio.buffer(Okio.source(new File(savePath)))) {
                    image = source.readByteArray();
                }
                // NO_WRAP keeps the base64 on one line, without the line breaks DEFAULT inserts.
                String body = new JSONObject().put("image", Base64.encodeToString(image, Base64.NO_WRAP)).toString();
                Request request = new Request.Builder().url(url)
                        .header("Authorization", "APPCODE " + appCode)
                        .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body))
                        .build();
                try (Response response = CLIENT.newCall(request).execute()) {
                    // The body is read before the status is checked, so error text from the
                    // service reaches msg too.
                    String text = response.body().string();
                    answer = response.isSuccessful()
                            ? new Intent(MAliyunOCR.RECOGNITION_SUCCESS_ACTION).putExtra("result", text)
                            : new Intent(MAliyunOCR.RECOGNITION_FAIL_ACTION).putExtra("code", response.code()).putExtra("msg", text);
                }
            } catch (Exception e) {
                // File, JSON and network failures all end here, and e.getMessage() may be null.
                answer = new Intent(MAliyunOCR.RECOGNITION_FAIL_ACTION).putExtra("code", CallbackWrapper.OTHER_ERROR_CODE).putExtra("msg", e.getMessage());
            }
            final Intent result = answer;
            runOnUiThread(() -> {
                // Local broadcasts reach only receivers registered in this process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(result);
                finish();
            });
        }).start();
    }
}
