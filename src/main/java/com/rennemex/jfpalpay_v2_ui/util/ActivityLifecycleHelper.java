/*
 * Logs, at debug level, the simple class name of each screen passed to register, and keeps no
 * state.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.app.Activity;

/**
 * 记录 SDK 界面的显示（日志）。
 */
public final class ActivityLifecycleHelper {

    public void register(Activity activity) {
        LogUtil.debug("screen %s", activity.getClass().getSimpleName());
    }
}
