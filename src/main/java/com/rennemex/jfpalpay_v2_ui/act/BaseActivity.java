/*
 * Shared base for the payment screens. On every resume it marks the window secure, and it fades in
 * screens started for a result. A screen can end in one of two ways: by setting an activity
 * result, or by broadcasting a pay result inside the app's own package. showLoading and
 * hideLoading post what-codes 0 and 1 to a LoadingHandler, which does the view work on the thread
 * that created the activity. A back press in any subclass that keeps onKeyDown broadcasts the
 * cancel result and finishes.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresPermission;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.util.ActivityLifecycleHelper;
import com.rennemex.jfpalpay_v2_ui.util.MessageFormatter;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.wid.loading.LoadingView;

public class BaseActivity extends Activity {

    private ActivityLifecycleHelper activityHelper = new ActivityLifecycleHelper();
    LoadingView loadingView;
    /**
     * Built with Looper.myLooper() while the activity is constructed, which is the main thread, so
     * LoadingHandler always touches views on the UI thread.
     */
    Handler loadingHandler = new LoadingHandler(this, Looper.myLooper());

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper and the overlay reference. If showLoading runs again, LoadingHandler
        // builds a fresh overlay because loadingView is null.
        activityHelper = null;
        loadingView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-added on every resume, so card and password screens are blocked from screenshots and
        // non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (activityHelper != null) {
            activityHelper.register(this);
        }
    }

    @Override
    public void startActivityForResult(@RequiresPermission Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // The fade animation applies only to launches that go through this two-argument overload.
        overridePendingTransition(R.anim.pay_sdk_alpha_fade_in, R.anim.pay_sdk_alpha_fade_out);
    }

    /**
     * 关闭activity，返回主流程结果信息
     *
     * @param respCode 结果码
     * @param message  结果消息
     */
    public void finishWithResult(int respCode, String message) {
        // The result code alone carries the status here; the message is the only extra.
        Intent intent = new Intent();
        intent.putExtra("com.rennemex.jfpalpay.msg", message);
        setResult(respCode, intent);
        finish();
    }

    /**
     * 关闭activity，返回自己的结果信息
     *
     * @param message 消息
     */
    protected void finishWithCode(ResultCodes codes, String message, int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("com.rennemex.jfpalpay.code", codes.getCode());
        // Puts the code string, plus a message built by MessageFormatter from the code and the
        // text, then sets the caller's Android result code.
        intent.putExtra("com.rennemex.jfpalpay.msg", MessageFormatter.format(codes, message).toString());
        setResult(resultCode, intent);
        finish();
    }

    protected void finishWithCode(ResultCodes codes, String message) {
        // With a message, the activity result code defaults to 101.
        finishWithCode(codes, message, RenneMexPay.RESULT_CODE_CARD_PAY);
    }

    protected void finishWithCode(ResultCodes codes) {
        // Without a message, the text is empty and the activity result code is 100.
        finishWithCode(codes, "", 100);
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showLoading() {
        // Posts what=0, which makes LoadingHandler create the overlay if needed and start it, so
        // worker threads may call this.
        loadingHandler.obtainMessage(0).sendToTarget();
    }

    public void hideLoading() {
        loadingHandler.obtainMessage(1).sendToTarget();
    }

    protected void sendPayResult(String code, String message) {
        //发送返回结果
        Intent intent = new Intent();
        intent.setAction("com.rennemex.jfpalpay.pay.result");
        // setPackage limits delivery to receivers in this app's package. The broadcast goes out
        // before finish, so a listener still gets it as the screen closes.
        intent.setPackage(getPackageName());
        intent.putExtra("com.rennemex.jfpalpay.code", code);
        // Concatenating with an empty string turns a null message into the text "null" rather than
        // a null extra.
        intent.putExtra("com.rennemex.jfpalpay.msg", "" + message);
        sendBroadcast(intent);
        finish();
    }

    protected void cancelPayment() {
        sendPayResult(ResultCodes.SDK01.getCode(), ResultCodes.SDK01.getValue());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //不接受键盘事件，返回键按下时取消支付
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // super.onKeyDown is never called. cancelPayment broadcasts SDK01 and finishes on its
            // own.
            cancelPayment();
        }
        return false;
    }
}
