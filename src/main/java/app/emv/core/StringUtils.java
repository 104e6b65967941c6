/*
 * Two string helpers: one left-pads a string's length, written in decimal, with zeros; the other
 * tests for null or empty.
 */
package app.emv.core;

import android.annotation.SuppressLint;

@SuppressLint({"DefaultLocale", "unused"})
public class StringUtils {

    public static String padLeftWithLength(String src, int maxLength) {
        if (src == null) {
            return "";
        }
        // The length is padded, not src itself: "abc" with maxLength 3 gives "003". A length
        // already maxLength digits long is returned as is.
        StringBuilder sb = new StringBuilder(src.length() + "");
        if (maxLength > sb.length()) {
            int length = sb.length();
            for (int i = 0; i < maxLength - length; i++) {
                sb.insert(0, "0");
            }
        }
        return sb.toString();
    }

    public static boolean isNullOrEmpty(String value){
        return value== null || "".equals(value);
    }
}
