/*
 * Handles the server reply to an order request: a failure response goes straight to the listener's
 * workCall, while a success is parsed into the host's info2 and reported as state 0x1A5 with its
 * result info.
 */
package com.rennemex.jfpalpay_v2_ui.support;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.request.parser.SlipInfoBuilder;
import com.rennemex.jfpalpay_v2_ui.util.LogUtil;

class OrderCallback extends ResponseCallback {

    final PaySdkCore host;
    final PayCallStateListener listener;
    OrderCallback(PaySdkCore host, PayCallStateListener listener) {
        this.host = host;
        this.listener = listener;
    }

    @Override
    protected void onFailure(ResponseBuilder mResponse) {
        listener.workCall(mResponse);
    }

    @Override
    protected void onSuccess(ResponseBuilder mResponse) {
        // Requires host.info2 to be set before a success arrives; unlike SignCallback there is no
        // null check here.
        new SlipInfoBuilder().build(mResponse, host.info2);
        LogUtil.info("sysOrderId %s", host.info2.getSysOrderId());
        listener.onStateCall("0x1A5", host.info2.getResultInfo());
    }
}
