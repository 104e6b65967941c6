/*
 * Hooks for a payment's progress, success and errors, each with an empty body, so a caller
 * subclasses this and overrides only the calls it needs.
 */
package com.rennemex.jfpalpay_v2_ui;

import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * 支付状态回调，按需覆写。
 */
public class PayCallStateListener {

    public void onStateCall(String stateCode, String stateMessage) {
    }

    public void onStateCall(String stateCode, ResponseBuilder rb) {
    }

    public void onSuccessCall(String stateCode, Object... stateData) {
    }

    public void onErrorStateCall(ResultCodes code) {
    }

    public void workCall(ResponseBuilder rb) {
    }
}
