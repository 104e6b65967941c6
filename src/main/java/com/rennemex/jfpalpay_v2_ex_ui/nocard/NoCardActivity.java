/*
 * Runs a QR-code payment screen for WeChat, Alipay or UnionPay codes, choosing its path in
 * onCreate from the PayInfo passed in the intent. If the auth code is longer than five characters,
 * it checks the code's biz code and calls unionQRPay, which UnionQrPayCallback answers. Otherwise,
 * for a non-empty biz code other than WK_014, it shows the layout and calls noCardPay with a
 * NoCardPayListener. Callbacks reach back through the package-visible fields payInfo, noCardInfo,
 * handler and destroyed, and hand work to the handler as numbered messages.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.util.AuthCodeParser;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

/**
 * 二维码支付，包括银联二维码、微信支付宝
 */

public class NoCardActivity extends VoiceBaseActivity implements View.OnClickListener{

    PayInfo payInfo;
    ImageView qrImageView;
    /**
     * Only results that come back with request code 99 are forwarded in onActivityResult.
     */
    private final int requestCode = 99;
    NoCardInfo noCardInfo;
    /**
     * Set in onDestroy and read by NoCardPayCallback, so an OPQ84 response stops posting delayed
     * messages once the screen is gone.
     */
    boolean destroyed = false;
    /**
     * Parallel to payTypeNames: index 0 is WeChat, 1 Alipay and 2 UnionPay, picked by the biz-code
     * switch in initViews.
     */
    private int[] iconResIds = new int[]{R.mipmap.sdk_ui_icon_wx,R.mipmap.sdk_ui_icon_zfb,R.mipmap.sdk_ui_icon_ylewm};
    private String[] payTypeNames = new String[]{"微信支付","支付宝支付","银联支付"};
    ResponseCallback responseCallback = new NoCardPayCallback(this);

    protected final void showToast(String msg){
        Toast.makeText(NoCardActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Compares the biz code parsed from the auth code with the requested one; on a mismatch it
     * finishes the activity with SDK18 and returns false. Example: requested WK_014 with parsed
     * WK_014 passes. Requested WK_002 with parsed WK_014 fails with the Alipay/WeChat hint.
     * Requested WK_002 with parsed WK_003 passes, and payInfo's biz code becomes WK_003.
     */
    private boolean verifyBizCode(){
        String orgBizCode = AuthCodeParser.parseBizCode(payInfo.getAuthCode());
        if(TextUtils.isEmpty(orgBizCode)){
            finishWithCode(ResultCodes.SDK18.setValue("解析失败"),payInfo.getPayType());
        }else{
            if(payInfo.getBizCode().equals("WK_014")){
                if(orgBizCode.equals(payInfo.getBizCode())){
                    return true;
                }else{
                    finishWithCode(ResultCodes.SDK18.setValue("请扫描银联二维码"),payInfo.getPayType());
                }
            }else if(orgBizCode.equals("WK_014")){
                finishWithCode(ResultCodes.SDK18.setValue("请扫描支付宝/微信"),payInfo.getPayType());
            }else{
                payInfo.setBizCode(orgBizCode);
                return true;
            }
        }
        return false;
    }

    private void startNoCardPay(){
        showLoading();
        RenneMexPay.getInstance().noCardPay(NoCardActivity.this, payInfo, new NoCardPayListener(this));
    }

    boolean saving = false;
    private void saveQrCode(){
        if(!saving){
            try {
                // The QR image is saved by SaveQrCodeTask on a separate thread; if that thread
                // cannot be started, message 3 with a failure text goes to the handler instead.
                new Thread(new SaveQrCodeTask(this)).start();
            }catch (Exception e){
                e.printStackTrace();
                handler.obtainMessage(3, "保存失败").sendToTarget();
            }
        }
    }

    /**
     * 初始化控件
     */
    private void initViews(){
        View backView = findViewById(R.id.pay_sdk_nocard_textimg);
        TextView tvTitle = (TextView) findViewById(R.id.sdk_ui_title_tip_tv);
        TextView tvTitleRight = (TextView) findViewById(R.id.pay_sdk_qr_send);
        tvTitleRight.setText("保存");
        tvTitleRight.setVisibility(View.VISIBLE);
        tvTitleRight.setOnClickListener(this);
        qrImageView = (ImageView) findViewById(R.id.pay_sdk_qr_show);
        findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);

        // The WK_ and WKN_ forms of a code get the same title and icon; any other code keeps the
        // layout's defaults.
        switch (payInfo.getBizCode()){
            case "WK_002":
            case "WKN_002":
                tvTitle.setText(payTypeNames[0]);
                backView.setBackgroundResource(iconResIds[0]);
                break;
            case "WK_003":
            case "WKN_003":
                tvTitle.setText(payTypeNames[1]);
                backView.setBackgroundResource(iconResIds[1]);
                break;
            case "WK_004":
            case "WKN_004":
                tvTitle.setText(payTypeNames[2]);
                backView.setBackgroundResource(iconResIds[2]);
                break;
        }

        // Only applies when the app type equals this class name plus "-ymi". Each sn-list entry is
        // split on '&' into an sn code and a system terminal code, so every entry needs a '&'.
        // With several entries, the last one's values remain.
        if(payInfo != null && payInfo.getAppType().equals(NoCardActivity.class.getName()+"-ymi")){
            if(payInfo.getSnList() != null){
                for(String snCode : payInfo.getSnList()){
                    String[] snCodeArray = snCode.split("&");
                    payInfo.setSnCode(snCodeArray[0]);
                    payInfo.setSysTerminalCode(snCodeArray[1]);
                }
            }
        }

    }

    Handler handler = new NoCardHandler(this, Looper.myLooper());

    /**
     *  银联二维码支付，根据authCode来区分微信和支付宝
     */
    private void startUnionQrPay(){
        showLoading();
        // When verifyBizCode fails it has already finished the activity, so no request is sent.
        if(verifyBizCode()){
            RenneMexPay.getInstance().unionQRPay(NoCardActivity.this,payInfo,new UnionQrPayCallback(this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == this.requestCode){
            setResult(resultCode,data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.sdk_ui_title_left_tv){
            finishWithCode(ResultCodes.SDK01,payInfo.getPayType());
        }else if(v.getId() == R.id.pay_sdk_qr_send){
            saveQrCode();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payInfo = (PayInfo) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payInfo");
        // An auth code of six or more characters takes the union QR path without setting a layout;
        // a five-character code falls through to the biz-code check.
        if(!(TextUtils.isEmpty(payInfo.getAuthCode())) && payInfo.getAuthCode().length()>5){
            startUnionQrPay();
        }else if(!(TextUtils.isEmpty(payInfo.getBizCode())) && !(payInfo.getBizCode().equals("WK_014"))){
            setContentView(R.layout.sdk_ex_ui_act_nocrad);
            initViews();
            startNoCardPay();
        }else{
            finishWithCode(ResultCodes.SDK05, payInfo.getPayType());
        }
    }

    @Override
    protected void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key down ends the payment with SDK01, like the title back button; false is returned
        // for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithCode(ResultCodes.SDK01,payInfo.getPayType());
        }
        return false;
    }
}
