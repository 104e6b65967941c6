/*
 * Signature screen. The cardholder draws on a GestureOverlayView that keeps several strokes as one
 * gesture. On confirm, a long enough drawing is encoded on a new thread and then uploaded. Without
 * one, a password equal to the preset resource value is copied into the sign data and the payment
 * is sent directly. Upload replies go to SignatureUploadCallback and payment replies to
 * SignResponseCallback; both reach back through the package-visible fields payInfo, handler and
 * gestureView. A title button flips the signature panel between two layouts by rotating its
 * container, using screen sizes read once in onCreate.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.util.ScreenMetrics;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.PayApi;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

/**
 * 手签
 */
public final class HandSignActivity extends VoiceBaseActivity
        implements GestureOverlayView.OnGesturingListener, View.OnClickListener {

    GestureOverlayView gestureView;

    /**
     * Set when a stroke ends and reset by clearGesture or by a submit. Confirm needs this flag and
     * also a stroke length above 400.
     */
    private boolean gestureDrawn = false;
    /**
     * Filled from indexes 0, 1 and 2 of ScreenMetrics.getScreenSize and used by both panel
     * layouts.
     */
    private int screenWidth = 0, screenHeight = 0, statusBarHeight = 0;

    private FrameLayout signContainer;//签名面板容器
    private TextView rightTitleText;
    SDKPayInfo2 payInfo;
    /**
     * Bound to the UI looper; SignResponseCallback posts what=11 here for one kind of failure.
     */
    Handler handler = new HandSignHandler(this, Looper.myLooper());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_act_hand_sign);
        int[] sizeArray = ScreenMetrics.getScreenSize(this);
        screenWidth = sizeArray[0];
        screenHeight = sizeArray[1];
        statusBarHeight = sizeArray[2];

        findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
        rightTitleText = (TextView) findViewById(R.id.sdk_ui_title_right_tv);
        rightTitleText.setText(R.string.sdk_ui_hand_sign_hor_screen);
        rightTitleText.setVisibility(View.VISIBLE);
        rightTitleText.setOnClickListener(this);
        ((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText(R.string.sdk_ui_hand_sign_title);

        signContainer = (FrameLayout) findViewById(R.id.sdk_ui_hand_sign_container);

        gestureView = (GestureOverlayView) findViewById(R.id.sdk_ui_hand_sign_gesture);
        // Height is two thirds of the screen width plus 20 dp converted to pixels. For example, a
        // width of 1080 px gives 720 px plus that amount.
        gestureView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (screenWidth / 3) * 2 + ScreenMetrics.dpToPx(this, 20.0F)));
        // A very long fade offset keeps finished strokes on screen; clearGesture lowers it only
        // for the moment of clearing.
        gestureView.setFadeOffset(3600000);
        gestureView.setGestureStrokeWidth(4);
        gestureView.setGestureColor(Color.BLACK);
        gestureView.setGesture(new Gesture());
        // Multiple-stroke mode keeps a signature with several pen lifts as one gesture.
        gestureView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        gestureView.addOnGesturingListener(this);
        findViewById(R.id.sdk_ui_hand_sign_sure).setOnClickListener(this);
        findViewById(R.id.sdk_ui_hand_sign_overwrite).setOnClickListener(this);
        payInfo = (SDKPayInfo2) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payModel");
    }

    @Override
    public void onGesturingEnded(GestureOverlayView overlay) {
        // Only records that something was drawn; the length check happens at confirm time.
        gestureDrawn = true;
    }

    @Override
    public void onGesturingStarted(GestureOverlayView overlay) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches and wipes the view before dropping it. clearGesture uses gestureView without a
        // null check, so it is only valid before this runs.
        if (gestureView != null) {
            gestureView.removeOnGesturingListener(this);
            gestureView.clear(true);
            gestureView = null;
        }
    }

    final void submitSignature(String imgBase64) {
        // Shows the overlay before the upload; SignatureUploadCallback gets the reply.
        showLoading();
        PayApi.getInstance().uploadSignature(payInfo, imgBase64, new SignatureUploadCallback(this));
    }

    public void submitPayment() {
        // Sends payInfo as filled so far. SignResponseCallback hides loading, then either opens
        // SuccessActivity or broadcasts the failure.
        PayApi.getInstance().payWithCard(payInfo, new SignResponseCallback(this));
    }

    @Override
    public void onClick(View v) {
        int res = v.getId();
        if (res == R.id.sdk_ui_hand_sign_overwrite) {
            clearGesture();
        } else if (res == R.id.sdk_ui_hand_sign_sure) {
            //是否在签名模式
            if (gestureView != null && gestureDrawn && gestureView.getGesture().getLength() > 400) {
                // Reset before the encode thread starts, so another tap does nothing new until a
                // fresh stroke is drawn.
                gestureDrawn = false;
                new Thread(new SignatureEncodeTask(this)).start();
            } else {
                // Without a valid drawing, only the preset password value lets payment go ahead,
                // and that value also becomes the sign data; otherwise the user is asked to sign
                // again.
                if (getResources().getString(R.string.sdk_ui_password).equals(payInfo.getPassword())) {
                    showLoading();
                    payInfo.setSignData(getResources().getString(R.string.sdk_ui_password));
                    submitPayment();
                } else {
                    Toast.makeText(this, getString(R.string.sdk_ui_hand_sign_toast_re_sign), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (res == R.id.sdk_ui_title_left_tv) {
            cancelPayment();
        } else if (res == R.id.sdk_ui_title_right_tv) {
            clearGesture();
            // The button text records the current layout. The vertical label means layoutPortrait
            // ran last, so this goes to layoutLandscape, and the other way round. The drawing is
            // cleared first because the panel geometry changes.
            if (rightTitleText.getText().equals(getString(R.string.sdk_ui_hand_sign_ver_screen))) { //改成了竖屏，准备改横屏
                layoutLandscape();
            } else {
                layoutPortrait();
            }
        }
    }

    /**
     * 清除签名
     */
    final void clearGesture() {
        // Dropping the fade offset to 10 makes clear(true) fade quickly. The long offset is then
        // restored so later strokes stay on screen.
        gestureView.setFadeOffset(10);
        gestureView.clear(true);
        gestureView.setFadeOffset(3600000);
        gestureDrawn = false;
    }

    /**
     * 切换为竖屏，在父容器FrameLayout 内
     */
    private void layoutPortrait() {
        rightTitleText.setText(R.string.sdk_ui_hand_sign_ver_screen);
        // A -90 degree turn swaps visual width and height, so the box is sized to the swapped
        // dimensions and shifted by margins. Example: width 1080, height 1920 and status bar 60
        // give width 1860, height 1080, leftMargin -420+30=-390 and bottomMargin 420-30=390.
        signContainer.setRotation(-90f);
        int halfStatusBar = statusBarHeight / 2;
        FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams) signContainer.getLayoutParams();
        contentLayoutParams.width = screenHeight - statusBarHeight;
        contentLayoutParams.height = screenWidth;
        contentLayoutParams.leftMargin = (screenWidth - screenHeight) / 2 + halfStatusBar;
        contentLayoutParams.bottomMargin = (screenHeight - screenWidth) / 2 - halfStatusBar;
        signContainer.setLayoutParams(contentLayoutParams);
    }

    /**
     * 切换横屏
     */
    private void layoutLandscape() {
        rightTitleText.setText(R.string.sdk_ui_hand_sign_hor_screen);
        // A full 360 degree turn shows the container unrotated. Size returns to the full screen
        // and bottomMargin is screenWidth - screenHeight, for example 1080 - 1920 = -840.
        signContainer.setRotation(360f);
        FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams) signContainer.getLayoutParams();
        contentLayoutParams.gravity = Gravity.BOTTOM;
        contentLayoutParams.width = screenWidth;
        contentLayoutParams.height = screenHeight;
        contentLayoutParams.leftMargin = 0;
        contentLayoutParams.bottomMargin = screenWidth - screenHeight;
        signContainer.setLayoutParams(contentLayoutParams);
    }
}
