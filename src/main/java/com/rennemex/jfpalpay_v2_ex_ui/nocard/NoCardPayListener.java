/*
 * Answers NoCardActivity's QR order (noCardPay). The reply becomes the activity's NoCardInfo with
 * the requested biz code; on success the handler draws its QR code (message 1) and polling starts
 * (message 2 after 4000 ms), otherwise loading is hidden and the activity finishes with 102 and the
 * reply.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;

class NoCardPayListener extends PayCallStateListener {
    final NoCardActivity activity;

    NoCardPayListener(NoCardActivity activity){
        this.activity = activity;
    }

    @Override
    public void onSuccessCall(String msg, Object... others) {
        activity.noCardInfo = new NoCardInfo(msg);
        activity.noCardInfo.setBizCode(activity.payInfo.getBizCode());
        if(activity.noCardInfo.isSuccess()){
            activity.handler.sendEmptyMessage(1);
            activity.handler.sendEmptyMessageDelayed(2,4000);
        }else{
            activity.hideLoading();
            activity.finishWithResult(RenneMexPay.RESULT_CODE_NO_CARD_PAY, msg);
        }
    }
}
