/*
 * Shows an order's details and a grid of payment methods, then launches the chosen payment screen.
 * onCreate reads PayInfo from the intent, pushes its timeout values into the RenneMexPay singleton
 * and builds a PayTypeGrid whose clicks go to PayTypeClickHandler. onResume fills in the order
 * fields. Every payment screen starts with request code 99, and its result passes back unchanged
 * to this screen's caller before this screen finishes.
 */
package com.rennemex.jfpalpay_v2_ex_ui.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceMedia;

import java.text.DecimalFormat;

public class DetailsActivity extends VoiceBaseActivity implements
		View.OnClickListener {

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		super.onActivityResult(requestCode, result, data);

		// Only results from payment screens (request 99) are forwarded, with their own result code
		// and data.
		if (requestCode == 99) {
			setResult(result, data);
			finish();
		}
	}

	void launchPayActivity(String id, String bizCode) {

		try {
			// 跳转到支付界面
			Intent intent = new Intent();
			// The class name is getAppType minus its last Integer.SIZE / Byte.SIZE = 32 / 8 = 4
			// characters, so a ten-character app type loads the class named by its first six. If
			// no such class exists nothing is launched, and payType and bizCode stay unchanged
			// because they are set only after the lookup.
			intent.setClass(this, Class.forName(payInfo.getAppType()
					.substring(
							0,
							payInfo.getAppType().length()
									- Integer.SIZE / Byte.SIZE)));

			payInfo.setPayType(id);
			payInfo.setBizCode(bizCode);

			intent.putExtra("com.rennemex.jfpalpay.payInfo", payInfo); // 支付模型

			startActivityForResult(intent, 99);
		} catch (ClassNotFoundException e) {
		}
	}

	private void applyTimeouts() {

		try{
			// Any missing or non-numeric value skips setConnectTimeout, so none of the three
			// values is applied.
			Integer readTimeout = Integer.valueOf(payInfo.getReadTimeout());

			// 设置连接超时时间
			Integer connectTimeout = Integer.valueOf(payInfo.getRequestTimeout());

			Integer requestAmount = Integer.valueOf(payInfo.getRequestAmount());

			RenneMexPay.getInstance().setConnectTimeout(
					connectTimeout, readTimeout, requestAmount);}catch (Exception ex){

		}
	}
	/** 金额转换，由 分 → 元. */
	public String formatAmount(String inPutAmouont) {
		// Input is in fen: "12345" becomes 123.45, shown as "123.45", and "5" becomes "0.05".
		// Empty gives "0.00"; non-numeric text throws NumberFormatException.
		if (inPutAmouont.isEmpty())
			return "0.00";

		Double amount = Double.valueOf(Double.parseDouble(inPutAmouont) / 100);
		DecimalFormat decimalFormat = new DecimalFormat("##0.00");
		return decimalFormat.format(amount);
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.sdk_ui_title_left_tv) {
			finishWithCode(ResultCodes.SDK01);
		}

	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_ex_ui_act_details); // 加载布局文件

		// 标题
		findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
		((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText("订单详情");

		// fragment加载
		container = (FrameLayout) findViewById(R.id.pay_sdk_details_container);

		// 展示
		orderIdView = (TextView) findViewById(R.id.pay_sdk_details_order_id);
		goodsNameView = (TextView) findViewById(R.id.pay_sdk_details_goods_name);
		moneyView = (TextView) findViewById(R.id.pay_sdk_details_money);

		// 接受数据
		payInfo = (PayInfo) getIntent().getSerializableExtra(
				"com.rennemex.jfpalpay.payInfo");

		VoiceMedia.startPrompt = true;

		applyTimeouts();

		// Without a PayInfo no payment grid is added.
		if (payInfo != null) {
			PayTypeGrid payTypeGrid = new PayTypeGrid(this, payInfo.getPayType());
			payTypeGrid.setOnPayTypeClickListener(new PayTypeClickHandler(this));
			container.addView(payTypeGrid);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				finishWithCode(ResultCodes.SDK01);
			break;
		}
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		/* 展示商户提供的参数 */
		orderIdView.setText(payInfo.getMerchantOrderId()); // 商户订单号
		goodsNameView.setText(payInfo.getGoodsDesc()); // 商品名称
		String money = "";
		try {
			// If formatting fails, the view shows the currency sign alone.
			money = formatAmount(payInfo.getAmount()); // 金额
		} catch (Exception e) {

		}
		moneyView.setText("￥" + money); // 金额
	}

	private TextView orderIdView; // 订单ID

	private TextView goodsNameView; // 商品名称

	private TextView moneyView; // 金额

	private FrameLayout container;

	PayInfo payInfo;

}
