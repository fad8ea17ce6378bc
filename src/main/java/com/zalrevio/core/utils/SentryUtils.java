/*
 * Sends a plugin call's outcome to Sentry through Raven. Every report reads AppPrefs afresh, so a
 * change to the switches applies from the next call on.
 */
package com.zalrevio.core.utils;

import com.getsentry.raven.Raven;
import com.getsentry.raven.event.Event;
import com.getsentry.raven.event.EventBuilder;

/**
 * Reports plugin results to Sentry while AppPrefs.isOpenSentry(); info events also need
 * isSentryInfo().
 */
public class SentryUtils {

    public static void reportError(String name, String callbackId, String message, String params) {
        report(Event.Level.ERROR, name, callbackId, message, params);
    }

    public static void reportInfo(String name, String callbackId, String message, String params) {
        // Info events pass two switches: isSentryInfo here and isOpenSentry in report.
        if (PrefsHelper.getPrefs(AppPrefs.class).isSentryInfo()) {
            report(Event.Level.INFO, name, callbackId, message, params);
        }
    }

    /**
     * Error events depend only on isOpenSentry.
     */
    private static void report(Event.Level level, String name, String callbackId, String message, String params) {
        if (!PrefsHelper.getPrefs(AppPrefs.class).isOpenSentry()) {
            return;
        }
        // The event message is the plugin name. The callback id, result message and parameters go
        // as extras.
        Raven.capture(new EventBuilder()
                .withMessage(name)
                .withLevel(level)
                .withExtra("callbackId", callbackId)
                .withExtra("message", message)
                .withExtra("params", params));
    }
}
