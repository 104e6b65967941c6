/*
 * Bridges KeyboardView presses to PasswordActivity. When the sixth digit lands, it raises
 * inputCount to 7 to block further input and joins the six box tags with "&", for example
 * "12&5&9&0&3&7". It then sets flag 1 and opens HandSignActivity.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.content.Intent;
import android.view.View;

import com.rennemex.jfpalpay_v2_ui.wid.KeyboardView;

class PasswordKeyListener implements KeyboardView.KeyboardListener {

    final PasswordActivity activity;

    PasswordKeyListener(PasswordActivity pa) {
        activity = pa;
    }

    @Override
    public void onKeyClick(View v, String text, int alpha) {
        // The view id becomes the shown text and the view tag the key value to be offset.
        activity.appendDigit("" + v.getId(), "" + v.getTag());
        if (activity.inputCount == 6) {
            activity.inputCount++;
            String batchStr = "";
            for (int i = 0; i < 6; i++) {
                batchStr += activity.pwdViews.get(i).getTag() + ((5 == i) ? "" : "&");
            }
            activity.payInfo.setPassword(batchStr);
            activity.payInfo.setPasswordFlag("1");

            activity.startActivity(new Intent(activity, HandSignActivity.class).putExtra("com.rennemex.jfpalpay.payModel", activity.payInfo));
            activity.finish();
        }
    }

    @Override
    public void onDelete() {
        activity.deleteDigit();
    }
}
