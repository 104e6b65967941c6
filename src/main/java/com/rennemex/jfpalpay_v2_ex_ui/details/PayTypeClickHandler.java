/*
 * Maps the pay-type id of a clicked grid button to a payment screen. Codes 0, 3, 4 and 5 go
 * through DetailsActivity.launchPayActivity with a biz code, code 5's derived from the auth code
 * by AuthCodeParser.parseBizCode. Codes 1 and 2 start SwipeCardActivity and NfcActivity directly.
 */
package com.rennemex.jfpalpay_v2_ex_ui.details;

import android.content.Intent;
import android.view.View;

import com.rennemex.jfpalpay_v2_ex_ui.NfcActivity;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.SwipeCardActivity;
import com.rennemex.jfpalpay_v2_ui.util.AuthCodeParser;

/**
 * 支付模式处理类.
 * 
 * 
 */
class PayTypeClickHandler implements PayTypeGrid.PayTypeClickListener {

	private final DetailsActivity activity;

	PayTypeClickHandler(DetailsActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		int id = v.getId();
		// 0-微信支付,1-刷卡支付,2-闪付支付，3-支付宝支付,4-银联钱包支付,5-二维码支付等

		if (id == 0)
			activity.launchPayActivity(v.getId() + "", "WK_002");

		else if (id == 2) {
			// The direct launches set payType and use request code 99, so
			// DetailsActivity.onActivityResult forwards their result; ids outside 0 to 5 do
			// nothing.
			Intent intent = new Intent(activity, NfcActivity.class);
			activity.payInfo.setPayType(v.getId() + "");
			intent.putExtra("com.rennemex.jfpalpay.payInfo", activity.payInfo); // 支付模型
			activity.startActivityForResult(intent, 99);
		} else if (id == 1) {
			Intent intent = new Intent(activity, SwipeCardActivity.class);
			activity.payInfo.setPayType(v.getId() + "");
			intent.putExtra("com.rennemex.jfpalpay.payInfo", activity.payInfo); // 支付模型
			activity.startActivityForResult(intent, 99);
		} else if (id == 3)
			activity.launchPayActivity(v.getId() + "", "WK_003");
		else if (id == 4)
			activity.launchPayActivity(v.getId() + "", "WK_004");
		else if (id == 5)
			activity.launchPayActivity(
					v.getId() + "",
					AuthCodeParser.parseBizCode(activity.payInfo.getAuthCode()));
	}
}
