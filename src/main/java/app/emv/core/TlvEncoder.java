/*
 * Builds one BER-style TLV hex string from a hex tag and an even-length hex value. It picks a
 * one-, two- or three-byte length field according to size. An odd value length is logged and
 * returns null.
 */
package app.emv.core;

import com.zaldalia.lib.util.DCCharUtils;
import com.zaldalia.lib.util.DCLogUtils;

public class TlvEncoder {
    public static String encodeTlv(String tag, String value) {
        int length = value.length();
        if (length % 2 != 0) {
            DCLogUtils.showLogE("TLV value length need to be even.");
            return null;
        }
        String result;
        // Values up to 127 bytes use one length byte, so 12 characters give 06. Values of 128 to
        // 255 bytes add 81, so 256 characters give 8180. Larger values use 82 and two bytes, so
        // 1024 characters give 820200.
        if (length <= 254) {
            char contentLen = (char) (length / 2);
            result = tag +
                    DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray(contentLen + "")) +
                    value;
        } else if (256 <= length && length <= 510) {
            char contentLen = (char) (length / 2);
            result = tag + "81" +
                    DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray(contentLen + ""))
                    + value;
        } else {
            // two-byte length: high byte, then low byte
            int contentLen = length / 2;
            int l1 = contentLen >> 8;
            char l2 = (char) (contentLen - (l1 << 8));
            result = tag + "82" + DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray((char) l1 + "")) +
                    DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray(l2 + ""))
                    + value;
        }
        return result;
    }
}
