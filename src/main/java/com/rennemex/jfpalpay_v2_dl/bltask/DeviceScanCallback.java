/*
 * Takes each LE scan result through the scanner's filter and posts accepted ones to the scanner's
 * handler, so the listener is called on that handler's thread.
 */
package com.rennemex.jfpalpay_v2_dl.bltask;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {

    final BluetoothScanner scanner;

    DeviceScanCallback(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String address = scanner.filter(device);
        if (scanner.listener != null && address != null && scanner.isScaning) {
            scanner.handler.postDelayed(new LeScanTask(this, address), 0);
        }
    }
}
