package com.zenrebex.anf01.lib.util;

import android.util.Log;

import com.zaldalia.lib.util.DCCharUtils;

/**
 * The Anfu SDK's string, byte and TLV helpers: DCCharUtils, plus log lines under the caller's tag.
 */
public class AFCharUtils extends DCCharUtils {

    public static void showLogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void showLogE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
