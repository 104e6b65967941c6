package com.zaldalia.lib.model;

/**
 * A DC reader found by a scan: its name, its MAC address and the advertising record it sent.
 */
public class DcBlueDevice {
    private String deviceName;
    private String address;
    private byte[] scanRecord;

    public DcBlueDevice(String deviceName, String address, byte[] scanRecord) {
        this.deviceName = deviceName;
        this.address = address;
        this.scanRecord = scanRecord;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAddress() {
        return address;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
