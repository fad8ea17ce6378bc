/*
 * Stand-in for the push SDK's PushService (see GTIntentService): the push connection itself is a
 * server that can't be had, so this service only runs and binds to nothing.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
