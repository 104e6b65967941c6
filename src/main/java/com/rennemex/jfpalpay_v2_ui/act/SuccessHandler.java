package com.rennemex.jfpalpay_v2_ui.act;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The slip image's save: what 0 saved (obj: its file), what 1 failed. The outcome becomes the
 * screen's save message and is shown.
 */
class SuccessHandler extends Handler {
    final SuccessActivity activity;

    SuccessHandler(SuccessActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.saveMessage = msg.what == 0 ? activity.viewSlipText + msg.obj : "签购单保存失败!";
        activity.showToast(activity.saveMessage);
    }
}
