package com.rennemex.jfpalpay_v2_dl.bltask;

public interface ScanListener {
    /** device is "name&mac&prefix&extra", or null with scanEnded true when the scan stops. */
    void leScan(String device, boolean scanEnded);
}
