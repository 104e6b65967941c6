/*
 * Answers NoCardActivity's unionQRPay request. The reply string becomes the activity's NoCardInfo
 * with the requested biz code; on success message 2 goes to the handler, otherwise loading is
 * hidden and the activity finishes with 102 and the raw reply.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;

class UnionQrPayCallback extends PayCallStateListener {
    final NoCardActivity activity;

    UnionQrPayCallback(NoCardActivity activity){
        this.activity = activity;
    }

    @Override
    public void onSuccessCall(String msg, Object... others) {
        activity.noCardInfo = new NoCardInfo(msg);
        activity.noCardInfo.setBizCode(activity.payInfo.getBizCode());
        if(activity.noCardInfo.isSuccess()){
            activity.handler.sendEmptyMessage(2);
        }else{
            activity.hideLoading();
            activity.finishWithResult(RenneMexPay.RESULT_CODE_NO_CARD_PAY, msg);
        }
    }
}
