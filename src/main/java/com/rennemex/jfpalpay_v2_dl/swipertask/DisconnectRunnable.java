/*
 * Runnable that calls swiperTask.adapter.disconnectSwipe(); a null adapter or any thrown exception
 * is only printed, so the caller hears nothing of a failure.
 */
package com.rennemex.jfpalpay_v2_dl.swipertask;

class DisconnectRunnable implements Runnable {
    final SwiperTask swiperTask;

    DisconnectRunnable(SwiperTask swiperTask) {
        this.swiperTask = swiperTask;
    }

    @Override
    public void run() {
        try {
            if (swiperTask.adapter == null) {
                throw new NullPointerException();
            }

            swiperTask.adapter.disconnectSwipe();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
