package com.zenrebex.anf01.lib.bluetooth4;

/**
 * An Anfu reader found by a scan or connected: its name, its MAC address and the advertising
 * record it sent (none for a connected one).
 */
public class AFBleDevice {
    private String deviceName;
    private String address;
    private byte[] scanRecord;

    public AFBleDevice(String deviceName, String address, byte[] scanRecord) {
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
}
