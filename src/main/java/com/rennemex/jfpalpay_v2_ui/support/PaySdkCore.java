/*
 * The SDK's core, under RenneMexPay. init points the requests at the payment server and loads the
 * plug-in package (LoadCompleteHandler then fills the reader list and the NFC task). A card payment
 * is one SDKPayInfo2 for one PayInfo: trade or orderAuth (CPK_001) fills in its order, trans number
 * and keyboard, then connect (reader) or onNewIntent (NFC) reads the card into it and hands it to
 * the PIN or signature screen. The other tasks send one request each and hand the answer to their
 * listener: the result JSON to onSuccessCall, a failure to workCall.
 */
package com.rennemex.jfpalpay_v2_ui.support;

import android.content.Context;
import android.content.Intent;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.loadrestask.ResourceLoader;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.RennemexEnvironment;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ApiConfig;
import com.rennemex.jfpalpay_v2_ui.request.BaseRequest;
import com.rennemex.jfpalpay_v2_ui.request.PayApi;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import java.util.HashMap;
import java.util.List;

public class PaySdkCore {
    /**
     * How long the reader shows a QR code, in seconds.
     */
    private static final int QR_TIMEOUT = 60;

    Context _context;
    ResourceLoader loadSDKResTask;
    List<DLBean> modeLists;
    NfcSwingCardTask nfcSwingCardTask;
    /**
     * The card payment under way.
     */
    SDKPayInfo2 info2;
    private SwiperController swiperController;
    /**
     * The NFC payment's listener (trade or orderAuth), which also hears how its card is read.
     */
    private PayCallStateListener nfcListener;

    /**
     * Hands a task's answer to its listener: the result JSON on success; a failure to workCall, or
     * as the result where the listener tells the outcome from the result (the QR orders).
     */
    private static final class TaskCallback extends ResponseCallback {
        final PayCallStateListener listener;
        final boolean failureAsResult;

        TaskCallback(PayCallStateListener listener, boolean failureAsResult) {
            this.listener = listener;
            this.failureAsResult = failureAsResult;
        }

        @Override
        protected void onSuccess(ResponseBuilder rb) {
            listener.onSuccessCall(rb.build(), (Object[]) null);
        }

        @Override
        protected void onFailure(ResponseBuilder rb) {
            if (failureAsResult) {
                onSuccess(rb);
            } else {
                listener.workCall(rb);
            }
        }
    }

    public void init(Context context, RennemexEnvironment envi) {
        _context = context.getApplicationContext();
        ApiConfig.setEnvironment(envi);
        loadSDKResTask = new ResourceLoader();
        loadSDKResTask.loadResFile(_context, new LoadCompleteHandler(this));
    }

    /**
     * The payment under way when it is for this PayInfo, else a new one.
     */
    private SDKPayInfo2 payment(PayInfo info) {
        if (info2 == null || info2.getPayInfo() != info) {
            info2 = new SDKPayInfo2(info);
        }
        return info2;
    }

    public void connect(Context context, PayInfo info, PayCallStateListener listener) {
        if (swiperController == null) {
            swiperController = new SwiperController(context, modeLists);
        }
        swiperController.connect(context, payment(info), info, listener);
    }

    public void showQRcode(String content, String title, PayCallStateListener listener) {
        if (swiperController != null && swiperController.showQRcode(content, title, QR_TIMEOUT)) {
            listener.onStateCall("0x2A3", "");
        } else {
            listener.onErrorStateCall(ResultCodes.SDK08);
        }
    }

    /**
     * Ends the payment under way; the reader stays connected for the next one.
     */
    public void destroy() {
        if (swiperController != null) {
            swiperController.stopSwipe();
            swiperController.clearSwiper();
        }
        info2 = null;
        nfcListener = null;
    }

    public void setConnectTimeout(int connectTimeout, int readTimeout, int writeTimeout) {
        BaseRequest.setConnectTimeout(connectTimeout, readTimeout, writeTimeout);
    }

