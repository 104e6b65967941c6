/*
 * Dialog button handler that only opens the system NFC settings screen; NfcActivity rechecks NFC
 * when it resumes afterwards.
 */
package com.rennemex.jfpalpay_v2_ex_ui;

import android.content.DialogInterface;
import android.content.Intent;

class NfcSettingsListener implements DialogInterface.OnClickListener {

	private final NfcActivity activity;

	NfcSettingsListener(NfcActivity activity) {




		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent("android.settings.NFC_SETTINGS");
		activity.startActivity(intent);
	}
}
