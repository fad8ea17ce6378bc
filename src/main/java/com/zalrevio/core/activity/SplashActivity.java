/*
 * Full-screen splash that DaemonActivity starts for a result. It shows the app's "screen" drawable
 * if one exists; otherwise it returns at once. While shown, it ignores Back and waits for a
 * CoreEvent with code 100 on the default EventBus. On that event it tries an ads plugin page, then
 * a guide page, both found by class name at run time, and in every case finishes with RESULT_OK.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import java.io.File;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class SplashActivity extends Activity {

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SplashActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemHelper.setFullScreen(this);
        // Registered here and unregistered in onDestroy, so code-100 events reach it only while
        // this activity exists.
        EventBus.getDefault().register(this);
        int screenId = ResFinder.drawableId(this, "screen");
        if (screenId != 0) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageResource(screenId);
            setContentView(iv);
        } else {
            // With no drawable, it finishes with RESULT_OK at once, so DaemonActivity goes
            // straight on to its permission requests.
            finishAndSetResult();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The empty body blocks Back, so the splash closes only through event 100 or the
     * missing-drawable path.
     */
    @Override
    public void onBackPressed() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        // Every branch ends in finishAndSetResult; the ads and guide checks only decide whether
        // another page is opened first, and ads take precedence.
        if (event.code == 100) {
            if (toAdsAty()) {
                finishAndSetResult();
                return;
            }
            if (toGuideAty()) {
                finishAndSetResult();
                return;
            }
            finishAndSetResult();
        }
    }

    private void finishAndSetResult() {
        setResult(RESULT_OK);
        finish();
    }

    /*
     * 跳转至广告插件页面
     */
    private boolean toAdsAty() {
        // The ads page is tried only when the stored path names an existing regular file and the
        // stored ads config is non-empty.
        AppPrefs appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        String adsPath = appPrefs.getAdsPath();
        if (TextUtils.isEmpty(adsPath)) {
            return false;
        }
        File file = new File(adsPath);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        if (TextUtils.isEmpty(appPrefs.getAdsConfig())) {
            return false;
        }
        try {
            // Looks up the plugin class reflectively and calls its static start(Context, boolean),
            // whose Boolean becomes this method's result. Any exception, including an absent
            // class, a wrong signature or a null return being unboxed, yields false.
            Class<?> adsClass = Class.forName("com.zalrevio.plugin.ads.AdsActivity");
            Method method = adsClass.getMethod("start", Context.class, boolean.class);
            return (Boolean) method.invoke(null, this, false);
        } catch (Exception e) {
            Timber.d("未添加广告页插件");
            return false;
        }
    }

    /*
     * 跳转至引导页
     */
    private boolean toGuideAty() {
        // If the named activity is not in the app, startActivity throws, and the catch turns that
        // into false.
        if (SystemHelper.canLaunchGuide(this)) {
            try {
                Intent intent = new Intent();
                intent.setClassName(this, "com.zalrevio.plugin.guide.GuideActivity");
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Timber.d("未添加引导页插件");
            }
        }
        return false;
    }
}
