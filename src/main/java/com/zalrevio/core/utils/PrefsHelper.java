package com.zalrevio.core.utils;

import com.cocosw.favor.FavorAdapter;
import com.zalrevio.core.APPContext;

public class PrefsHelper {

    /**
     * A Favor proxy over the app's SharedPreferences for an interface such as AppPrefs.
     */
    public static <T> T getPrefs(Class<T> cls) {
        return new FavorAdapter.Builder(APPContext.get()).build().create(cls);
    }
}
