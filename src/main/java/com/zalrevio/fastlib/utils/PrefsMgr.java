/*
 * Keeps the logging library's settings in one private SharedPreferences file. It turns the stored
 * capture level string into a CaptureLevel, and the event and crash log switches are derived from
 * that level.
 */
package com.zalrevio.fastlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsMgr {

    private static final String PREFS_NAME = "fast_prefs";
    public static final long DEF_LOG_SIZE = 200L;  // 默认200K
    public static final int DEF_ZIP_COUNT = 10;    // 默认10个事件捕获文件压缩为一个压缩包

    /** 基本配置信息的key */
    public static final String FAST_CONFIG = "fast_config";

    /** OSS对象的key */
    public static final String OSS_INFO = "oss_info";

    /** 应用的code */
    public static final String APP_CODE = "app_code";

    /** 产品的code */
    public static final String PRODUCT_CODE = "product_code";

    /** 事件捕获最大保存大小，单位KB */
    public static final String MAX_LOG_SIZE = "max_log_size";

    /** 事件捕获日志压缩时最大数量 */
    public static final String MAX_ZIP_COUNT = "max_zip_count";

    /** 当前保存的日志路径，内部使用 */
    public static final String LOG_PATH = "log_path";

    /** 捕获等级，all：收集所有日志，all是默认值; event：只收集事件捕获日志; crash：只收集崩溃日志; none：不收集任何日志 */
    public static final String CAPTURE_LEVEL = "capture_level";

    /**
     * Returns the private preferences file named by PREFS_NAME; the keys above are read and
     * written through it.
     */
    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static CaptureLevel getCaptureLevel(Context context) {
        SharedPreferences prefs = get(context);
        // A missing key means the all level. A stored string that matches no constant, such as
        // "ALL" (valueOf is case-sensitive), also falls back to all.
        String level = prefs.getString(CAPTURE_LEVEL, CaptureLevel.all.name());
        try {
            return CaptureLevel.valueOf(level);
        } catch (IllegalArgumentException e) {
            return CaptureLevel.all;
        }
    }

    /**
     * True for all and event; crash and none turn off event log writing and uploading in
     * LogRunner.
     */
    public static boolean isOpenEventLog(Context context) {
        CaptureLevel level = getCaptureLevel(context);
        return level == CaptureLevel.all || level == CaptureLevel.event;
    }

    /**
     * True only for all and crash.
     */
    public static boolean isOpenCrashLog(Context context) {
        CaptureLevel level = getCaptureLevel(context);
        return level == CaptureLevel.all || level == CaptureLevel.crash;
    }

    /** 捕获等级，all：收集所有日志，all是默认值; event：只收集事件捕获日志; crash：只收集崩溃日志; none：不收集任何日志 */
    public enum CaptureLevel {
        all, event, crash, none
    }

}
