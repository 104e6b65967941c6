package com.tordarel.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the readers' TLV fields out of hex strings.
 */
public class TLVUtils {

    /**
     * The Anfu field 59: BER-TLV in hex, a tag of one byte (two when its low five bits are all
     * set), a length of one byte (81 or 82 before one or two length bytes), then the value.
     */
    public static List<TLV> parseTlvList(String hex) {
        List<TLV> list = new ArrayList<>();
        int i = 0;
        while (i + 4 <= hex.length()) {
            int tagEnd = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? i + 4 : i + 2;
            String tag = hex.substring(i, tagEnd);
            int length = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16);
            int start = tagEnd + 2;
            if (length == 0x81 || length == 0x82) {
                start += (length - 0x80) * 2;
                length = Integer.parseInt(hex.substring(tagEnd + 2, start), 16);
            }
            int end = Math.min(start + length * 2, hex.length());
            list.add(new TLV(tag, length, hex.substring(start, end)));
            i = end;
        }
        return list;
    }

    /**
     * The Donglian field 59 elements, each in ASCII written as hex: a two-character tag, a
     * three-digit decimal length, then that many characters of value.
     */
    public static List<TLV> parseDonglianTlvList(String hex) {
        List<TLV> list = new ArrayList<>();
        int i = 0;
        while (i + 10 <= hex.length()) {
            String tag = convertHexToString(hex.substring(i, i + 4));
            int length = Integer.parseInt(convertHexToString(hex.substring(i + 4, i + 10)));
            int end = Math.min(i + 10 + length * 2, hex.length());
            list.add(new TLV(tag, length, hex.substring(i + 10, end)));
            i = end;
        }
        return list;
    }

    /**
     * Each two hex digits become one character.
     */
    public static String convertHexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return sb.toString();
    }
}
