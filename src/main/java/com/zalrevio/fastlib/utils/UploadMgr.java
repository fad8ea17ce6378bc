/*
 * Posts each file in turn as a raw octet-stream body to the configured address, with the app and
 * product codes from PrefsMgr and the file's name as query parameters, and waits for each answer
 * before starting the next. The codes are read once, before the loop, and one shared client serves
 * every call. A refusal or an I/O error is only logged, so that file stays where it is.
 */
package com.zalrevio.fastlib.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends log and crash files to the log upload service, whose address is the string resource
 * fast_upload_url. A file the service has taken is deleted; one that failed stays for the next
 * upload. Runs on the calling thread.
 */
public class UploadMgr {

    private static final String TAG = "UploadMgr";
    /**
     * One client for all uploads, so every call shares its connection pool and threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static void execute(Context context, File file) {
        execute(context, Collections.singletonList(file));
    }

    public static void execute(Context context, List<File> files) {
        int id = context.getResources().getIdentifier("fast_upload_url", "string", context.getPackageName());
        String appCode = PrefsMgr.get(context).getString(PrefsMgr.APP_CODE, "");
        String productCode = PrefsMgr.get(context).getString(PrefsMgr.PRODUCT_CODE, "");
        for (File file : files) {
            HttpUrl url = HttpUrl.get(context.getString(id)).newBuilder()
                    .addQueryParameter("app_code", appCode)
                    .addQueryParameter("product_code", productCode)
                    .addQueryParameter("file_name", file.getName())
                    .build();
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(MediaType.get("application/octet-stream"), file))
                    .build();
            // try-with-resources closes the response on every path, which returns its connection
            // to the pool.
            try (Response response = CLIENT.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    file.delete();
                } else {
                    Log.d(TAG, "upload refused: " + file.getName() + " " + response.code());
                }
            } catch (IOException e) {
                // Network failures and an unreadable file both land here; the loop moves on, so
                // one failed file does not stop the rest.
                Log.d(TAG, "upload failed: " + file.getName() + " " + e.getMessage());
            }
        }
    }
}
