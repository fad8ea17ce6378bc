package com.zalrevio.plugin.fast;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.fastlib.crash.CrashCaptor;

public class AppInitImpl implements AppInit {

    @Override
    public void onCreate(Application application) {
        // Crash capture is installed as soon as the application is created.
        CrashCaptor.init(application);
    }

    @Override
    public void attachBaseContext(Context base) {
    }

}
