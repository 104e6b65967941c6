/*
 * Feeds Bluetooth scan results into NoCardSwiperActivity's shared device list until a swipe
 * starts.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import android.text.TextUtils;

import com.rennemex.jfpalpay_v2_dl.bltask.ScanListener;

class NoCardScanListener implements ScanListener {
    final NoCardSwiperActivity activity;

    NoCardScanListener(NoCardSwiperActivity activity){
        this.activity = activity;
    }

    @Override
    public void leScan(String device, boolean isDeviceFound) {
        if(device != null && !activity.swipeStarted){
            NoCardSwiperActivity.scannedDevices.add(device);
            activity.deviceAdapter.notifyDataSetChanged();
            // When the remembered device matches, the swipe starts using the index just appended,
            // size - 1.
            if(!TextUtils.isEmpty(activity.selectedDevice) && activity.selectedDevice.equals(device)){
                activity.startSwipeAnimation(null,NoCardSwiperActivity.scannedDevices.size()-1);
            }
        }
    }
}
