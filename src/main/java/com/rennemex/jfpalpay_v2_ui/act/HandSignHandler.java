package com.rennemex.jfpalpay_v2_ui.act;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * What 11: the payment request timed out and is sent again; its message is shown while loading
 * goes on.
 */
class HandSignHandler extends Handler {
    final HandSignActivity activity;

    HandSignHandler(HandSignActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 11) {
            activity.showToast(((ResponseBuilder) msg.obj).getMessage());
        }
    }
}
