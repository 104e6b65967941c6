/*
 * Converts between hex text and byte arrays, and XORs values of equal length. xorHexStrings
 * decodes both strings with hexToBytes, XORs the bytes with xorBytes, and re-encodes the result in
 * uppercase with bytesToHex.
 */
package app.emv.core;

public class HexUtils {
    public HexUtils() {
    }

    /**
     * The lookup ignores case. A character outside 0-9/A-F gives -1, which hexToBytes ORs into the
     * byte as all ones, so "1G" decodes to 0xFF without an error.
     */
    public static byte hexCharToByte(char charName) {   // 把16进制字符代码(0-F)还原相应的进制
        final String BASE_CHAR_STRING = "0123456789ABCDEF";
        return (byte) BASE_CHAR_STRING.indexOf(Character.toUpperCase(charName));
    }

    public static String xorHexStrings(final String s1, final String s2) {  // 对两个16进制数求异或，并返回异或后的16进制数

        return bytesToHex(xorBytes(hexToBytes(s1), hexToBytes(s2)));
    }

    public static String bytesToHex(final byte[] bValues) { // 把字节数组转成16进制字符串

        StringBuilder stringBuilder = new StringBuilder();
        for (byte bValue : bValues) {
            // Masking with 0xff stops sign extension, so byte -1 prints as "FF" rather than
            // "FFFFFFFF". Single digits get a leading zero to keep two characters per byte.
            String string = Integer.toHexString(bValue & 0xff).toUpperCase();
            if (string.length() == 1) {
                stringBuilder.append("0");
            }
            stringBuilder.append(string);
        }
        return stringBuilder.toString();
    }

    public static byte[] hexToBytes(final String sHexStrings) {  // 把16进制字符串转成字节数组
        if (sHexStrings == null) {
            return null;
        }
        int l = sHexStrings.length() % 2;
        String hex = sHexStrings;
        // An odd-length string gets a leading zero, so "ABC" decodes as "0ABC" to {0x0A, 0xBC}.
        if (l > 0) hex = "0" + hex;
        int i = 0;
        int j = 0;
        byte bBytes[] = new byte[hex.length() / 2];
        char[] cStrings = hex.toCharArray();
        while (j < hex.length()) {
            bBytes[i] = (byte) ((hexCharToByte(cStrings[j]) << 4)
                    | (hexCharToByte(cStrings[j + 1])));
            i++;
            j += 2;
        }
        return bBytes;

    }

    public static byte[] xorBytes(final byte bBytes1[], final byte bBytes2[]) { // 对两个字节数组求异或
        // Both arrays must have the same length, so xorHexStrings needs inputs of equal byte
        // length after padding; otherwise it throws IllegalArgumentException.
        if (bBytes1.length != bBytes2.length) {
            throw new IllegalArgumentException("参数错误");
        }
        byte bAnswers[] = new byte[bBytes1.length];
        for (int i = 0; i < bBytes1.length; i++) {
            bAnswers[i] = (byte) (bBytes1[i] ^ bBytes2[i]);
        }
        return bAnswers;
    }
}
