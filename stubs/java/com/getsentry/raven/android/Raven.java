/*
 * Stand-in for raven-android's Raven, which no registry here serves: init(Context) hands on to raven
 * core (com.getsentry.raven:raven) with the DSN of the string resource sentry_dsn.
 */
package com.getsentry.raven.android;

import android.content.Context;

import com.getsentry.raven.RavenFactory;

public class Raven {

    public static com.getsentry.raven.Raven init(Context context) {
        int id = context.getResources().getIdentifier("sentry_dsn", "string", context.getPackageName());
        return RavenFactory.ravenInstance(context.getString(id));
    }
}
