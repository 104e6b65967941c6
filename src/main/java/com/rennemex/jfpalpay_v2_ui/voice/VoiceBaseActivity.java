/*
 * Base of the screens that take part in a payment. While open, a screen hears the pay result that
 * the PIN, signature and slip screens broadcast, and ends with it, so the result reaches the screen
 * that started them and, through it, the caller. It also plays the prompt tone and carries the
 * static cancel flag the reader screens share.
 */
package com.rennemex.jfpalpay_v2_ui.voice;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.rennemex.jfpalpay_v2_ui.act.BaseActivity;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;

public class VoiceBaseActivity extends BaseActivity {
    /**
     * 用户已取消支付（刷卡器界面）。
     */
    public static boolean userCancelled = false;
    private final PayResultReceiver payResultReceiver = new PayResultReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("com.rennemex.jfpalpay.pay.result");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(payResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(payResultReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(payResultReceiver);
        stopVoice();
        super.onDestroy();
    }

    public void startVoice() {
        VoiceMedia.start();
    }

    public void stopVoice() {
        VoiceMedia.stop();
    }

    @Override
    public void finishWithCode(ResultCodes codes, String message) {
        super.finishWithCode(codes, message);
    }

    /**
     * 用户取消后到来的结果：以取消（100）结束界面。
     */
    public void finishOnCancel(ResultCodes codes, String message) {
        finishWithCode(codes, message, 100);
    }
}
