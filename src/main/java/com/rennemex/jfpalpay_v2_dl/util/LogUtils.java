package com.rennemex.jfpalpay_v2_dl.util;

import android.util.Log;

/**
 * The plug-in layer's log, formatted as String.format.
 */
public final class LogUtils {
    private static final String TAG = "jfpalpay_v2_dl";

    private LogUtils() {}

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
