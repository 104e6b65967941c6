package com.rennemex.jfpalpay_v2_ui.act;

import com.rennemex.jfpalpay_v2_ui.R;

/**
 * Shows the success icon at the top of the slip.
 */
class SuccessIconTask implements Runnable {
    final SuccessActivity activity;

    SuccessIconTask(SuccessActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.leftImage.setImageResource(R.drawable.sdk_ui_icon_success);
    }
}
