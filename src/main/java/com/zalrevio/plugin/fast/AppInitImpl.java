package com.zalrevio.plugin.fast;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.fastlib.crash.CrashCaptor;
import com.zalrevio.fastlib.log.LogRunner;

public class AppInitImpl implements AppInit {

    @Override
    public void onCreate(Application application) {
        // Crash capture is installed as soon as the application is created.
        CrashCaptor.init(application);
        // The runner writes and uploads the event logs that FastMgr queues.
        new Thread(new LogRunner(application), "LogRunner").start();
    }

    @Override
    public void attachBaseContext(Context base) {
    }

}
