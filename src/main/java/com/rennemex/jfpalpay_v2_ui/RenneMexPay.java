/*
 * Exposes the payment SDK's public entry point as a lazily created singleton, plus the result
 * codes and intent extra keys that callers use to read payment outcomes. Each overridden operation
 * only calls the PaySdkCore method of the same name with the same arguments, so behaviour,
 * threading and error reporting all come from the superclass. A static flag, set by getInstance
 * just before construction and reset by the constructor, separates the normal creation path from
 * other calls to the constructor.
 */
package com.rennemex.jfpalpay_v2_ui;

import android.content.Context;
import android.content.Intent;

import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.support.PaySdkCore;

import java.util.HashMap;

@SuppressWarnings({"NullArgumentToVariableArgMethod", "unused"})
public class RenneMexPay extends PaySdkCore {
    // Version string of this SDK, public so host apps can read or log it.
    public final static String SDK_VERSION = "1.2.6";
    /**
     * 刷卡回调
     */
    public final static int RESULT_CODE_CARD_PAY = 0x65;
    /**
     * 无卡回调
     */
    public final static int RESULT_CODE_NO_CARD_PAY = 0x66;
    /**
     * 银联二维码回调
     */
    public final static int RESULT_CODE_UNION_PAY = 0x67;

    // Each of the three values below joins a fully qualified activity class name and a suffix with
    // a hyphen; the suffix is not part of the class name, so anything that loads the class must
    // strip it first.
    public final static String GENERALDUTY_SDK = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity-dst";
    public final static String KDB_SDK = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardSwiperActivity-kdb";
    public final static String YMI_SDK = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity-ymi";

    /**
     * 无卡支付回调中封装的实体对象
     */
    public final static String PAY_PAY_INFO = "com.rennemex.jfpalpay.payInfo";

    /**
     * 无卡支付回调响应码
     */
    public final static String PAY_CODE = "com.rennemex.jfpalpay.code";
    /**
     * 无卡支付回调消息
     */
    public final static String PAY_MSG = "com.rennemex.jfpalpay.msg";

    // Single shared instance, created on the first getInstance call and never cleared by this
    // class.
    private static RenneMexPay _instance;
    // Set to true by getInstance right before the constructor runs and flipped back to false
    // inside it, so it is true only during that one construction.
    private static boolean refDL = false;

    // When the flag is false, meaning the constructor was reached without going through
    // getInstance, the IllegalAccessException is thrown and caught right here, printing its stack
    // trace.
    private RenneMexPay() {
        try {
            if (!refDL) {
                throw new IllegalAccessException("不允许通过反射方式创建.");
            } else {
                refDL = !refDL;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // The flag is flipped only on the call that creates the instance; later calls just return the
    // cached object and leave the flag false.
    public static RenneMexPay getInstance() {
        if (_instance == null) {
            refDL = !refDL;
            _instance = new RenneMexPay();
        }
        return _instance;
    }

    // This and each override below pass their arguments unchanged to the PaySdkCore method of the
    // same name, and return its result where there is one.
    @Override
    public void init(Context context, RennemexEnvironment envi) {
        super.init(context, envi);
    }


    @Override
    public void connect(Context context, PayInfo info, PayCallStateListener listener) {
        super.connect(context, info, listener);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void setConnectTimeout(int connectTimeout, int readTimeout, int writeTimeout) {
        super.setConnectTimeout(connectTimeout, readTimeout, writeTimeout);
    }

    @Override
    public void withdrawalsTask(Context context, PayInfo info, PayCallStateListener listener) {
        super.withdrawalsTask(context, info, listener);
    }

    @Override
    public void noCardPay(Context context, PayInfo info, PayCallStateListener listener) {
        super.noCardPay(context, info, listener);
    }

    @Override
    public void queryAccountMoney(Context context, PayInfo info, PayCallStateListener listener) {
        super.queryAccountMoney(context, info, listener);
    }

    @Override
    public void unionQRPay(Context context, PayInfo info, PayCallStateListener listener) {
        super.unionQRPay(context, info, listener);
    }

    @Override
    public void qrPayResult(PayInfo info, ResponseCallback callback) {
        super.qrPayResult(info, callback);
    }

    @Override
    public void getTransFlowString(Context context, HashMap<String, Object> info, PayCallStateListener listener) {
        super.getTransFlowString(context, info, listener);
    }

    @Override
    public void getTransFlowDetailString(Context context, HashMap<String, Object> info, PayCallStateListener listener) {
        super.getTransFlowDetailString(context, info, listener);
    }

    @Override
    public void queryWithdrawalsAccountTask(Context context, PayInfo info, PayCallStateListener listener) {
        super.queryWithdrawalsAccountTask(context, info, listener);
    }

    @Override
    public void orderAuth(Context context, PayInfo info, PayCallStateListener listener) {
        super.orderAuth(context, info, listener);
    }

    @Override
    public void trade(PayInfo info, PayCallStateListener listener) {
        super.trade(info, listener);
    }

    @Override
    public void executeTask(Context context, String taskName, HashMap<String, Object> args, HashMap<String, Object> params, PayCallStateListener listener) {
        super.executeTask(context, taskName, args, params, listener);
    }

    @Override
    public void showQRcode(String content, String title, PayCallStateListener listener) {
        super.showQRcode(content, title, listener);
    }

    @Override
    public int openNfc(Context context) {
        return super.openNfc(context);
    }

    @Override
    public void disableNFC(Context context) {
        super.disableNFC(context);
    }

    @Override
    public void withdrawalsT1Task(Context context, PayInfo info, PayCallStateListener listener) {
        super.withdrawalsT1Task(context, info, listener);
    }

    @Override
    public void onNewIntent(Context context, boolean isNoCard, Intent intent) {
        super.onNewIntent(context, isNoCard, intent);
    }


}
