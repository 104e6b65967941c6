package com.rennemex.jfpalpay_v2_ui.support;

import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * The answer of an NFC card payment sent without PIN: "0x2A5" paid, "0x2A6" not, with the answer.
 */
class ConfirmResponseCallback extends ResponseCallback {
    final NfcCompletionListener outer;

    ConfirmResponseCallback(NfcCompletionListener outer) {
        this.outer = outer;
    }

    @Override
    protected void onSuccess(ResponseBuilder rb) {
        outer.listener.onStateCall("0x2A5", rb);
    }

    @Override
    protected void onFailure(ResponseBuilder rb) {
        outer.listener.onStateCall("0x2A6", rb);
    }
}