    public void trade(PayInfo info, PayCallStateListener listener) {
        nfcListener = listener;
        listener.onStateCall("0x1A0", "");
        PayApi.getInstance().payByOrderId(payment(info), "trade", new OrderCallback(this, listener));
    }

    public void orderAuth(Context context, PayInfo info, PayCallStateListener listener) {
        nfcListener = listener;
        listener.onStateCall("0x1A0", "");
        PayApi.getInstance().payByOrderId(payment(info), "orderAuth", new SignCallback(this, listener));
    }

    public int openNfc(Context context) {
        return nfcSwingCardTask == null ? -1 : nfcSwingCardTask.openNFC(context);
    }

    public void disableNFC(Context context) {
        if (nfcSwingCardTask != null) {
            nfcSwingCardTask.disableNFC(context);
        }
    }

    /**
     * A card held to the phone during the NFC trade.
     *
     * @param isNoCard the payment needs no PIN
     */
    public void onNewIntent(Context context, boolean isNoCard, Intent intent) {
        if (nfcSwingCardTask == null || info2 == null) {
            return;
        }
        if (nfcListener != null) {
            nfcListener.onStateCall("0x2A1", "");
        }
        nfcSwingCardTask.nfcReadCard(intent, "", info2.getAmount(), info2.getTransNo(),
                new NfcCompletionListener(nfcSwingCardTask, info2, isNoCard, context, nfcListener));
    }

    public void qrPayResult(PayInfo info, ResponseCallback callback) {
        PayApi.getInstance().queryPayStatus(info, callback);
    }

    public void noCardPay(Context context, PayInfo info, PayCallStateListener listener) {
        PayApi.getInstance().payOrder(new SDKPayInfo2(info), "noCardPay", info.getBizCode(), new TaskCallback(listener, true));
    }

    public void unionQRPay(Context context, PayInfo info, PayCallStateListener listener) {
        PayApi.getInstance().payWithAuthCode(new SDKPayInfo2(info), "unionQRPay", new TaskCallback(listener, true));
    }

    public void queryAccountMoney(Context context, PayInfo info, PayCallStateListener listener) {
        PayApi.getInstance().queryWallet(new SDKPayInfo2(info), "wallet", new TaskCallback(listener, false));
    }

    public void queryWithdrawalsAccountTask(Context context, PayInfo info, PayCallStateListener listener) {
        PayApi.getInstance().queryWalletDetail(new SDKPayInfo2(info), "wallet", new TaskCallback(listener, false));
    }

    public void withdrawalsTask(Context context, PayInfo info, PayCallStateListener listener) {
        PayApi.getInstance().withdraw(new SDKPayInfo2(info), "withdraw", new TaskCallback(listener, false));
    }

    public void withdrawalsT1Task(Context context, PayInfo info, PayCallStateListener listener) {
        PayApi.getInstance().withdrawBatch(new SDKPayInfo2(info), "withdraw", new TaskCallback(listener, false));
    }

    public void getTransFlowString(Context context, HashMap<String, Object> info, PayCallStateListener listener) {
        PayApi.getInstance().getTransFlowList(info, "transFlow", new TaskCallback(listener, false));
    }

    public void getTransFlowDetailString(Context context, HashMap<String, Object> info, PayCallStateListener listener) {
        PayApi.getInstance().getTransFlowDetail(info, "transFlow", new TaskCallback(listener, false));
    }

    /**
     * A request of the server's public interface: the path, its parameters (with orgCode and
     * bizCode), and the public parameters of its own when it has them.
     */
    public void executeTask(Context context, String taskName, HashMap<String, Object> args, HashMap<String, Object> params, PayCallStateListener listener) {
        if (params == null) {
            PayApi.getInstance().postPublicTask(taskName, args, new TaskCallback(listener, false));
        } else {
            PayApi.getInstance().postPublicTaskWithParams(taskName, args, params, new TaskCallback(listener, false));
        }
    }
}
