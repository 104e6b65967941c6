/*
 * Starts a card swipe on the loaded adapter from the background thread that SwiperTask.swipeCard
 * creates.
 */
package com.rennemex.jfpalpay_v2_dl.swipertask;

class SwipeRunnable implements Runnable {
    final SwiperTask swiperTask;
    final String input;
    final String money;
    final byte[] data;

    SwipeRunnable(SwiperTask swiperTask, String input, String money, byte[] data) {
        this.swiperTask = swiperTask;
        this.input = input;
        this.money = money;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            // With no adapter the NullPointerException is printed and swallowed, so the listener
            // gets no event for this swipe.
            if (swiperTask.adapter == null) {
                throw new NullPointerException();
            }

            swiperTask.adapter.swipeCard(input, money, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
