/*
 * Drives a card payment on a Bluetooth reader, built like NoCardSwiperActivity without its QR code
 * and polling. onCreate opens the order (trade); once it is open (0x1A5) the readers are scanned and
 * listed. A tap, or the reader remembered under "deviceStr" turning up again, picks one: the swipe
 * animation runs and at its end the reader is connected. The SDK then asks for the card ("请刷卡。"),
 * reads it and opens the PIN or signature screen, whose pay result ends this screen
 * (VoiceBaseActivity). Reader errors end it with their code, or as cancelled after a back press.
 */
package com.rennemex.jfpalpay_v2_ex_ui.swipe;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_dl.bltask.BluetoothScanner;
import com.rennemex.jfpalpay_v2_dl.bltask.ScanListener;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.util.PrefsUtil;
import com.rennemex.jfpalpay_v2_ui.util.ScreenMetrics;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SwipeCardActivity extends VoiceBaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, Handler.Callback, ScanListener, SwipeAnimator.ProgressCallback {

    /**
     * Rows of the device list, one per leScan call with a non-null device; repeats are appended
     * again.
     */
    private final List<String> scannedDevices = new ArrayList<>();
    /**
     * Starts as the reader stored under "deviceStr" and is replaced by a tap; onFinished hands it
     * to payInfo before connecting.
     */
    private String selectedDevice;
    private PayInfo payInfo;
    private BluetoothScanner scanController;
    private SwipeDeviceAdapter deviceAdapter;
    private final SwipeHintAnimator swipeAnimator = new SwipeHintAnimator();
    private ListView deviceListView;
    private FrameLayout swipeViewGroup;
    private FrameLayout swipeContainer;
    private LinearLayout swiperShowContainer;
    private ImageView scanImageView;
    private View swipeLine;
    private TextView tipTextView;
    /**
     * Second element of getScreenSize, used as the screen height for the swipe offsets.
     */
    private float screenHeight;
    /**
     * Both are set in startSwipeAnimation and scaled by progress in setProgress.
     */
    private float swipeDistance;
    private float lineTranslation;
    private boolean swipeStarted;
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so
     * handleMessage can touch views.
     */
    private final Handler handler = new Handler(Looper.myLooper(), this);

    /**
     * The SDK's states come on its threads and go to the handler as message 0; its errors end the
     * screen.
     */
    private final PayCallStateListener stateListener = new PayCallStateListener() {
        @Override
        public void onStateCall(String stateCode, String stateMessage) {
            // Every state goes to the handler as what 0 with a {code, message} array, which
            // handleMessage reads from obj.
            handler.obtainMessage(0, new String[]{stateCode, stateMessage}).sendToTarget();
        }

        @Override
        public void onErrorStateCall(ResultCodes code) {
            // userCancelled is static on VoiceBaseActivity and set by the back key or title
            // button, so an error after a cancel ends the screen through finishOnCancel.
            if (!VoiceBaseActivity.userCancelled) {
                finishWithCode(code, payInfo.getPayType());
            } else {
                finishOnCancel(code, payInfo.getPayType());
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ex_ui_act_swipe_card);
        // Reset because the flag is static: a cancel on an earlier screen would otherwise turn
        // this screen's errors into cancellations.
        VoiceBaseActivity.userCancelled = false;
        payInfo = (PayInfo) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payInfo");
        screenHeight = ScreenMetrics.getScreenSize(this)[1];
        findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
        ((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText("刷卡支付");
        swipeViewGroup = (FrameLayout) findViewById(R.id.pay_sdk_swipe_viewGroup);
        swipeContainer = (FrameLayout) findViewById(R.id.pay_sdk_swipe_container);
        swiperShowContainer = (LinearLayout) findViewById(R.id.pay_sdk_swiper_show_container);
        scanImageView = (ImageView) findViewById(R.id.pay_sdk_swiper_scan);
        swipeLine = findViewById(R.id.pay_sdk_swiper_line);
        tipTextView = (TextView) findViewById(R.id.pay_sdk_swipe_tv_des);
        deviceListView = (ListView) findViewById(R.id.pay_sdk_swipe_listView);
        deviceAdapter = new SwipeDeviceAdapter(this, scannedDevices);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(this);
        selectedDevice = (String) PrefsUtil.get(this, "deviceStr", "");
        // Reports matching readers from payInfo's swiper and SN lists to leScan; payInfo must be
        // present, as it is dereferenced here.
        scanController = new BluetoothScanner(this, payInfo.getSwiperList(), payInfo.getSnList(), this);
        showLoading();
        // Loading stays up until the order's 0x1A5 state arrives in handleMessage.
        RenneMexPay.getInstance().trade(payInfo, stateListener);
    }

    @Override
    public boolean handleMessage(Message msg) {
        String[] state = (String[]) msg.obj;
        if ("0x1A5".equals(state[0])) {
            // the order is open: look for the readers
            hideLoading();
            // Only a 0x1A5 that comes before a pick starts the scan and the spinning icon.
            if (!swipeStarted) {
                scanController.startScan();
                SwipeAnimator.getInstance().spin(scanImageView);
            }
        } else if ("0x1A4".equals(state[0]) || "0x1A1".equals(state[0])) {
            tipTextView.setText(state[1]);
        }
        return true;
    }

    @Override
    public void leScan(String device, boolean scanEnded) {
        // A null device (scan ended) or any device after a pick is ignored.
        if (device != null && !swipeStarted) {
            scannedDevices.add(device);
            deviceAdapter.notifyDataSetChanged();
            // The whole device string must equal the stored one to auto-pick; size() - 1 is the
            // row just added.
            if (device.equals(selectedDevice)) {
                startSwipeAnimation(scannedDevices.size() - 1);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (!swipeStarted) {
            selectedDevice = deviceAdapter.getItem(position);
            // Stored so the next visit picks this reader automatically when leScan reports it
            // again.
            PrefsUtil.put(this, "deviceStr", selectedDevice);
            startSwipeAnimation(position);
        }
    }

    private void startSwipeAnimation(int position) {
        if (!swipeStarted) {
            // Set before anything else so a tap and an auto-pick arriving one after the other
            // start only one animation.
            swipeStarted = true;
            scanImageView.clearAnimation();
            scanController.stopScan();
            tipTextView.setAlpha(0);
            // A fresh row view for the picked reader, pinned to the bottom of swipeViewGroup while
            // the list itself is hidden.
            View moveView = deviceAdapter.getView(position, null, null);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            moveView.setLayoutParams(layoutParams);
            swipeViewGroup.addView(moveView);
            deviceListView.setVisibility(View.INVISIBLE);
            View hint = swipeAnimator.createHintView(this, new String[]{"sdk_ex_ui_detected_anim_1", "sdk_ex_ui_detected_anim_7"}, false);
            if (hint != null) {
                swipeContainer.removeAllViews();
                swipeContainer.addView(hint);
            }
            // Example: screenHeight 1920, container height 200 and y 300 give swipeDistance 960 −
            // 200 − 300 = 460 and lineTranslation 2 × 460 − 200 = 720.
            swipeDistance = (screenHeight / 2 - swipeContainer.getHeight()) - ScreenMetrics.getViewY(swipeContainer);
            lineTranslation = 2 * swipeDistance - swipeContainer.getHeight();
            float translationY = screenHeight - ScreenMetrics.getViewY(swipeLine) - moveView.getHeight()
                    - ScreenMetrics.dpToPx(this, 1);
            // Runs 1000 ms with this as callback: progress goes 0 to 1 because isReversed is
            // false, setProgress runs each frame and onFinished at the end.
            SwipeAnimator.getInstance().animateTranslation(swipeLine, 0, translationY, 1000, this);
        }
    }

    @Override
    public void setProgress(float progress) {
        // At progress 1 the container is twice its size and moved down by swipeDistance;
        // swiperShowContainer moves lineTranslation.
        swipeContainer.setScaleX(1.0f + progress);
        swipeContainer.setScaleY(1.0f + progress);
        swipeContainer.setTranslationY(swipeDistance * progress);
        swiperShowContainer.setTranslationY(lineTranslation * progress);
    }

    @Override
    public void onFinished(boolean isFinish) {
        tipTextView.setAlpha(1);
        // The tip becomes the pairing link; its click listener is this, and onClick opens the
        // Bluetooth settings for it.
        tipTextView.setText(Html.fromHtml("首次连接请<font color=\"red\"><u>下拉通知栏或点击此处</u></font>进行蓝牙配对"));
        tipTextView.setOnClickListener(this);
        // The picked reader must be in payInfo before connect, which reports its states through
        // stateListener like trade.
        payInfo.setBlInfo(selectedDevice);
        RenneMexPay.getInstance().connect(this, payInfo, stateListener);
    }

    @Override
    public boolean isReversed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sdk_ui_title_left_tv) {
            // Marks the cancel before finishing so SDK errors that still arrive go through
            // finishOnCancel.
            VoiceBaseActivity.userCancelled = true;
            finishWithCode(ResultCodes.SDK01, payInfo.getPayType());
        } else if (v == tipTextView) {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            VoiceBaseActivity.userCancelled = true;
            finishWithCode(ResultCodes.SDK01, payInfo.getPayType());
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan, the hint animation and the SDK session, whichever phase the screen ended
        // in.
        scanController.stopScan();
        swipeAnimator.stop();
        RenneMexPay.getInstance().destroy();
    }
}
