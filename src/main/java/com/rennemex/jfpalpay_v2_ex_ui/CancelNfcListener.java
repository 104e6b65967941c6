/*
 * Dialog button that gives up the NFC payment when the user won't turn NFC on: the screen ends as
 * cancelled, like its back button.
 */
package com.rennemex.jfpalpay_v2_ex_ui;

import android.content.DialogInterface;

import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;

class CancelNfcListener implements DialogInterface.OnClickListener {

	private final NfcActivity activity;

	CancelNfcListener(NfcActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.finishWithCode(ResultCodes.SDK01, activity.payInfo.getPayType());
	}
}
