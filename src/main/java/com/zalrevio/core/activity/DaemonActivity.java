/*
 * Hosts the Cordova WebView, loads the launch URL and coordinates a splash screen drawn by
 * SplashActivity on top of it. On a fresh start with the splash enabled, it opens SplashActivity
 * for a result. When NOT_CHECK_SPLASH_SCREEN is set, a 20-second timer posts event 100, which
 * closes the splash. Otherwise the first onPageFinished hands the WebView to
 * DaemonAtyHelper.checkWebFinish. When the splash returns RESULT_OK, permission requests start,
 * and all helper subscriptions share one CompositeDisposable that is disposed in onDestroy.
 */
package com.zalrevio.core.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.DaemonAtyHelper;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Locale;

import org.apache.cordova.CordovaActivity;

public class DaemonActivity extends CordovaActivity {

    /**
     * Passed to every DaemonAtyHelper call so their pending work ends with this activity.
     */
    private CompositeDisposable subscribe = new CompositeDisposable();

    private AppPrefs appPrefs;
    private boolean notCheckSplashScreen;
    private boolean isPageFinished;

    private Handler closeHandler = new Handler();
    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            CoreEvent.post(100, "关闭启动页");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        // savedInstanceState is null only on a fresh launch, so a recreated activity does not show
        // the splash again.
        if (savedInstanceState == null && appPrefs.isOpenSplash()) {
            // When this boolean resource is true, the page-finished check in onMessage is skipped
            // and the splash closes on the timer instead.
            notCheckSplashScreen = ResFinder.bool(this, "NOT_CHECK_SPLASH_SCREEN");
            if (notCheckSplashScreen) {
                // After 20000 ms the runnable posts event 100, which SplashActivity treats as its
                // close signal.
                closeHandler.postDelayed(closeRunnable, 20000);
            }
            SplashActivity.start(this, 10101);
        }
        SystemHelper.autoSetWebViewEngine(preferences);
        initView();
        DaemonAtyHelper.loadUrl(this, launchUrl, subscribe);
    }

    private void initView() {
        appView = makeWebView();
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        int webTextZoom = appPrefs.getWebTextZoom();
        // Only a positive stored zoom is applied; any exception while applying it is printed and
        // the WebView keeps its default.
        if (webTextZoom > 0) {
            try {
                SystemHelper.setWebTextZoom(appView.getView(), webTextZoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        View contentView;
        int layoutId = ResFinder.layoutId(this, "layout_debug_tools");
        // A zero id means the app has no layout_debug_tools layout, so the WebView becomes the
        // whole content; otherwise it is nested in that layout's view named "content".
        if (layoutId == 0) {
            contentView = appView.getView();
        } else {
            contentView = LayoutInflater.from(this).inflate(layoutId, null);
            FrameLayout content = (FrameLayout) ResFinder.findViewById(this, contentView, "content");
            content.addView(appView.getView());
        }
        setContentView(contentView);
        // Runs after setContentView and only for a WebView that is not yet initialized; plugin
        // init follows so plugins see the ready plugin manager.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());
        // The comparison ignores case, so "Media" or "MEDIA" also make the hardware volume keys
        // control music volume.
        if ("media".equals(preferences.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH))) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        appView.getView().requestFocusFromTouch();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 10101 is the request code passed to SplashActivity.start in onCreate. SplashActivity
        // sets RESULT_OK every time it finishes itself, so that path starts the permission
        // requests.
        if (requestCode == 10101) {
            if (resultCode == RESULT_OK) {
                DaemonAtyHelper.priorityPermissions(this, subscribe, preferences.getAll());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denied permission in a 10501 request posts one event with code 1200; an empty
        // grant array counts as all granted.
        if (requestCode == 10501) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted) {
                CoreEvent.post(1200, "权限获取失败");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Disposing stops pending helper work, and removing the runnable keeps the timer from
        // posting event 100 after destruction.
        if (subscribe != null) {
            subscribe.dispose();
        }
        if (closeHandler != null && closeRunnable != null) {
            closeHandler.removeCallbacks(closeRunnable);
        }
        super.onDestroy();
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Only the first onPageFinished is handled, guarded by isPageFinished. Every message,
        // handled or not, still reaches the superclass.
        if (!isPageFinished && "onPageFinished".equals(id)) {
            if (!notCheckSplashScreen) {
                DaemonAtyHelper.checkWebFinish(appView.getView(), subscribe);
            }
            appView.getView().setBackgroundColor(Color.WHITE);
            isPageFinished = true;
        }
        return super.onMessage(id, data);
    }

}
