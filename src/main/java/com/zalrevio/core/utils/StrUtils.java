/*
 * Counts the literal, case-sensitive text "null" as empty, along with null and "".
 */
package com.zalrevio.core.utils;

import android.text.TextUtils;

public class StrUtils {

    public static boolean isEmpty(CharSequence str) {
        return TextUtils.isEmpty(str) || "null".contentEquals(str);
    }

}
