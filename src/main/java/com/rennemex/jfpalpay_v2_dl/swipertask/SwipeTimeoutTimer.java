package com.rennemex.jfpalpay_v2_dl.swipertask;

import android.os.CountDownTimer;

/**
 * Started with each swipe; when it runs out before clear() cancels it, the swipe has timed out.
 */
class SwipeTimeoutTimer extends CountDownTimer {
    final SwiperTask swiperTask;

    SwipeTimeoutTimer(SwiperTask swiperTask, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.swiperTask = swiperTask;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (swiperTask.listener != null) {
            swiperTask.listener.onSwipeCardTimeout();
        }
    }
}
