/*
 * Entry points of a logging and crash-report library, all backed by PrefsMgr's SharedPreferences
 * and the shared LogQueue. writeLog and upload feed LogTask objects into the queue, and upload
 * also sends stored crash files when crash logging is enabled. The setters store product codes,
 * the capture level and size limits, replacing invalid input with defaults. getDeviceInfo flattens
 * DataProvider's DeviceInfo into JSON.
 */
package com.zalrevio.fastlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalrevio.fastlib.bean.DeviceInfo;
import com.zalrevio.fastlib.log.LogQueue;
import com.zalrevio.fastlib.log.LogTask;
import com.zalrevio.fastlib.utils.DataProvider;
import com.zalrevio.fastlib.utils.FileMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;
import com.zalrevio.fastlib.utils.UploadMgr;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FastMgr {

    /**
     * A single worker runs upload jobs one at a time, in submission order.
     */
    private static final ExecutorService singleThread = Executors.newSingleThreadExecutor();

    public static void upload(final Context context) {
        singleThread.submit(() -> {
            //处理写入文件的日志
            try {
                // Queues a LogTask with code 1, unlike writeLog's 0, which carries text; put may
                // block, and an interruption is only logged before the crash upload continues.
                LogQueue.put(new LogTask(1));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //处理异常崩溃的日志
            if (PrefsMgr.isOpenCrashLog(context)) {
                List<File> files = FileMgr.getCrashFiles(context);
                if (!files.isEmpty()) {
                    UploadMgr.execute(context, files);
                }
            }
        });
    }

    public static void writeLog( String msg) throws InterruptedException {
        // Null or empty messages are dropped; put may block and passes an InterruptedException to
        // the caller.
        if (TextUtils.isEmpty(msg)) return;
        LogTask task = new LogTask(0);
        task.setContent(msg);
        LogQueue.put(task);
    }

    /**
     * Merges the "a" and "p" codes with stored ones: a missing code is filled in from preferences,
     * a given one is saved. Example: input {"p":"x"} with stored app code "c" saves "x", yields
     * {"p":"x","a":"c"} and clears OSS_INFO.
     */
    public static void setConfigParams(Context context,JSONObject productInfo) throws JSONException {
        SharedPreferences oPreferences = PrefsMgr.get(context);
        SharedPreferences.Editor oEditor = oPreferences.edit();
        String appCode = productInfo.optString("a");
        String productCode = productInfo.optString("p");
        if (TextUtils.isEmpty(appCode)) {
            String scAppCode = oPreferences.getString(PrefsMgr.APP_CODE, "");
            if (!TextUtils.isEmpty(scAppCode))
                productInfo.put("a", scAppCode);
        } else {
            oEditor.putString(PrefsMgr.APP_CODE, appCode);
        }

        if (TextUtils.isEmpty(productCode)) {
            String scProductCode = oPreferences.getString(PrefsMgr.PRODUCT_CODE, "");
            if (!TextUtils.isEmpty(scProductCode))
                productInfo.put("p", scProductCode);
        } else {
            oEditor.putString(PrefsMgr.PRODUCT_CODE, productCode);
        }
        // Stored OSS info is removed whenever either code is supplied.
        if (!TextUtils.isEmpty(appCode) || !TextUtils.isEmpty(productCode)) {
            oEditor.remove(PrefsMgr.OSS_INFO);
        }

        // The saved config contains the filled-in codes, because productInfo was modified above.
        oEditor.putString(PrefsMgr.FAST_CONFIG, productInfo.toString());
        // apply writes asynchronously, so the method returns before the values reach disk.
        oEditor.apply();
    }

    public static JSONObject getDeviceInfo(Context context) throws JSONException {
        DeviceInfo infoBean = DataProvider.getDeviceInfo(context);
        JSONObject oDeviceData = new JSONObject();
        oDeviceData.put("m_is_root", infoBean.getIsRoot());
        oDeviceData.put("m_cpu_architectures", infoBean.getCpu());
        oDeviceData.put("m_app_channel", infoBean.getChannel());
        oDeviceData.put("m_app_id", infoBean.getApplicationId());
        oDeviceData.put("m_app_version", infoBean.getVersion());
        oDeviceData.put("device_orientation", infoBean.getOrientation());
        oDeviceData.put("network", infoBean.getNetwork());
        oDeviceData.put("m_available_ram", infoBean.getAvailableRam());
        oDeviceData.put("m_available_rom", infoBean.getAvailableRom());
        oDeviceData.put("device_manufacturer", infoBean.getManufacturer());
        oDeviceData.put("device_model", infoBean.getModel());
        // user_id is taken from the device id.
        oDeviceData.put("user_id", infoBean.getDeviceId());
        return oDeviceData;
    }

    public static void setLogCaptureLevel(Context context, String level) {
        PrefsMgr.CaptureLevel captureLevel;
        // valueOf is case-sensitive, so any unknown name falls back to "all"; a null level throws
        // NullPointerException, which is not caught.
        try {
            captureLevel = PrefsMgr.CaptureLevel.valueOf(level);
        } catch (IllegalArgumentException e) {
            captureLevel =  PrefsMgr.CaptureLevel.all;
        }

        SharedPreferences oPreferences = PrefsMgr.get(context);
        oPreferences.edit()
                .putString(PrefsMgr.CAPTURE_LEVEL, captureLevel.name())
                .apply();

    }

    public static void setMaxLogSize(Context context, long mMaxLogSize) {
        SharedPreferences oPreferences = PrefsMgr.get(context);
        oPreferences.edit()
                .putLong(PrefsMgr.MAX_LOG_SIZE, mMaxLogSize > 0 ? mMaxLogSize : PrefsMgr.DEF_LOG_SIZE)
                .apply();
    }

    public static void setMaxZipCount(Context context, int mMaxZipCount) {
        SharedPreferences oPreferences = PrefsMgr.get(context);
        oPreferences.edit()
                .putInt(PrefsMgr.MAX_ZIP_COUNT, mMaxZipCount > 0 ? mMaxZipCount : PrefsMgr.DEF_ZIP_COUNT)
                .apply();
    }
}
