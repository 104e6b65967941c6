/*
 * Shows and hides the shared loading overlay of a BaseActivity. What 0 lazily adds a LoadingView
 * over the window's decor view, makes it visible and starts it. What 1 stops and hides it but
 * keeps it attached for reuse; any other code is ignored.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.rennemex.jfpalpay_v2_ui.wid.loading.LoadingView;

class LoadingHandler extends Handler {

    final BaseActivity activity;

    LoadingHandler(BaseActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                if (activity.loadingView == null) {
                    activity.loadingView = new LoadingView(activity);
                    // The decor view is cast to FrameLayout so the overlay is stacked above all
                    // content.
                    FrameLayout decorView = (FrameLayout) activity
                            .getWindow().getDecorView();
                    decorView.addView(activity.loadingView);
                }
                activity.loadingView.setVisibility(View.VISIBLE);
                activity.loadingView.start();
                break;
            case 1:
                if (activity.loadingView != null) {
                    activity.loadingView.stop();
                    activity.loadingView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }
}
