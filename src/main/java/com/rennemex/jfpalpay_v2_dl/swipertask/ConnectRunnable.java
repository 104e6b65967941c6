/*
 * Connects the loaded swipe-card adapter to a device on a background thread started by
 * SwiperTask.connect. It uses the second description field that getDLModel stored on the bean, and
 * reports failure through the listener only when no adapter exists.
 */
package com.rennemex.jfpalpay_v2_dl.swipertask;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.util.LogUtils;

class ConnectRunnable implements Runnable {
    final SwiperTask swiperTask;
    final DLBean bean;
    final CSwiperListener listener;

    ConnectRunnable(SwiperTask swiperTask, DLBean bean, CSwiperListener listener) {
        this.swiperTask = swiperTask;
        this.bean = bean;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            if (swiperTask.adapter != null) {
                LogUtils.debug("连接蓝牙地址:%s", bean.getDescription()[1] + "");
                // The bean's description was set from the second "&"-separated field of the
                // connect string. Results come back through the adapter's callbacks rather than
                // from this call.
                swiperTask.adapter.connect(bean.getDescription()[1]);
                return;
            }

            LogUtils.debug("构造刷卡器对象失败");
            // onError posts the event to the main thread, so calling it from this worker thread is
            // allowed.
            listener.onError(-1, "连接失败");
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
}
