/*
 * Sets up process-wide services and passes Application lifecycle callbacks on to a list of AppInit
 * hooks. attachBaseContext runs first. It gives WebView a separate data directory per process,
 * installs MultiDex, publishes the instance for get() and builds the hook list from an XML
 * resource. onCreate then sets up logging, crash reporting and the HTTP client, and calls each
 * hook's onCreate in list order. The memory callbacks forward to Glide's cache.
 */
package com.zalrevio.core;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bumptech.glide.Glide;
import com.getsentry.raven.android.Raven;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class APPContext extends Application {

    /**
     * Assigned in attachBaseContext, so get() returns null until the framework attaches the
     * application.
     */
    private static APPContext sAPPContext;

    /**
     * Static and filled only by parserInitList, in the order the class names appear in the XML;
     * both lifecycle loops walk it in that order.
     */
    private static final List<AppInit> initList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // From API 28, processes of one app may not share a WebView data directory, so each
        // process other than the default one uses its own name as the suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = SystemHelper.getProcessName(base);
            if (!getPackageName().equals(processName)) {//判断不等于默认进程名称
                Log.d("APPContext", "processName: " + processName);
                WebView.setDataDirectorySuffix(processName);
            }
        }
        // Runs before parserInitList so that hook classes loaded by name can come from secondary
        // dex files.
        MultiDex.install(base);
        sAPPContext = this;
        parserInitList();
        for (AppInit initItem : initList) {
            initItem.attachBaseContext(base);
        }
    }

    public static APPContext get() {
        return sAPPContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (SystemHelper.isDebug(this)) {
            Timber.plant(new Timber.DebugTree() {
                @Override
                protected void log(int priority, String tag, @NonNull String message, Throwable t) {
                    // Logs everything under one fixed tag and keeps the original tag inside the
                    // message text.
                    super.log(priority, "APPCloud", "TAG: " + tag + ", Message: " + message, t);
                }
            });
        }
        Raven.init(this);
        OkGo.getInstance().init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            HttpHeaders.setUserAgent(WebSettings.getDefaultUserAgent(this));
        }
        for (AppInit initItem : initList) {
            initItem.onCreate(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    /**
     * Each non-empty TEXT node is taken as a class name, loaded, created through its public
     * no-argument constructor and cast to AppInit. The first failure (missing resource, unknown
     * class, failed cast) stops parsing, keeps the hooks already added and only prints the trace.
     * eventType starts at -1, which matches no event, so the first pass only advances the parser.
     */
    private void parserInitList() {
        XmlResourceParser parser = null;
        try {
            parser = getResources().getXml(ResFinder.resId(this, "xml", "app_init_items"));
            int eventType = -1;
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.TEXT) {
                    String className = parser.getText();
                    if (!TextUtils.isEmpty(className)) {
                        Class<?> cls = Class.forName(className);
                        AppInit initItem = (AppInit) cls.newInstance();
                        initList.add(initItem);
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }
}
