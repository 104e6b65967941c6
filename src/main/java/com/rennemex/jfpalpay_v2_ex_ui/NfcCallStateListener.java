/*
 * Turns trade callbacks from the RenneMexPay SDK into NfcActivity actions. State codes show or hide
 * the loading view, and a plain success finishes with result 101. A 0x2A5 response opens
 * SuccessActivity with a slip built from the response data. A 0x2A6 response goes to the
 * activity's handler as message 11 when its result code equals SDK15's value; otherwise the
 * activity finishes with that code.
 */
package com.rennemex.jfpalpay_v2_ex_ui;

import android.content.Intent;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.act.SuccessActivity;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.parser.SlipInfoBuilder;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

class NfcCallStateListener
		extends PayCallStateListener

{
	private final NfcActivity activity;

	NfcCallStateListener(NfcActivity activity) {

		this.activity = activity;
	}


	@Override
	public void onStateCall(String stateCode, String stateMessage) {
		// Codes other than these four leave the loading view as it is.
		if ("0x2A1".equals(stateCode) || "0x1A0".equals(stateCode))
			activity.showLoading();
		else if ("0x1A5".equals(stateCode) || "0x2A2".equals(stateCode))
			activity.hideLoading();
	}


	@Override
	public void onSuccessCall(String stateCode, Object... stateData) {
		activity.hideLoading();
		activity.finishWithResult(RenneMexPay.RESULT_CODE_CARD_PAY, stateCode);
	}


	@Override
	public void onStateCall(String stateCode,
			ResponseBuilder responseBuilder) {
		// Loading is hidden for every response, including codes that are neither 0x2A5 nor 0x2A6
		// and so trigger nothing else.
		activity.hideLoading();
		// 返回码判断
		if ("0x2A5".equals(stateCode)) {
			SDKPayInfo2 sdkPayResult = new SDKPayInfo2();
			SlipInfoBuilder slipInfoBuilder = new SlipInfoBuilder();
			sdkPayResult.setSalesSlipInfo(slipInfoBuilder.build(responseBuilder.getData()));

			Intent i = new Intent(activity, SuccessActivity.class);
			i.putExtra("com.rennemex.jfpalpay.payModel", sdkPayResult);

			i.putExtra("com.rennemex.jfpalpay.response", responseBuilder.getResultCode());

			activity.startActivity(i);

		} else if ("0x2A6".equals(stateCode)) {

			if (responseBuilder.getResultCode().equals(ResultCodes.SDK15.getValue()))
				activity.handler.obtainMessage(
						11,
						responseBuilder).sendToTarget();
			else {
				activity.finishWithResult(RenneMexPay.RESULT_CODE_CARD_PAY, responseBuilder.build());
			}
		}

	}

	@Override
	public void onErrorStateCall(ResultCodes errcode) {
		// Error callbacks end the screen with the SDK's error code plus the current pay type.
		activity.finishWithCode(errcode, activity.payInfo.getPayType());
	}
}
