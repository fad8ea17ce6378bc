/*
 * Resource lookups by name in the app's own package, through getIdentifier.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.view.View;

/**
 * Looks resources up by name in the app's own package; an absent resource gives 0 or false.
 */
public class ResFinder {

    public static int resId(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource of that type and name exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static boolean bool(Context context, String name) {
        int id = resId(context, "bool", name);
        // The id check comes first, so a missing bool gives false instead of making getBoolean
        // throw Resources.NotFoundException.
        return id != 0 && context.getResources().getBoolean(id);
    }

    public static int layoutId(Context context, String name) {
        return resId(context, "layout", name);
    }

    public static int drawableId(Context context, String name) {
        return resId(context, "drawable", name);
    }

    public static View findViewById(Context context, View view, String name) {
        return view.findViewById(resId(context, "id", name));
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
