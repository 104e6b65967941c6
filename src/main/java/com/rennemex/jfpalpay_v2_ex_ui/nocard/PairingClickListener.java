/*
 * The pairing tip on NoCardSwiperActivity: opens the system Bluetooth settings, where a reader
 * connected for the first time is paired.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class PairingClickListener implements View.OnClickListener {
    final SwipeAnimationListener outer;

    PairingClickListener(SwipeAnimationListener outer){
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        outer.activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }
}
