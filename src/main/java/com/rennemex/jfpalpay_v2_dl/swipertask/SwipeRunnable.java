package com.rennemex.jfpalpay_v2_dl.swipertask;

class SwipeRunnable implements Runnable {
    final SwiperTask swiperTask;
    final String first;
    final String second;
    final byte[] data;

    SwipeRunnable(SwiperTask swiperTask, String first, String second, byte[] data) {
        this.swiperTask = swiperTask;
        this.first = first;
        this.second = second;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            // A missing adapter is only printed, so the caller gets no error event.
            if (swiperTask.adapter == null) {
                throw new NullPointerException();
            }

            swiperTask.adapter.swipeCard(first, second, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
