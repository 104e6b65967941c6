/*
 * Shows a loading overlay, and its start and stop only pass through to the ProgressView it holds.
 */
package com.rennemex.jfpalpay_v2_ui.wid.loading;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 加载遮罩：铺满窗口、拦下点击的半透明层，中间为转动的 {@link ProgressView}。
 */
public class LoadingView extends FrameLayout {
    private final ProgressView progressView;

    public LoadingView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // An alpha of 0x66 is 102 out of 255, so the layer is about 40% black.
        setBackgroundColor(0x66000000);
        // Because the layer is clickable, it takes all touches and the views beneath it get none.
        setClickable(true);
        progressView = new ProgressView(context);
        addView(progressView);
    }

    public void start() {
        progressView.start2();
    }

    public void stop() {
        progressView.stop();
    }
}
