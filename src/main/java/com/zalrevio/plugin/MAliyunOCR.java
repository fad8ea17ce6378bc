/*
 * Starts OCR card recognition from a camera photo, an existing file or an album image, passing the
 * caller's appCode and an image path to recognition activities. Those activities are launched with
 * startActivity, not for a result, so their outcome comes back as a local broadcast.
 * RecognitionReceiver turns that broadcast into a success or error reply on getCallbackContext().
 * appCode, savePath and frameColor are fields set in onExecute and read when an activity is
 * launched later, including after a permission prompt (request code 101) or an album pick (request
 * code 102).
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrevio.core.MResultCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.StorageUtils;
import com.zalrevio.plugin.ocr.CameraActivity;
import com.zalrevio.plugin.ocr.OcrcardRecogActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAliyunOCR extends MResultCordovaPlugin {
    private static final String TAG = "MOcrCard";
    private final String ACTION_TAKEPHOTO = "takephotoRecognition";
    private final String ACTION_FILE = "fileRecognition";
    private final String ACTION_ALBUM = "albumRecognition";
    /**
     * Broadcast actions sent by the recognition activities; the receiver is registered for both in
     * pluginInitialize and unregistered in onDestroy.
     */
    public static final String RECOGNITION_SUCCESS_ACTION = "ocr.recognition.success.action";
    public static final String RECOGNITION_FAIL_ACTION = "ocr.recognition.fail.action";
    private String appCode;//阿里控制台申请的授权码
    private RecognitionReceiver mRecognitionReceiver;
    /**
     * Requested together in this order, and checkGrantResults relies on that order to tell which
     * one was denied.
     */
    private String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
    private String savePath;
    private String frameColor;

    @Override
    protected void pluginInitialize() {
        mRecognitionReceiver = new RecognitionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECOGNITION_SUCCESS_ACTION);
        filter.addAction(RECOGNITION_FAIL_ACTION);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mRecognitionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mRecognitionReceiver);
    }

    @Override
    public boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException {
        if (action.equals(ACTION_TAKEPHOTO)) {//拍照识别
            appCode = args.getString(0);
            // Reset to green for each photo call, then replaced by options.frameColor when options
            // are given.
            frameColor = "#00FF00";
            JSONObject options = args.optJSONObject(1);
            try {
                if (options != null) {
                    savePath = FileUtils.getAbsolutePath(options.optString("path"));
                    frameColor = options.optString("frameColor", "#00FF00");
                }
                // With no options, savePath keeps the value left by an earlier call; the default
                // ocr_tmp.png in the images directory applies only when it is empty.
                if (TextUtils.isEmpty(savePath)) {
                    savePath = StorageUtils.getImagesDir(getContext()) + File.separator + "ocr_tmp.png";
                }
                // Any exception while resolving the path or creating its directories ends the call
                // with a path error.
                FileUtils.mkdirFiles(savePath);
            } catch (Exception e) {
                error(getCallbackContext(), "路径不合法");
                return true;
            }
            if (!checkPermission(permissions)) {
                // The photo flow continues in onRequestPermissionResult once the user answers.
                cordova.requestPermissions(this, 101, permissions);
            } else {
                try {
                    // Even with permission granted, opening and releasing the camera checks that
                    // it can be used; a failure is reported as camera permission disabled.
                    Camera camera = Camera.open();
                    if (camera != null) {
                        camera.release();
                    }
                } catch (Exception e) {
                    onFailResult(CallbackWrapper.PERMISSION_DENIED_CODE, "相机权限被禁用");
                    return true;
                }
                startTake();
            }
            return true;
        } else if (action.equals(ACTION_FILE)) {//文件识别
            appCode = args.getString(0);
            JSONObject options = args.optJSONObject(1);
            String path = FileUtils.getAbsolutePath(options == null ? null : options.optString("path"));
            // The path must name an existing regular file, so directories and missing paths get
            // the path error.
            if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                error(getCallbackContext(), "路径不合法");
            } else {
                startRecognition(path);
            }
            return true;
        } else if (action.equals(ACTION_ALBUM)) {
            appCode = args.getString(0);
            // The picked image is always copied to this fixed file, so each album call replaces
            // the previous copy.
            savePath = StorageUtils.getImagesDir(getContext()) + File.separator + "ocr_tmp.png";
            // No permission is checked here, and the pick returns in onActivityResult with code
            // 102.
            cordova.startActivityForResult(this, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 102);
            return true;
        }
        return false;
    }

    /**
     * The image the user picked from the album is copied to savePath, then recognised.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes are ignored here.
        if (requestCode != 102) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            onFailResult(CallbackWrapper.CANCEL_CODE, "已取消");
            return;
        }
        try {
            FileUtils.copy(getContext().getContentResolver().openInputStream(intent.getData()), new File(savePath));
        } catch (Exception e) {
            onFailResult(CallbackWrapper.OTHER_ERROR_CODE, e.getMessage());
            return;
        }
        startRecognition(savePath);
    }

    /**
     * Both launchers pass the path and appCode as extras, and the photo launcher also passes
     * frameColor.
     */
    private void startRecognition(String path) {
        Intent intent = new Intent(cordova.getActivity(), OcrcardRecogActivity.class);
        intent.putExtra("savePath", path);
        intent.putExtra("appCode", appCode);
        cordova.getActivity().startActivity(intent);
    }

    private void startTake() {
        Intent intent = new Intent();
        intent.setClass(cordova.getActivity(), CameraActivity.class);
        intent.putExtra("savePath", savePath);
        intent.putExtra("appCode", appCode);
        intent.putExtra("frameColor", frameColor);
        cordova.getActivity().startActivity(intent);
    }

    private boolean checkPermission(String[] permissions) {
        // Below Android 6.0, permissions are granted at install, so the check passes without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(getContext(), permissions[i])!= PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    private void onSuccessResult(String resultStr) {
        try {
            // If the result text is not valid JSON, only the stack trace is printed and the caller
            // gets no reply.
            success(getCallbackContext(),new JSONObject(resultStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onFailResult(int code, String msg) {
        error(getCallbackContext(), getErrJson(code, msg));
    }

    class RecognitionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (RECOGNITION_SUCCESS_ACTION.equals(intent.getAction())) {
                onSuccessResult(intent.getStringExtra("result"));
            } else if (RECOGNITION_FAIL_ACTION.equals(intent.getAction())) {
                // A missing code extra falls back to OTHER_ERROR_CODE.
                onFailResult(intent.getIntExtra("code", CallbackWrapper.OTHER_ERROR_CODE), intent.getStringExtra("msg"));
            }
        }
    }


    /**
     * Reports only the first denied permission. For grantResults [GRANTED, DENIED], index 1 maps
     * to READ_EXTERNAL_STORAGE and the reply uses code 1200, while a denied CAMERA uses the
     * permission-denied code.
     */
    private boolean checkGrantResults(int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    onFailResult(CallbackWrapper.PERMISSION_DENIED_CODE, "相机权限被禁用");
                } else {
                    onFailResult(1200, "存储权限被禁用");
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // Only the photo request uses code 101. Once all permissions are granted the camera
        // activity starts, without the camera check done in onExecute.
        if (requestCode == 101 && checkGrantResults(grantResults)) {
            startTake();
        }
    }
}
