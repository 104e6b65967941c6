/*
 * Writes SDK log lines under one tag, running each message through String.format first.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.util.Log;

/**
 * SDK 日志，格式同 String.format。
 */
public final class LogUtil {
    private static final String TAG = "RenneMexPay";

    private LogUtil() {}

    /**
     * A stray % sign in the text makes String.format throw, so log such text as the argument of
     * "%s".
     */
    public static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
