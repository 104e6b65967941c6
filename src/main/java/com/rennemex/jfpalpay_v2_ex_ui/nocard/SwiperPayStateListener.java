/*
 * Relays NoCardSwiperActivity's payment events: errors finish the activity, states become handler
 * messages, and a successful reply triggers showQRcode.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;

class SwiperPayStateListener extends PayCallStateListener {
    final NoCardSwiperActivity activity;

    SwiperPayStateListener(NoCardSwiperActivity activity){
        this.activity = activity;
    }

    @Override
    public void onErrorStateCall(ResultCodes resultCode) {
        // The cancel flag decides the exit: finishOnCancel after a user cancel, finishWithCode
        // otherwise.
        if(!NoCardSwiperActivity.isUserCancelled()) {
            activity.finishWithCode(resultCode, activity.payInfo.getPayType());
        } else {
            activity.finishOnCancel(resultCode, activity.payInfo.getPayType());
        }
    }

    @Override
    public void onStateCall(String stateCode, String stateMessage) {
        activity.handler.obtainMessage(0, new String[]{stateCode, stateMessage}).sendToTarget();
    }

    @Override
    public void onSuccessCall(String msg, Object... others) {
        activity.noCardInfo = new NoCardInfo(msg);
        activity.noCardInfo.setBizCode(activity.payInfo.getBizCode());
        // The parsed reply must report success. Its biz code and code URL go to showQRcode
        // together with the activity's listener, so later events return here.
        if(activity.noCardInfo.isSuccess()){
            RenneMexPay.getInstance().showQRcode(activity.noCardInfo.getBizCode(), activity.noCardInfo.getCodeUrl(), activity.payStateListener);
        }else{
            activity.finishWithResult(RenneMexPay.RESULT_CODE_NO_CARD_PAY, msg);
        }
    }
}
