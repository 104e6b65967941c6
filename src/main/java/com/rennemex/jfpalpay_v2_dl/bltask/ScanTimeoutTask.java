package com.rennemex.jfpalpay_v2_dl.bltask;

/**
 * Posted when a scan begins; when the scan time is up it stops the scan.
 */
class ScanTimeoutTask implements Runnable {
    final BluetoothScanner scanner;
    final boolean enable;

    ScanTimeoutTask(BluetoothScanner scanner, boolean enable) {
        this.scanner = scanner;
        this.enable = enable;
    }

    @Override
    public void run() {
        scanner.setScan(!enable);
    }
}
