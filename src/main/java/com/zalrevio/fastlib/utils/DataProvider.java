/*
 * Collects device and app facts into a DeviceInfo, and builds a report by merging device and crash
 * fields over the stored fast_config JSON.
 */
package com.zalrevio.fastlib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zalrevio.fastlib.bean.CrashInfo;
import com.zalrevio.fastlib.bean.DeviceInfo;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProvider {

    /**
     * Root is judged only by whether an su binary exists at one of these paths.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su"};

    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        boolean root = false;
        for (String path : SU_PATHS) {
            // The |= checks every path, and any one found makes the result true.
            root |= new File(path).exists();
        }
        info.setIsRoot(root);
        info.setCpu(TextUtils.join(",", Build.SUPPORTED_ABIS));
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // CHANNEL comes from the manifest's meta-data and is null when the app has none.
            info.setChannel(app.metaData == null ? null : app.metaData.getString("CHANNEL"));
            info.setVersion(pm.getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
        info.setApplicationId(context.getPackageName());
        // Anything other than landscape, including an undefined orientation, is reported as
        // portrait.
        info.setOrientation(context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active or no connected network this gives "none". A connected Wi-Fi network
        // gives "wifi", and any other connected type gives "mobile".
        info.setNetwork(network == null || !network.isConnected() ? "none"
                : network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        info.setAvailableRam(memory.availMem);
        // Free bytes on the data partition, next to the available RAM above.
        info.setAvailableRom(new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes());
        info.setManufacturer(Build.MANUFACTURER);
        info.setModel(Build.MODEL);
        // The device's ANDROID_ID setting.
        info.setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return info;
    }

    /**
     * The stored fast_config with the fields of device and crash added.
     */
    public static JSONObject getReportInfo(Context context, DeviceInfo device, CrashInfo crash) throws JSONException {
        // Starts from the stored config text, or an empty object when none is stored.
        JSONObject report = new JSONObject(PrefsMgr.get(context).getString(PrefsMgr.FAST_CONFIG, "{}"));
        Gson gson = new Gson();
        // Device fields are copied first, then crash fields. A crash key overwrites a device or
        // config key of the same name. Gson leaves out null fields by default, so a null field
        // keeps the config's value. Both parts must be non-null, since toJson(null) gives "null",
        // which JSONObject rejects with JSONException.
        for (Object part : new Object[]{device, crash}) {
            JSONObject json = new JSONObject(gson.toJson(part));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                report.put(key, json.get(key));
            }
        }
        return report;
    }
}
