/*
 * Hands one accepted result to the listener; the second argument turns true once isScaning is
 * false.
 */
package com.rennemex.jfpalpay_v2_dl.bltask;

class LeScanTask implements Runnable {

    final DeviceScanCallback outer;
    final String address;

    LeScanTask(DeviceScanCallback outer, String address) {
        this.outer = outer;
        this.address = address;
    }

    @Override
    public void run() {
        outer.scanner.listener.leScan(address, !outer.scanner.isScaning);
    }
}
