/*
 * Runs an NFC card payment screen. onCreate reads the PayInfo passed by the details screen.
 * onResume asks the RenneMexPay singleton to open NFC and starts one trade with an
 * NfcCallStateListener. onNewIntent hands each discovered card to the SDK. Progress and results
 * come back through that listener, which drives the loading view, the shared handler and
 * finishWithResult or finishWithCode. onDestroy tears the SDK singleton down.
 */
package com.rennemex.jfpalpay_v2_ex_ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

/**
 *NFC
 */

public class NfcActivity extends VoiceBaseActivity implements
		View.OnClickListener {

	/**
	 * Set on the first resume with NFC available, so later resumes, such as returning from NFC
	 * settings or the success screen, do not start a second trade.
	 */
	private boolean tradeStarted;

	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.sdk_ui_title_left_tv) {
			finishWithCode(ResultCodes.SDK01, payInfo.getPayType());
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sdk_ex_ui_act_nfc);

		findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
		((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText("NFC支付");

		payInfo = (PayInfo) getIntent()
				.getSerializableExtra("com.rennemex.jfpalpay.payInfo");

		// 没有Nfc Device， 直接返回支付状态码。
		if (TextUtils.isEmpty(payInfo.getNfcSnCode()))
			finishWithCode(ResultCodes.SDK06.setValue("nfcSnCode is emoty"),
					payInfo.getPayType());

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Calls destroy on the SDK singleton each time this screen is destroyed, whether the trade
		// succeeded, was cancelled or failed.
		RenneMexPay.getInstance().destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Only the press, not the release, cancels with SDK01; returning false still leaves
			// the key to default handling.
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				finishWithCode(ResultCodes.SDK01, payInfo.getPayType());
			break;
		}
		}

		return false;
	}

	/**
	 * 检测到 NFC 卡片时交给 SDK 处理。
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only tech-discovered NFC intents are forwarded; the flag passed is true exactly when
		// getDensityFree is the string "1".
		if ("android.nfc.action.TECH_DISCOVERED".equals(intent.getAction())) {
			String densityFree = payInfo.getDensityFree();
			RenneMexPay.getInstance().onNewIntent(this, densityFree.equals("1"),
					intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A result of 0 means NFC can be used and 1 that it is switched off; any other value ends
		// the screen with SDK12.
		switch (RenneMexPay.getInstance().openNfc(this)) {
		case 0: {
			// NFC 可用，只发起一次交易
			if (!tradeStarted) {
				tradeStarted = !tradeStarted;
				showLoading();
				RenneMexPay
						.getInstance()
						.trade(payInfo, callStateListener);
			}
			return;
		}
		// The dialog can't be dismissed by back or outside taps; "去打开" opens system NFC settings,
		// and the next onResume checks NFC again.
		case 1: {
			// NFC 未打开，提示用户去设置中打开
			new AlertDialog.Builder(this)
					.setMessage("\n    请打开所需 NFC 功能。")
					.setPositiveButton("取消", new CancelNfcListener(this))
					.setNegativeButton("去打开",
							new NfcSettingsListener(this)).setCancelable(false)
					.create().show();
			return;
		}
		default: {
			finishWithCode(ResultCodes.SDK12, payInfo.getPayType());
			return;
		}
		}
	}

	/**
	 * Package-private so NfcCallStateListener can read the pay type when reporting errors.
	 */
	PayInfo payInfo;

	PayCallStateListener callStateListener = new NfcCallStateListener(this);

	/**
	 * Created when the activity object is constructed, so it posts to the constructing thread's
	 * looper; NfcCallStateListener sends message 11 to it.
	 */
	Handler handler = new NfcHandler(this, Looper.myLooper());

}
