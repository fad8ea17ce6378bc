/*
 * Static helpers that set a Timber tag, then log at info, warning or error, with an optional
 * Throwable.
 */
package com.zalrevio.core;

import timber.log.Timber;

/**
 * Tagged logging through Timber.
 */
public class L {

    public static void i(String tag, String msg) {
        Timber.tag(tag).i(msg);
    }

    public static void w(String tag, String msg) {
        Timber.tag(tag).w(msg);
    }

    public static void e(String tag, String msg) {
        Timber.tag(tag).e(msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Timber.tag(tag).e(t, msg);
    }
}
