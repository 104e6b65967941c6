/*
 * Handles the server reply to a signing request: failures go to workCall unchanged, while a
 * success marks the host's info2 as signed, parses the response into it and reports state 0x1A5.
 */
package com.rennemex.jfpalpay_v2_ui.support;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.request.parser.SlipInfoBuilder;

class SignCallback extends ResponseCallback {
    final PaySdkCore host;
    final PayCallStateListener listener;

    SignCallback(PaySdkCore host, PayCallStateListener listener) {
        this.host = host;
        this.listener = listener;
    }

    @Override
    protected void onFailure(ResponseBuilder mResponse) {
        listener.workCall(mResponse);
    }

    @Override
    protected void onSuccess(ResponseBuilder mResponse) {
        // When info2 is null a success is dropped and the listener hears nothing.
        if (host.info2 != null) {
            host.info2.setSigned(true);
            new SlipInfoBuilder().build(mResponse, host.info2);
            listener.onStateCall("0x1A5", host.info2.getResultInfo());
        }
    }
}
