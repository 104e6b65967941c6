package app.emv.core.model;

/**
 * One entry of a BER-like TLV list: a one- or two-byte tag, the value's length in bytes and the
 * value as hex. The DC parser fills it; the DC and Anfu readers read it under their own names.
 */
public class TlvEntry {
    private int tagSize;
    private char tag;
    private char secondTag;
    private int length;
    private String value;

    public void setTagSize(int tagSize) {
        this.tagSize = tagSize;
    }

    public void setTag(char tag) {
        this.tag = tag;
    }

    public void setSecondTag(char secondTag) {
        this.secondTag = secondTag;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getTagLength() {
        return tagSize;
    }

    public char getFirstTag() {
        return tag;
    }

    public char getTag1() {
        return tag;
    }

    public char getSecondTag() {
        return secondTag;
    }

    public char getTag2() {
        return secondTag;
    }

    public int getValueLength() {
        return length;
    }

    public int getLength() {
        return length;
    }

    public String getValue() {
        return value;
    }
}
