/*
 * Found devices pass through scanner.filter; only non-null results reach scanner.listener, and a
 * finished discovery clears the scan flag through setScan(false).
 */
package com.rennemex.jfpalpay_v2_dl.bltask;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Classic discovery (before SDK 18): hands each matching device found to the listener, and stops
 * the scan when discovery ends.
 */
class DeviceFoundReceiver extends BroadcastReceiver {
    final BluetoothScanner scanner;

    DeviceFoundReceiver(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A null from filter means the device is dropped without reaching the listener.
            String address = scanner.filter(device);
            if (scanner.listener != null && address != null) {
                // scanEnded is the inverse of isScaning, so a result that arrives after the flag
                // dropped is reported as ending the scan.
                scanner.listener.leScan(address, !scanner.isScaning);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            scanner.setScan(false);
        }
    }
}
