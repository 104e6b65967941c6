package com.tordarel.mofang;

/**
 * A MoreFun reader found by discovery, as JavaScript gets it in the device list: its name and its
 * MAC address.
 */
public class DeviceEntity {
    private String name;
    private String address;

    public DeviceEntity(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
