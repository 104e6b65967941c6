package com.rennemex.jfpalpay_v2_dl.bean;

/**
 * A plug-in named in the config: the device type it serves (a prefix of the reader's Bluetooth
 * name), its file in the package, its class, and its type ("swipe" or "nfc").
 */
public class DLBean {
    private final String deviceTypeName;
    private final String fileName;
    private final String className;
    private final String type;
    private String[] description;

    public DLBean(String deviceTypeName, String fileName, String className, String type) {
        this.deviceTypeName = deviceTypeName;
        this.fileName = fileName;
        this.className = className;
        this.type = type;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getClassName() {
        return className;
    }

    /** The reader picked for this type: its name and its MAC. */
    public void setDescription(String name, String mac) {
        this.description = new String[]{name, mac};
    }

    public String[] getDescription() {
        return description;
    }
}
