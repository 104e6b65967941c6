/*
 * NoCardSwiperActivity's handler. Message 0 carries a state pair {code, message}: 0x1A5 (the screen
 * is up) starts the reader scan and its spinning icon, 0x1A6 (the reader is connected) places the QR
 * order whose code the reader will show, 0x2A3 (the code is shown, or the order is not paid yet)
 * asks the server again after 4000 ms (message 1) unless the screen is gone; any other state shows
 * its message in the tip.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.rennemex.jfpalpay_v2_ex_ui.swipe.SwipeAnimator;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;

class SwiperHandler extends Handler {
    final NoCardSwiperActivity activity;

    SwiperHandler(NoCardSwiperActivity activity, Looper looper){
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if(msg.what == 1){
            if(!activity.destroyed){
                RenneMexPay.getInstance().qrPayResult(activity.payInfo, activity.responseCallback);
            }
            return;
        }
        String[] state = (String[]) msg.obj;
        switch (state[0]){
            case "0x1A5":
                if(!activity.swipeStarted){
                    activity.scanController.startScan();
                    SwipeAnimator.getInstance().spin(activity.scanImageView);
                }
                break;
            case "0x1A6":
                RenneMexPay.getInstance().noCardPay(activity, activity.payInfo, activity.payStateListener);
                break;
            case "0x2A3":
                sendEmptyMessageDelayed(1, 4000);
                break;
            default:
                if(!TextUtils.isEmpty(state[1])){
                    activity.tipTextView.setText(state[1]);
                }
        }
    }
}
