/*
 * Handles server responses for NoCardActivity, deciding whether to wait and try again or to
 * finish.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.request.parser.SlipInfoBuilder;
import com.rennemex.jfpalpay_v2_ui.util.MessageFormatter;

class NoCardPayCallback extends ResponseCallback {
    final NoCardActivity activity;

    NoCardPayCallback(NoCardActivity activity){
        this.activity = activity;
    }

    @Override
    protected void onSuccess(ResponseBuilder responseBuilder) {
        NoCardInfo noCardInfo = new NoCardInfo(responseBuilder);
        // Code OPQ84 on a live activity reposts message 2 after 4000 ms instead of finishing; once
        // the activity is destroyed, OPQ84 falls through and finishes like any other code.
        if(noCardInfo.getCode().equals("OPQ84") && !activity.destroyed){
            activity.handler.sendEmptyMessageDelayed(2,4000);
        }else{
            if(noCardInfo.getCode().equals("0000")) {
                activity.hideLoading();
                SDKPayInfo2 payInfo2 = new SDKPayInfo2();
                payInfo2.setSalesSlipInfo(new SlipInfoBuilder().parseSuccess(responseBuilder.getData()));
            }else{
                activity.hideLoading();
            }
            // Every other code, success or not, ends with result 102 and the formatted response;
            // for 0000 a slip is parsed first.
            activity.finishWithResult(RenneMexPay.RESULT_CODE_NO_CARD_PAY, MessageFormatter.format(responseBuilder).toString());
        }
    }

    @Override
    protected void onFailure(ResponseBuilder responseBuilder) {
        activity.hideLoading();
        // Loading is always hidden, but the activity only finishes when isSuccess is true;
        // otherwise it stays open.
        if(responseBuilder.isSuccess()){
            SDKPayInfo2 payInfo2 = new SDKPayInfo2();
            payInfo2.setSalesSlipInfo(new SlipInfoBuilder().parseError(responseBuilder.getData()));
            activity.finishWithResult(RenneMexPay.RESULT_CODE_NO_CARD_PAY, MessageFormatter.format(responseBuilder).toString());
        }
    }
}
