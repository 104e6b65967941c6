/*
 * Turns payment responses for NoCardSwiperActivity into either another state message or the
 * success page.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.request.parser.SlipInfoBuilder;

class SwiperPayCallback extends ResponseCallback {
    final NoCardSwiperActivity activity;

    SwiperPayCallback(NoCardSwiperActivity activity){
        this.activity = activity;
    }

    @Override
    protected void onSuccess(ResponseBuilder responseBuilder) {
        NoCardInfo noCardInfo = new NoCardInfo(responseBuilder);
        // On OPQ84 while the activity is alive, the state pair {"0x2A3", ""} goes to the handler
        // as message 0. On 0000 the slip is parsed and SuccessActivity opened; any other code does
        // nothing here.
        if(noCardInfo.getCode().equals("OPQ84") && !activity.destroyed){
            activity.handler.obtainMessage(0,new String[]{"0x2A3",""}).sendToTarget();
        }else{
            if(noCardInfo.getCode().equals("0000")) {
                SDKPayInfo2 payInfo2 = new SDKPayInfo2();
                payInfo2.setSalesSlipInfo(new SlipInfoBuilder().parseSuccess(responseBuilder.getData()));
                activity.openSuccessPage(payInfo2, responseBuilder);
            }
        }
    }

    @Override
    protected void onFailure(ResponseBuilder responseBuilder) {
        // An error response still opens the success page when isSuccess is true, and its data is
        // parsed as a success slip.
        if(responseBuilder.isSuccess()){
            SDKPayInfo2 payInfo2 = new SDKPayInfo2();
            payInfo2.setSalesSlipInfo(new SlipInfoBuilder().parseSuccess(responseBuilder.getData()));
            activity.openSuccessPage(payInfo2, responseBuilder);
        }
    }
}
