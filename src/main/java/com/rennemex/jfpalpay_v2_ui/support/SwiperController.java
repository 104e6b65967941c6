/*
 * Owns one SwiperTask and the per-payment state that SwiperCallbackListener reads while a card is
 * being swiped. The constructor builds the task from the device model list. The swipe listener is
 * handed to the task only in connect, which first sets context, listener and payInfo and resets
 * cardSwiped and hasBizCode for the new payment. The other methods forward to the task, doing
 * nothing or returning false when it is null.
 */
package com.rennemex.jfpalpay_v2_ui.support;

import android.content.Context;
import android.text.TextUtils;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.swipertask.CSwiperListener;
import com.rennemex.jfpalpay_v2_dl.swipertask.SwiperTask;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;

import java.util.List;

public final class SwiperController {

    Context context;
    SDKPayInfo2 payInfo;

    /**
     * 支付信息中是否带有 bizCode
     */
    boolean hasBizCode = true;
    /*刷卡成功后不上报状态码，默认为false*/
    boolean cardSwiped = false;

    /**
     * 回调
     */
    PayCallStateListener listener = null;

    /**
     * 刷卡回调监听.
     */
    private CSwiperListener swiperListener = new SwiperCallbackListener(this);
    SwiperTask swiperTask;

    /**
     * 初始化刷卡任务
     */
    public SwiperController(Context context, List<DLBean> modelList) {
        if (this.swiperTask == null) {
            this.swiperTask = new SwiperTask(context, modelList);
        }
    }

    void swipeCard(String userId, String oriPayPass, byte[] md5Bin) {
        if (swiperTask != null) {
            swiperTask.swipeCard(userId, oriPayPass, md5Bin);
        }
    }

    /**
     * 清除刷卡任务.
     */
    public void clearSwiper() {
        if (this.swiperTask != null)
            this.swiperTask.clear();
    }

    public void connect(Context context, SDKPayInfo2 payInfo, PayInfo info, PayCallStateListener listener) {
        this.context = context;
        this.listener = listener;
        this.payInfo = payInfo;
        // An empty or null bizCode makes a later 0x1A6 update restart the swipe instead of being
        // reported.
        hasBizCode = !TextUtils.isEmpty(info.getBizCode());
        cardSwiped = false;

        // Index 3 of the blInfo "&" fields, when there is one, replaces the terminal code only
        // when it is longer than 7 characters.
        String[] deviceSN = info.getBlInfo().split("&");
        // With blInfo "a&b&c&SN12345678" the field at index 3 has 10 characters, so it becomes the
        // terminal code; "a&b&c&SN1" leaves the code unchanged.
        if (deviceSN.length > 3 && !TextUtils.isEmpty(deviceSN[3]) && deviceSN[3].length() > 7) {
            info.setSysTerminalCode(deviceSN[3]);
        }
        if (swiperTask != null)
            this.swiperTask.connect(context, info.getBlInfo(), this.swiperListener);
    }

    /**
     * Returns false without a task; otherwise returns the task's own result.
     */
    public boolean showQRcode(final String qrCode, String showMsg, int second) {
        if (swiperTask != null)
            return swiperTask.showQRcode(qrCode, showMsg, second);
        return false;
    }

    public boolean isHasKeyBoard() {
        if (swiperTask != null)
            return swiperTask.isHasKeyBoard();
        return false;
    }

    /**
     * 停止刷卡任务.
     */
    public void stopSwipe() {
        if (swiperTask != null)
            this.swiperTask.stopSwipe();
    }
}
