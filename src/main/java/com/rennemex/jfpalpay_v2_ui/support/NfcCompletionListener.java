/*
 * Receives the result of an NFC card read, stores the card data on the pending payment, then
 * either submits it at once or opens the password screen. With autoConfirm set, all-F PIN block
 * and key values are filled in and PayApi sends the payment with a ConfirmResponseCallback;
 * otherwise PasswordActivity gets the payment object as an extra. Exceptions are caught and
 * reported as SDK14 when a listener exists.
 */
package com.rennemex.jfpalpay_v2_ui.support;

import android.content.Context;
import android.content.Intent;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.act.PasswordActivity;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.PayApi;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.jfpaldl.contract.DLContract;

class NfcCompletionListener implements DLContract.NFCTaskImpl.NfcListener {

    final NfcSwingCardTask outer;
    final SDKPayInfo2 payInfo;
    final boolean autoConfirm;
    final Context context;
    final PayCallStateListener listener;

    NfcCompletionListener(NfcSwingCardTask outer, SDKPayInfo2 payInfo, boolean autoConfirm, Context context, PayCallStateListener listener) {
        this.outer = outer;
        this.payInfo = payInfo;
        this.autoConfirm = autoConfirm;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Progress text from the NFC task is ignored.
     */
    @Override
    public void UI(String content) {

    }

    @Override
    public void completed(Object... encryStr) {
        try {
            // Expects the first argument to be a String of '&'-separated fields; field index 1
            // becomes the swiper info, so "x&y&z" stores "y". A missing argument, a non-String or
            // fewer than two fields throws and lands in the catch below.
            String trackStr = (String) encryStr[0];
            String[] withCard = trackStr.split("&");

            payInfo.setSwiperInfo(withCard[1]);
            if (autoConfirm) {
                payInfo.setPinBlock("FFFFFFFFFFFFFFFF");
                payInfo.setPinKey("FFFFFFFFFFFFFFFF");
                listener.onStateCall("0x2A4", "");
                // 直接发起支付请求
                PayApi.getInstance().payWithCard(payInfo, new ConfirmResponseCallback(this));
                return;
            }

            // 启动 密码键盘界面
            Intent intent = new Intent(context, PasswordActivity.class); // 密码输入
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.rennemex.jfpalpay.payModel", payInfo); // 这里把封装的对象传到SDK_UI中
            context.startActivity(intent);
            if (listener != null) {
                listener.onStateCall("0x2A2", "");
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onErrorStateCall(ResultCodes.SDK14);
            }
        }
    }
}
