/*
 * Keeps string settings in one private preferences file.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的本地设置（字符串值）。
 */
public final class PrefsUtil {
    private static final String NAME = "rennemex_pay";

    private PrefsUtil() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * def and value must be Strings or null, because the cast throws ClassCastException for any
     * other type.
     */
    public static Object get(Context context, String key, Object def) {
        return prefs(context).getString(key, (String) def);
    }

    public static void put(Context context, String key, Object value) {
        // apply saves in the background, and putting null removes the key.
        prefs(context).edit().putString(key, (String) value).apply();
    }
}
