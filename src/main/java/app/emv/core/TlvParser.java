/*
 * Turns a list of parsed TLV entries into a map from hex tag name to value, decoding each hex
 * value according to charsetType. The key is the tag's one or two chars rendered as hex. Entries
 * with any other tag length are skipped, and a later entry with the same tag replaces an earlier
 * one. A null list gives null rather than an empty map.
 */
package app.emv.core;

import com.zaldalia.lib.util.DCCharUtils;
import com.zaldalia.lib.util.DCLogUtils;

import app.emv.core.model.TlvEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TlvParser {

    public static Map<String, String> parseTlvList(ArrayList<TlvEntry> entries,
                                                   int charsetType) {

        Map<String, String> values = null;
        if (entries != null) {
            values = new HashMap<String, String>();
            String value = null;
            int length = entries.size();
            TlvEntry entry;
            int tLen, vLen;
            char t1, t2;
            for (int i = 0; i < length; i++) {
                entry = entries.get(i);
                tLen = entry.getTagLength();
                t1 = entry.getFirstTag();
                t2 = entry.getSecondTag();
                vLen = entry.getValueLength();
                // Type 0 decodes the bytes with the platform default charset. Type 1 converts them
                // through ByteToCharArray. Any other type keeps the raw hex text.
                if (charsetType == 0) {
                    value = new String(DCCharUtils.hexString2ByteArray(entry.getValue()));
                } else if (charsetType == 1) {
                    value = new String(DCCharUtils.ByteToCharArray(DCCharUtils
                            .hexString2ByteArray(entry.getValue())));
                } else {
                    value = entry.getValue();
                }

                DCLogUtils.showLogD("tLen::" + tLen + ">>>T::" + Integer.toHexString(t1) + ">>>T2::"
                        + Integer.toHexString(t2) + ">>>L::" + vLen + ">>>V::" + value);
                if (tLen == 1) {
                    values.put(DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + t1)), value);
                } else if (tLen == 2) {
                    values.put(DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + t1 + t2)), value);
                }
            }
        }
        return values;
    }

}
