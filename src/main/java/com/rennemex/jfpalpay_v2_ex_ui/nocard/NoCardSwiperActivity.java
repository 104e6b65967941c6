/*
 * Drives a QR payment made through a card reader. It lists Bluetooth devices reported by
 * BluetoothScanner and animates once a device is picked, either by a tap or automatically
 * when the device remembered under "deviceStr" is reported again. When the animation ends,
 * SwipeAnimationListener calls connect. SwiperPayStateListener then turns the reply into
 * showQRcode and forwards state pairs to the handler as message 0, and SwiperPayCallback opens
 * SuccessActivity on code 0000. The listeners share state through package-visible fields and the
 * inherited static userCancelled flag.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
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
import com.rennemex.jfpalpay_v2_ex_ui.swipe.SwipeAnimator;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.SwipeDeviceAdapter;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.SwipeHintAnimator;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.act.SuccessActivity;
import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.util.PrefsUtil;
import com.rennemex.jfpalpay_v2_ui.util.ScreenMetrics;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class NoCardSwiperActivity extends VoiceBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    String selectedDevice = null;
    /**
     * Static, so it is shared by every instance and by NoCardScanListener; onDestroy clears it so
     * the next screen starts with an empty list.
     */
    static final List<String> scannedDevices = new ArrayList<>();
    private ListView deviceListView;
    SwipeDeviceAdapter deviceAdapter;
    BluetoothScanner scanController;
    FrameLayout swipeContainer;
    ImageView scanImageView;
    private View swipeLine;
    TextView tipTextView;
    SwipeHintAnimator swipeAnimator;
    private FrameLayout swipeViewGroup;
    private float screenHeight = 0;
    /**
     * Set in startSwipeAnimation and read by SwipeAnimationListener on every progress step.
     */
    float swipeDistance = 0;
    float lineTranslation = 0;
    NoCardInfo noCardInfo;
    private String[] detectedAnimNames = new String[]{"sdk_ex_ui_detected_anim_1","sdk_ex_ui_detected_anim_7"};
    PayInfo payInfo;
    boolean destroyed = false;
    LinearLayout swiperShowContainer;

    Handler handler = new SwiperHandler(this, Looper.myLooper());

    void startSwipeAnimation(View clickItemView, int position){
        // Runs once per screen: swipeStarted also stops NoCardScanListener from adding devices and
        // blocks further list taps.
        if(!swipeStarted){
            swipeStarted = true;
            scanImageView.clearAnimation();
            scanController.stopScan();
            tipTextView.setAlpha(0);
            // A fresh item view for the chosen position is pinned to the bottom of swipeViewGroup
            // while the list is hidden, so the chosen device stays visible during the animation.
            View moveView = deviceAdapter.getView(position,null,null);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            moveView.setLayoutParams(layoutParams);
            swipeViewGroup.addView(moveView);
            deviceListView.setVisibility(View.INVISIBLE);
            addSwipeView(swipeAnimator.createHintView(NoCardSwiperActivity.this,detectedAnimNames,false));
            float swipeLineHeight = ScreenMetrics.getViewY(swipeLine);
            //计算刷头的移动距离
            swipeDistance = (screenHeight/2 - swipeContainer.getHeight()) - ScreenMetrics.getViewY(swipeContainer);
            // Example: with screen height 1920 and a container 200 high at y 300, swipeDistance is
            // (960 - 200) - 300 = 460, and lineTranslation is 2 * 460 - 200 = 720.
            lineTranslation = 2 * swipeDistance - swipeContainer.getHeight();
            // Over 1000 ms the swipe line moves until its top is one dp above the pinned view's
            // height measured from the screen bottom.
            float translationY = screenHeight - swipeLineHeight - moveView.getHeight() - ScreenMetrics.dpToPx(NoCardSwiperActivity.this,1);
            SwipeAnimator.getInstance().animateTranslation(swipeLine,0,translationY,1000,swipeAnimListener);
        }
    }

    SwipeAnimator.ProgressCallback swipeAnimListener = new SwipeAnimationListener(this);

    private void addSwipeView(View view){
        // Ignores a null view and a finishing activity; otherwise it replaces the container's
        // children so only one hint view is shown.
        if(view != null && !NoCardSwiperActivity.this.isFinishing()){
            if(swipeContainer.getChildCount() > 0){
                swipeContainer.removeAllViews();
            }
            swipeContainer.addView(view);
        }
    }

    PayCallStateListener payStateListener = new SwiperPayStateListener(this);

    ResponseCallback responseCallback = new SwiperPayCallback(this);

    boolean swipeStarted;

    /**
     * Finishes after starting SuccessActivity so that back does not return to the reader screen.
     */
    void openSuccessPage(SDKPayInfo2 payInfo2, ResponseBuilder responseBuilder){
        Intent intent = new Intent(NoCardSwiperActivity.this, SuccessActivity.class);
        intent.putExtra("com.rennemex.jfpalpay.payModel",payInfo2);
        intent.putExtra("com.rennemex.jfpalpay.response",responseBuilder.build());
        startActivity(intent);
        finishWithResult(RenneMexPay.RESULT_CODE_NO_CARD_PAY, responseBuilder.build());
    }

    // lets the listener classes of this package read the inherited cancel flag
    static boolean isUserCancelled(){
        return VoiceBaseActivity.userCancelled;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.sdk_ui_title_left_tv){
            // The flag is set before finishing so that a later SDK error goes through
            // finishOnCancel.
            VoiceBaseActivity.userCancelled = true;
            finishWithCode(ResultCodes.SDK01,payInfo.getPayType());
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ex_ui_act_swipe_card);
        // Reset on each start because the flag is static and would otherwise carry a cancel over
        // from an earlier screen.
        VoiceBaseActivity.userCancelled = false;
        noCardInfo = (NoCardInfo) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payModel_nocard");
        payInfo = (PayInfo) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payInfo");
        screenHeight = ScreenMetrics.getScreenSize(this)[1];
        findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
        ((TextView)findViewById(R.id.sdk_ui_title_tip_tv)).setText("二维码支付");
        //找到动画布局的根布局
        swipeViewGroup = (FrameLayout) findViewById(R.id.pay_sdk_swipe_viewGroup);
        swipeContainer = (FrameLayout) findViewById(R.id.pay_sdk_swipe_container);
        swiperShowContainer = (LinearLayout) findViewById(R.id.pay_sdk_swiper_show_container);
        scanImageView = (ImageView) findViewById(R.id.pay_sdk_swiper_scan);
        swipeLine = findViewById(R.id.pay_sdk_swiper_line);
        tipTextView = (TextView) findViewById(R.id.pay_sdk_swipe_tv_des);
        deviceListView = (ListView) findViewById(R.id.pay_sdk_swipe_listView);
        deviceAdapter = new SwipeDeviceAdapter(this,scannedDevices);
        deviceListView.setOnItemClickListener(this);
        swipeAnimator = new SwipeHintAnimator();
        // The device chosen last time; when the scan reports it again, the swipe starts without a
        // tap.
        selectedDevice = (String) PrefsUtil.get(this,"deviceStr","");
        scanController = new BluetoothScanner(this, payInfo.getSwiperList(), payInfo.getSnList(), new NoCardScanListener(this));

        // Posts the first state pair as message 0, the same route that
        // SwiperPayStateListener.onStateCall uses.
        handler.obtainMessage(0, new String[]{"0x1A5", ""}).sendToTarget();
    }

    @Override
    protected void onDestroy() {
        // Marking the activity destroyed stops SwiperPayCallback from posting on OPQ84; the static
        // device list is also cleared and the SDK instance released.
        super.onDestroy();
        if(scanController != null) {
            scanController.stopScan();
        }
        this.destroyed = true;
        swipeAnimator.stop();
        scannedDevices.clear();
        payStateListener = null;
        RenneMexPay.getInstance().destroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if(!swipeStarted){
            // Saved under deviceStr so the next scan can select this device automatically.
            selectedDevice = deviceAdapter.getItem(position);
            PrefsUtil.put(this,"deviceStr", selectedDevice);
            startSwipeAnimation(view,position);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            VoiceBaseActivity.userCancelled = true;
            finishWithCode(ResultCodes.SDK01,payInfo.getPayType());
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is attached and refreshed on every resume, so devices added while paused
        // appear.
        deviceListView.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();
    }
}
