/*
 * Password entry screen. It builds six masked digit boxes and a KeyboardView whose keys come from
 * payInfo, and PasswordKeyListener routes presses to appendDigit and deleteDigit. Each box shows
 * the pressed key's text, and its tag holds the key tag plus the offset at the same position from
 * payInfo.getKeyOffsets(). inputCount counts filled boxes; when it reaches six,
 * PasswordKeyListener joins the tags and moves on to HandSignActivity. Tapping the right title
 * button with nothing typed sets the preset password value and goes straight to signing.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.util.ScreenMetrics;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;
import com.rennemex.jfpalpay_v2_ui.wid.KeyboardView;
import com.rennemex.jfpalpay_v2_ui.wid.UILineView;

import java.util.ArrayList;

/**
 * 密码输入界面
 */
public final class PasswordActivity extends VoiceBaseActivity implements View.OnClickListener {

    /**
     * Box count; PasswordKeyListener repeats the literal 6, so both must change together.
     */
    private final int pwdLength = 6;
    private FrameLayout keyboardLayout;
    private LinearLayout pwdLayout;
    /*屏幕宽度*/
    private int screenWidth = 0;
    /*密码View集合，用于取值*/
    ArrayList<TextView> pwdViews = new ArrayList<>();
    /*输入次数计数*/
    int inputCount = 0;
    SDKPayInfo2 payInfo;
    KeyboardView.KeyboardListener keyListener = new PasswordKeyListener(this);

    void appendDigit(String text, String id) {
        //输入最大个数后不在接受输入
        inputCount++;
        // The count is raised first and rolled back when it passes six. After PasswordKeyListener
        // sets it to 7, each press makes it 8 and returns it to 7, so no more digits are accepted.
        if (inputCount <= pwdLength) {
            int pwdCount = pwdViews.size();
            for (int i = 0; i < pwdCount; i++) {//遍历所有密码区填入字符
                TextView t = pwdViews.get(i);
                if (t.getText().toString().trim().length() <= 0) {
                    t.setText(text);
                    // Both the key tag and keyOffsets[i] must parse as integers, and keyOffsets
                    // needs at least six entries. For example, tag 3 with offset 7 stores 10.
                    t.setTag(Integer.parseInt(id) + Integer.parseInt(payInfo.getKeyOffsets()[i]));
                    break;
                }
            }
        } else {
            inputCount--;
        }
    }

    final void deleteDigit() {
        inputCount--;
        // Lowered first, then restored when out of range. With nothing typed, 0 becomes -1 and
        // goes back to 0, so an empty delete does nothing.
        if (inputCount < 0 || inputCount > pwdLength) {
            inputCount++;
        } else {
            int pwdCount = pwdViews.size();
            // Clears the last filled box from the end. Its tag stays, but the next append to that
            // box replaces it.
            for (int i = pwdCount - 1; i >= 0; i--) {//从后往前清除最后一个已填字符
                TextView t = pwdViews.get(i);
                if (t.getText().toString().trim().length() > 0) {
                    t.setText("");
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payInfo = (SDKPayInfo2) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payModel");
        // With no payInfo the screen ends with SDK11 and activity result 101 before any layout is
        // set.
        if (payInfo == null) {
            finishWithCode(ResultCodes.SDK11, "");
            return;
        }
        setContentView(R.layout.sdk_ui_act_password);
        int[] sizeArray = ScreenMetrics.getScreenSize(this);
        screenWidth = sizeArray[0];
        findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
        TextView rightTitleText = (TextView) findViewById(R.id.sdk_ui_title_right_tv);
        rightTitleText.setText("确认");
        rightTitleText.setVisibility(View.VISIBLE);
        rightTitleText.setOnClickListener(this);
        ((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText(R.string.sdk_ui_password_title);
        keyboardLayout = (FrameLayout) findViewById(R.id.pay_sdk_keyboard_keyboard_layout);
        pwdLayout = (LinearLayout) findViewById(R.id.pay_sdk_keyboard_pwd_layout);
        // Each box is a square of screenWidth/8; for example, 1080 px gives 135 px, leaving margin
        // around the six boxes.
        int textSize = screenWidth / (pwdLength + 2);
        for (int i = 0; i < pwdLength; i++) {
            TextView temp = new TextView(this);
            temp.setTextSize(20);
            temp.setGravity(Gravity.CENTER);
            temp.setLayoutParams(new LinearLayout.LayoutParams(textSize, textSize));
            temp.setTextColor(getResources().getColor(R.color.sdk_ui_color_text_black2));
            temp.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Dividers go between boxes, never before the first one.
            if (i > 0) {
                pwdLayout.addView(new UILineView(this).setLineWidth(1));
            }
            pwdLayout.addView(temp);
            pwdViews.add(temp);
        }
        KeyboardView kv = new KeyboardView(this, payInfo.getKeyboardKeys());
        kv.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        kv.setOnclickListener(keyListener);
        keyboardLayout.addView(kv);
        startVoice();
    }

    @Override
    public void onClick(View v) {
        int res = v.getId();
        if (res == R.id.sdk_ui_title_left_tv) {
            cancelPayment();
        } else if (res == R.id.sdk_ui_title_right_tv) {
            // Acts only when no digit has been typed. The preset resource value becomes the
            // password with flag 1, which HandSignActivity accepts without a drawn signature.
            if (inputCount == 0) {
                payInfo.setPassword(getResources().getString(R.string.sdk_ui_password));
                payInfo.setPasswordFlag("1");
                startActivity(new Intent(this, HandSignActivity.class).putExtra("com.rennemex.jfpalpay.payModel", payInfo));
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pwdViews = null;
    }
}
