/*
 * Runnable that calls swiperTask.adapter.stopSwipe(); a null adapter is thrown into the catch and,
 * like any other exception, only printed, never passed on.
 */
package com.rennemex.jfpalpay_v2_dl.swipertask;

class StopSwipeRunnable implements Runnable {
    final SwiperTask swiperTask;

    StopSwipeRunnable(SwiperTask swiperTask) {
        this.swiperTask = swiperTask;
    }

    @Override
    public void run() {
        try {
            if (swiperTask.adapter == null) {
                throw new NullPointerException();
            }

            swiperTask.adapter.stopSwipe();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
