/*
 * Android helpers for process and package facts, window setup, once-per-version guide gating, the
 * choice of Cordova WebView engine, and text zoom by reflection.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

import timber.log.Timber;

public class SystemHelper {

    /**
     * The Cordova engine that renders with the X5 core, an optional plugin: used once AppPrefs says X5
     * is installed and the class is in the app.
     */
    private static final String X5_ENGINE = "com.zalrevio.plugin.x5engine.X5WebViewEngine";

    /**
     * Finds the entry whose pid is this process. It falls back to the package name when the list
     * is null or has no match.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so a lookup failure is turned into an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static void setFullScreen(Activity activity) {
        // requestWindowFeature must be called before the activity sets its content view.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The guide shows once per app version: until the stored guide value reaches the version code.
     */
    public static boolean canLaunchGuide(Context context) {
        // With a stored guide value of 3 and version code 4 this gives true; once the stored value
        // reaches 4 it gives false until the next version code.
        return PrefsHelper.getPrefs(AppPrefs.class).getGuideValue() < getPackageInfo(context).versionCode;
    }

    public static void autoSetWebViewEngine(CordovaPreferences preferences) {
        AppPrefs appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        // All three are needed. The class check uses reflection, so the app builds and runs
        // without the X5 plugin.
        boolean x5 = appPrefs.isUseX5Engine() && appPrefs.isX5Install() && hasClass(X5_ENGINE);
        // Cordova builds the engine class named in the "webview" preference, so this must run
        // before the engine is created.
        preferences.set("webview", x5 ? X5_ENGINE : SystemWebViewEngine.class.getCanonicalName());
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            Timber.d("未添加X5引擎插件");
            return false;
        }
    }

    /**
     * Works for the system WebView and X5's alike: both have getSettings().setTextZoom(int).
     */
    public static void setWebTextZoom(View webView, int zoom) throws Exception {
        // Reflection avoids a compile-time tie to either WebView class. A view without these
        // methods throws NoSuchMethodException.
        Object settings = webView.getClass().getMethod("getSettings").invoke(webView);
        settings.getClass().getMethod("setTextZoom", int.class).invoke(settings, zoom);
    }
}
