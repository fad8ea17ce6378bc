/*
 * On app creation, checks that phone-state and external-storage write permissions are granted and,
 * only when both are, configures and starts the Tencent X5 web engine through QbSdk, saving to app
 * preferences whether the X5 core ended up in use. The static flag keeps the outcome of the
 * permission check, and initTbs is public and static, so it can be called outside onCreate.
 */
package com.zalrevio.plugin.x5engine;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

import timber.log.Timber;

public class AppInitImpl implements AppInit {

    public static boolean allPermissionsGranted = true;
    public final static String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onCreate(Application app) {
        // Reset first so a false result from an earlier call does not stick.
        allPermissionsGranted = true;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(app, permission) != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                // One missing permission is enough to skip X5 setup, so stop checking.
                break;
            }
        }

        if (allPermissionsGranted) {
            initTbs(app);
        }
    }

    @Override
    public void attachBaseContext(Context base) {

    }

    public static void initTbs(Application app) {
        // Loader settings and permission to download over mobile data are applied before
        // initX5Environment starts.
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", false);
        QbSdk.initTbsSettings(map);

        QbSdk.setDownloadWithoutWifi(true);
        //x5内核初始化接口
        QbSdk.initX5Environment(app, new QbSdk.PreInitCallback() {

            @Override
            public void onCoreInitFinished() {
                Timber.d("onCoreInitFinished");
            }

            /**
             * 预初始化结束，记录X5内核是否可用
             * @param isX5 是否使用X5内核
             */
            @Override
            public void onViewInitFinished(boolean isX5) {
                Timber.d("onViewInitFinished:%s", isX5);
                // Persists the flag in AppPrefs; false means X5 is not used for views.
                PrefsHelper.getPrefs(AppPrefs.class).setX5Install(isX5);
            }
        });
    }
}
