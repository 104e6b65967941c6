package app.emv.sdk.model;

/**
 * One entry of an LTV list (a length byte, a type byte, then the value as hex), as found in a
 * reader's BLE advertisement; the type is read back as the entry's tag.
 */
public class LtvEntry {
    private String type;
    private int length;
    private String value;

    public void setType(String type) {
        this.type = type;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTag() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
