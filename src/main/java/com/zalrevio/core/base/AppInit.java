package com.zalrevio.core.base;

import android.app.Application;
import android.content.Context;

/**
 * A start-up hook named in the xml resource app_init_items; APPContext creates it with its no-arg
 * constructor and calls it from its own attachBaseContext and onCreate.
 */
public interface AppInit {

    void onCreate(Application application);

    void attachBaseContext(Context base);
}
