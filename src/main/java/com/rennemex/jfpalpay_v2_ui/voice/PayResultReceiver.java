package com.rennemex.jfpalpay_v2_ui.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.util.MessageFormatter;

/**
 * Hears the pay result that the PIN, signature and slip screens broadcast (BaseActivity.sendPayResult)
 * and ends its screen with it: result 101 and the result JSON of {@link MessageFormatter}.
 */
class PayResultReceiver extends BroadcastReceiver {
    final VoiceBaseActivity activity;

    PayResultReceiver(VoiceBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ResponseBuilder rb = new ResponseBuilder(intent.getStringExtra("com.rennemex.jfpalpay.code"),
                intent.getStringExtra("com.rennemex.jfpalpay.msg"));
        activity.finishWithResult(RenneMexPay.RESULT_CODE_CARD_PAY, MessageFormatter.format(rb).toString());
    }
}
