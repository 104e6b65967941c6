/*
 * Success screen shown after payment. It fills a sales slip from payInfo's SalesSlipInfo, hiding
 * each row whose value is empty, and posts tasks that load the success icon and the signature
 * image. The left title button broadcasts SDK00 with the server message passed in the intent, then
 * closes. The right button captures the scrolling slip as a bitmap and saves it on a worker
 * thread, asking for storage permission first on Android M and later. The saving flag allows a
 * single save; later taps only show saveMessage once it is non-empty.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.util.BitmapCapture;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.bean.SalesSlipInfo;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;

/**
 * 交易成功页面
 */
public final class SuccessActivity extends BaseActivity implements View.OnClickListener {
    private TextView leftTitleText, rightTitleText;
    ImageView leftImage, signatureImage;
    /**
     * Shown when capturing the slip throws.
     */
    private String saveErrorText = "签购单保存失败!";
    String viewSlipText = "查看签购单!";
    /**
     * Becomes true at the first save attempt and is never reset here, so the screen saves at most
     * once.
     */
    private boolean saving = false;
    /**
     * Shown on later save taps, but only when non-empty.
     */
    String saveMessage = "";
    LinearLayout contentLayout;
    SDKPayInfo2 payInfo = null;
    private ScrollView scrollLayout;
    /**
     * Bound to the looper of the thread that constructs the activity, the UI thread.
     */
    Handler handler = new SuccessHandler(this, Looper.myLooper());

    private void fillSlipInfo(SalesSlipInfo salesSlipInfo) {
        if (salesSlipInfo != null) {
            setTextOrHide(R.id.sdk_ui_success_tv_terminal_id, salesSlipInfo.getTerminalId());
            setTextOrHide(R.id.sdk_ui_success_tv_merchant_no, salesSlipInfo.getMerchantNo());
            setTextOrHide(R.id.sdk_ui_success_tv_merchant_name, salesSlipInfo.getMerchantName());
            setTextOrHide(R.id.sdk_ui_success_tv_order_id, salesSlipInfo.getOrderId());
            setTextOrHide(R.id.sdk_ui_success_tv_issuing_bank, salesSlipInfo.getIssuingBank());
            setTextOrHide(R.id.sdk_ui_success_tv_acquiring_bank, salesSlipInfo.getAcquiringBank());
            setTextOrHide(R.id.sdk_ui_success_tv_card_no, salesSlipInfo.getCardNo());
            setTextOrHide(R.id.sdk_ui_success_tv_transaction_type, salesSlipInfo.getTransactionType());
            setTextOrHide(R.id.sdk_ui_success_tv_expiry, salesSlipInfo.getExpiry());
            setTextOrHide(R.id.sdk_ui_success_tv_bank_card_association, salesSlipInfo.getCardAssociation());
            setTextOrHide(R.id.sdk_ui_success_tv_select_id, salesSlipInfo.getSelectId());
            setTextOrHide(R.id.sdk_ui_success_tv_date_time, salesSlipInfo.getDateTime());
            // The currency prefix keeps this text non-empty, so the amount row is never hidden; a
            // null amount would show as "null" after the prefix.
            setTextOrHide(R.id.sdk_ui_success_tv_amount, "￥ " + salesSlipInfo.getAmount());
            // Checks payInfo rather than the slip. A sign image is drawn by a task queued with
            // post, which runs after onCreate returns; otherwise the signature label is hidden.
            if (payInfo.getSignImage() != null) {
                signatureImage.setScaleType(ImageView.ScaleType.FIT_XY);
                signatureImage.post(new SignatureImageTask(this));
            } else {
                findViewById(R.id.sdk_ui_success_text_signature).setVisibility(View.GONE);
            }
        }
    }

    private void setTextOrHide(int res, String text) {
        try {
            TextView textView = (TextView) findViewById(res);
            // Empty or null text hides the row's parent, which must be a FrameLayout. A missing
            // view or another parent type throws and is only logged.
            if (TextUtils.isEmpty(text)) {
                ((FrameLayout) textView.getParent()).setVisibility(View.GONE);
            } else {
                textView.setText(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_act_success);
        payInfo = (SDKPayInfo2) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payModel");
        leftTitleText = (TextView) findViewById(R.id.sdk_ui_title_left_tv);
        ((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText(R.string.sdk_ui_success_title);
        rightTitleText = (TextView) findViewById(R.id.sdk_ui_title_right_tv);
        leftImage = (ImageView) findViewById(R.id.sdk_ui_success_left_img);
        contentLayout = (LinearLayout) findViewById(R.id.sdk_ui_success_content);
        signatureImage = (ImageView) findViewById(R.id.sdk_ui_success_img_signature);
        scrollLayout = (ScrollView) findViewById(R.id.sdk_ui_success_layout);
        // Without payInfo, the title buttons get no listeners and no slip is filled.
        if (payInfo != null) {
            SalesSlipInfo salesSlipInfo = payInfo.getSalesSlipInfo();
            leftImage.post(new SuccessIconTask(this));
            leftTitleText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            leftTitleText.setText(R.string.sdk_ui_success_complete);
            leftTitleText.setOnClickListener(this);
            rightTitleText.setVisibility(View.VISIBLE);
            rightTitleText.setText(R.string.sdk_ui_success_save);
            rightTitleText.setOnClickListener(this);
            fillSlipInfo(salesSlipInfo);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling super, which drops BaseActivity's back-press
        // cancel; only the left title button ends this screen.
        return false;
    }

    @Override
    public void onClick(View v) {
        int res = v.getId();
        if (res == R.id.sdk_ui_title_left_tv) {
            // Success code SDK00 plus the response message from SignResponseCallback, then
            // sendPayResult finishes.
            sendPayResult(ResultCodes.SDK00.getCode(), getIntent().getStringExtra("com.rennemex.jfpalpay.response"));
        } else if (res == R.id.sdk_ui_title_right_tv) {
            if (!saving) {
                // On M and later without storage permission, asks with request code 1; the save
                // resumes in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(SuccessActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(SuccessActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return;
                }
                saveSlipImage();
            } else {
                if (saveMessage.length() > 0) {
                    showToast(saveMessage);
                }
            }
        }
    }

    private void saveSlipImage() {
        if (!saving) {
            // Set before capture, so a capture failure still blocks any later retry.
            saving = !saving;
            try {
                // Captures the scroll view down to the content layout's measured height. The
                // bitmap goes to SlipImageSaveTask on a new thread, keeping the save work off the
                // UI thread.
                Bitmap bitmap = BitmapCapture.captureScroll(scrollLayout, null, -1, contentLayout.getMeasuredHeight());
                new Thread(new SlipImageSaveTask(this, bitmap)).start();
            } catch (Exception e) {
                e.printStackTrace();
                showToast(saveErrorText);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Only request 1 is handled. A denial leaves saving false, so tapping save asks
                // again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveSlipImage();
                }
        }
    }
}
