/*
 * Builds a vertical grid of payment-method buttons from a comma-separated list of numeric pay-type
 * codes. initLayout splits the list, picks up to three columns and sizes buttons from
 * ScreenMetrics screen values. It then adds one FrameLayout row per group of columns, holding
 * TextViews placed by margin. Each button's view id is its pay-type code and its label comes from
 * labels. Clicks go to the registered PayTypeClickListener, which dispatches on that id.
 */
package com.rennemex.jfpalpay_v2_ex_ui.details;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.util.ScreenMetrics;

import java.util.HashMap;
import java.util.Map;

public class PayTypeGrid extends LinearLayout implements View.OnClickListener {

	public PayTypeGrid(Context context,String payType) {
		super(context);
		initLayout(context, payType);
	}

	/**
	 * Rounded rectangle (radius 10) filled and bordered in the same colour, with centred white
	 * text at textSize.
	 */
	private TextView styleButton(TextView bt, FrameLayout.LayoutParams lp) {
		GradientDrawable bg = new GradientDrawable();
		int radius = 10;
		int surfaceColor = Color.parseColor("#56b0d4");
		int borderColor = Color.parseColor("#56b0d4");
		int borderWidth = 1;

		bg.setStroke(borderWidth, borderColor);
		bg.setColor(surfaceColor);
		bg.setCornerRadius(radius);
		bg.setShape(GradientDrawable.RECTANGLE);

		bt.setTextColor(Color.parseColor("#FFFFFFFF"));
		bt.setGravity(Gravity.CENTER); // 设置居中
		bt.setTextSize(textSize);
		bt.setLayoutParams(lp);

		ScreenMetrics.setBackground(bt , bg);
		return bt;
	}

	public PayTypeGrid setOnPayTypeClickListener(PayTypeClickListener l) {
		this.listener = l;
		return this;
	}

	public void onClick(View v) {
		// Clicks before a listener is set are ignored.
		if (null != this.listener)
			this.listener.onClick(v);
	}

	interface PayTypeClickListener {
		void onClick(View view);
	}

	private PayTypeClickListener listener = null;
	// 定义按钮中要显示的内容//////////////////////////////////////////
	private Map<Integer, String> labels = new HashMap();
	void initLabels() {
		labels.put(0, "微信支付");
		labels.put(1, "刷卡支付");
		labels.put(2, "NFC 支付");
		labels.put(3, "支付宝支付");
		labels.put(4, "银联支付");
		labels.put(5, "二维码支付");
	}

	private FrameLayout[] buttons;
	private String[] payTypes;
	/** 据不同返回的数量，动态调整显示 */
	private int gridWidth = 0;
	private int padding = 0;
	private int gap = 0;
	private int buttonWidth = 0;
	private int columnIndex = 0;
	private int columnCount = 3;
	private int rowCount = 0;
	private float textSize = 16.0f;

	private void initLayout(Context context,String payType) {
		setOrientation(VERTICAL);

		// 根据上个页面接收的值：判断一个数
		try {
			// Column count equals the number of types when there are one to three, otherwise it
			// stays 3. A null payType makes split throw, which falls back to the single type "1"
			// with three columns.
			payTypes = payType.split(",");
			if (payTypes.length > 0 && payTypes.length <= 3)
				columnCount = payTypes.length;
		} catch (Exception ex) {
			payTypes = new String[] { "1" };
		}

		int[] screenParams = ScreenMetrics.getScreenParams((Activity) context);
		gridWidth = screenParams[0];
		padding = screenParams[2];
		// Example: screenParams[0] = 1080 and screenParams[2] = 40 give gap 20 and, with three
		// columns, buttonWidth (1080 - 20 * 4) / 3 = 333.
		gap = padding / 2;
		// 计算每个按钮的宽度
		buttonWidth = (gridWidth - gap * (columnCount + 1)) / columnCount;

		// 加载当前button中的值
		initLabels();

		// 设置容器布局
		FrameLayout.LayoutParams flayout = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// 判断保存的list不为空
		if (payTypes.length > 0) {
			// 调整按钮显示行列数,进行动态操作
			rowCount = payTypes.length / columnCount;
			// Ceiling division: 4 types in 3 columns gives one full row plus one partial row, so
			// rowCount is 2.
			if (payTypes.length % columnCount != 0)
				rowCount++;
			buttons = new FrameLayout[rowCount];

			int row = 0;
			int index = 0;
			// Height is dpToPx of (int)(16 * 2.5) = 40.
			int h = ScreenMetrics.dpToPx(context, (int) (textSize * 2.5));// 按钮的高度
			while (row < rowCount) {
				buttons[row] = new FrameLayout(context);
				buttons[row].setLayoutParams(flayout);
				row++;
				columnIndex = 0;

				// columnCount <= 3;
				for (int j = 0; j < columnCount && index < payTypes.length; j++, index++) {

					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonWidth,
							LayoutParams.WRAP_CONTENT);

					// Column c sits at gap * (c + 1) + c * buttonWidth; with the numbers above,
					// the three columns start at 20, 373 and 726.
					lp.leftMargin = gap * (columnIndex + 1) + columnIndex
							* buttonWidth;
					lp.topMargin = padding / 2;
					lp.height = h;

					columnIndex++;
					// 设置button
					TextView bt = new TextView(context);
					bt.setGravity(Gravity.CENTER);
					// A code missing from labels gets null text; a non-numeric code makes parseInt
					// throw.
					bt.setText(labels.get(Integer.parseInt(payTypes[index])));

					// 加入监听事件，通过id来设置
					bt.setId(Integer.parseInt(payTypes[index]));
					bt.setOnClickListener(this);

					// 外观设置
					buttons[row - 1].addView(styleButton(bt, lp));
				}
				// index carries across rows, so the last row holds only the remaining types.
				addView(buttons[row - 1]);
			}
		}
	}
}
