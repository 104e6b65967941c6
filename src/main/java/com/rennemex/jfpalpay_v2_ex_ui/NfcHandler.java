/*
 * NfcActivity's handler. What 11: the card payment timed out and the SDK sends it again (SDK15), so
 * the loading view stays up and the response's message is shown.
 */
package com.rennemex.jfpalpay_v2_ex_ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

class NfcHandler extends Handler {

	private final NfcActivity activity;

	NfcHandler(NfcActivity activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 11) {
			activity.showLoading();
			Toast.makeText(activity, ((ResponseBuilder) msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
