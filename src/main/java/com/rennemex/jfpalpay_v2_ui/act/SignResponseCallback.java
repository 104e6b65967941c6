/*
 * Handles the card payment reply for HandSignActivity. On success it hides loading, clears the
 * drawing, stops voice, builds the sales slip from the response data, and passes payInfo and the
 * message to SuccessActivity before finishing. A failure whose message equals SDK15's text goes to
 * the activity handler as what 11; any other failure broadcasts its code and message and finishes.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.content.Intent;

import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.parser.SlipInfoBuilder;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

class SignResponseCallback extends ResponseCallback {

    HandSignActivity hostActivity;

    SignResponseCallback(HandSignActivity activity) {
        super();
        hostActivity = activity;
    }

    @Override
    protected void onFailure(ResponseBuilder builder) {
        // The branch is chosen by message text, not by code, so the exact wording decides it.
        if (builder.getMessage().equals(ResultCodes.SDK15.getValue())) {
            hostActivity.handler.obtainMessage(11, builder).sendToTarget();
        } else {
            hostActivity.hideLoading();
            hostActivity.clearGesture();
            hostActivity.sendPayResult(builder.getCode(), builder.getMessage());
        }
    }

    @Override
    protected void onSuccess(ResponseBuilder builder) {
        hostActivity.hideLoading();
        hostActivity.clearGesture();
        hostActivity.stopVoice();
        hostActivity.payInfo.setSalesSlipInfo(new SlipInfoBuilder().build(builder.getData()));
        Intent intent = new Intent(hostActivity, SuccessActivity.class);
        intent.putExtra("com.rennemex.jfpalpay.payModel", hostActivity.payInfo);
        intent.putExtra("com.rennemex.jfpalpay.response", builder.getMessage());
        hostActivity.startActivity(intent);
        hostActivity.finish();
    }
}
