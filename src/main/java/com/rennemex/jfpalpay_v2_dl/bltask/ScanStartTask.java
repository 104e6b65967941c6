/*
 * Runnable whose only work is scanner.setScan(true), so a scan can be started by posting it.
 */
package com.rennemex.jfpalpay_v2_dl.bltask;

class ScanStartTask implements Runnable {
    final BluetoothScanner scanner;

    ScanStartTask(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        scanner.setScan(true);
    }
}
