/*
 * Logging helpers that write through android.util.Log only while isDebug, copied from
 * Config.debugMode when the class loads, is true. Each showLog method takes its own caller's stack
 * frame, turns it into a tag holding the simple class name, method and line, and passes the
 * message and throwable unchanged to the matching Log level.
 */
package com.zaldalia.lib.util;

import app.emv.core.Config;

import android.util.Log;

import java.util.Locale;

public class DCLogUtils {

    public final static String TAG = "mpos";

    //是否打印log。true打印,false不打印。
    public static boolean isDebug = Config.debugMode;

    public static String dealTag(final String msg) {
        return TAG + "-" + msg;
    }

    /**
     * 获取tag【方法名+行号】
     */
    public static String generateTag(final StackTraceElement te) {
        String callerClazzName = te.getClassName();
        callerClazzName = callerClazzName.substring(callerClazzName
                .lastIndexOf(".") + 1);
        return dealTag(String.format(Locale.ENGLISH, "【%s.%s(Line:%d)】", callerClazzName, te.getMethodName(), te.getLineNumber()));
    }

    /**
     * 获取堆栈跟踪元素
     */
    public static StackTraceElement getCallerStackTraceElement() {
        // Index 4 is counted for Android's runtime: the frames before it are the runtime's stack
        // query, Thread.getStackTrace, this method and the showLog method, so index 4 is whoever
        // called showLog. Calling this from anywhere else, or through one more wrapper, reports
        // the wrong frame.
        return Thread.currentThread().getStackTrace()[4];
    }


    /**
     * 打印debug级别的log
     */
    public static void showLogD(final String msg) {
        // Checked before the stack walk, so disabled logging costs only this test.
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        Log.d(generateTag(elm), msg);
    }

    /**
     * 打印debug级别的log
     */
    public static void showLogD(final String msg, final Throwable tr) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        // Log prints the throwable's stack trace after the message.
        Log.d(generateTag(elm), msg, tr);
    }

    /**
     * 打印info级别的log
     */
    public static void showLogI(final String msg) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        Log.i(generateTag(elm), msg);
    }

    /**
     * 打印info级别的log
     */
    public static void showLogI(final String msg, final Throwable tr) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        Log.i(generateTag(elm), msg, tr);
    }

    /**
     * 打印verbose级别的log
     */
    public static void showLogV(final String msg) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        Log.v(generateTag(elm), msg);
    }

    /**
     * 打印verbose级别的log
     */
    public static void showLogV(final String msg, final Throwable tr) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        Log.v(generateTag(elm), msg, tr);
    }

    /**
     * 打印warn级别的log
     */
    public static void showLogW(final String msg) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        Log.w(generateTag(elm), msg);
    }

    /**
     * 打印warn级别的log
     */
    public static void showLogW(final String msg, final Throwable tr) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        Log.w(generateTag(elm), msg, tr);
    }

    /**
     * 打印warn级别的log
     */
    public static void showLogW(final Throwable tr) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        Log.w(generateTag(elm), tr);
    }

    /**
     * 打印wtf级别的log
     */
    public static void showLogWtf(final String msg) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        // Log.wtf can end the process, depending on system configuration, so keep it for
        // conditions that must never happen.
        Log.wtf(generateTag(elm), msg);
    }

    /**
     * 打印wtf级别的log
     */
    public static void showLogWtf(final String msg, final Throwable tr) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        Log.wtf(generateTag(elm), msg, tr);
    }

    /**
     * 打印wtf级别的log
     */
    public static void showLogWtf(final Throwable tr) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        Log.wtf(generateTag(elm), tr);
    }

    /**
     * 打印error级别的log
     */
    public static void showLogE(final String msg) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        Log.e(generateTag(elm), msg);
    }

    /**
     * 打印error级别的log
     */
    public static void showLogE(final String msg, final Throwable tr) {
        if (!isDebug)
            return;
        StackTraceElement elm = getCallerStackTraceElement();
        Log.e(generateTag(elm), msg, tr);
    }
}
