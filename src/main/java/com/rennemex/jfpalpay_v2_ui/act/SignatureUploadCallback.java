package com.rennemex.jfpalpay_v2_ui.act;

import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * The signature's upload: when it is stored, the card payment is sent; else the payment ends with
 * the failure.
 */
class SignatureUploadCallback extends ResponseCallback {
    final HandSignActivity activity;

    SignatureUploadCallback(HandSignActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onSuccess(ResponseBuilder rb) {
        activity.submitPayment();
    }

    @Override
    protected void onFailure(ResponseBuilder rb) {
        activity.hideLoading();
        activity.sendPayResult(rb.getCode(), rb.getMessage());
    }
}
