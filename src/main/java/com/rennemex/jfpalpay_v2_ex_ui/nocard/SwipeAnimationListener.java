/*
 * Applies the swipe animation's progress to NoCardSwiperActivity's views and starts the device
 * connection when the animation finishes.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import android.text.Html;

import com.rennemex.jfpalpay_v2_ex_ui.swipe.SwipeAnimator;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;

class SwipeAnimationListener implements SwipeAnimator.ProgressCallback {
    final NoCardSwiperActivity activity;

    SwipeAnimationListener(NoCardSwiperActivity activity){
        this.activity = activity;
    }

    @Override
    public void setProgress(float progress) {
        // At progress p the container scales to 1 + p and moves by swipeDistance * p; with
        // swipeDistance 460, p = 0.5 gives scale 1.5 and a 230 px shift.
        activity.swipeContainer.setScaleX(1.0f + progress);
        activity.swipeContainer.setScaleY(1.0f + progress);
        activity.swipeContainer.setTranslationY(activity.swipeDistance * progress);
        activity.swiperShowContainer.setTranslationY(activity.lineTranslation * progress);
    }

    @Override
    public void onFinished(boolean isFinish) {
        activity.tipTextView.setAlpha(1);
        activity.tipTextView.setText(Html.fromHtml("</font>首次连接请<<font color=\"red\"><u>下拉通知栏或点击此处</u></font>进行蓝牙配对"));
        activity.tipTextView.setOnClickListener(new PairingClickListener(this));
        activity.tipTextView.setClickable(true);
        // The chosen device is stored in payInfo before calling connect, which receives payInfo.
        activity.payInfo.setBlInfo(activity.selectedDevice);
        RenneMexPay.getInstance().connect(activity,activity.payInfo,activity.payStateListener);
    }

    @Override
    public boolean isReversed() {
        return false;
    }
}
