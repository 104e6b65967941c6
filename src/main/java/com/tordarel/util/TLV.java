package com.tordarel.util;

/**
 * One tag-length-value element of a field, its value kept as hex.
 */
public class TLV {
    private String tag;
    private int length;
    private String value;

    public TLV(String tag, int length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public String getValue() {
        return value;
    }
}
