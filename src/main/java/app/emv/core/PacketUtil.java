/*
 * Builds outgoing device frames and their parts. encodeTlvEntry turns a numeric tag into a
 * one-char code through mapTagCode, adds flag bits for certain tags, and puts a one-char length
 * before the value. makePinBlock pads a PIN and encrypts it with triple DES under Config.pinKey.
 * buildPacket wraps a body with command bytes, a two-byte length, four header chars, an end byte
 * and an XOR check value.
 */
package app.emv.core;

import com.zaldalia.lib.util.DCCharUtils;
import com.zaldalia.lib.util.DCLogUtils;

import java.util.Arrays;

public class PacketUtil {

    /**
     * Maps each supported tag to a sequential code from 0x01 to 0x19, with 0x15 never produced.
     * Any other tag returns 0xFF00, which encodeTlvEntry treats as unsupported.
     */
    public static char mapTagCode(int tagCode) {
        switch (tagCode) {
            case 0x04:
                return 0x01;
            case 0x05:
                return 0x02;
            case 0x08:
                return 0x03;
            case 0x09:
                return 0x04;
            case 0x0A:
                return 0x05;
            case 0x0B:
                return 0x06;
            case 0x0C:
                return 0x07;
            case 0x0D:
                return 0x08;
            case 0x0E:
                return 0x09;
            case 0x0F:
                return 0x0A;
            case 0x10:
                return 0x0B;
            case 0x11:
                return 0x0C;
            case 0x13:
                return 0x0D;
            case 0x14:
                return 0x0E;
            case 0x18:
                return 0x0F;
            case 0x19:
                return 0x10;
            case 0x1A:
                return 0x11;
            case 0x1C:
                return 0x12;
            case 0x21:
                return 0x13;
            case 0x22:
                return 0x14;
            case 0x27:
                return 0x16;
            case 0xFB:
                return 0x17;
            case 0xFC:
                return 0x18;
            case 0xFF:
                return 0x19;
            default:
                return 0xFF00;
        }
    }

    /**
     * Unsupported tags give an empty string, so they drop out of a concatenated payload without
     * any error.
     */
    public static String encodeTlvEntry(int tag, String value) {
        char tagCode;
        if (mapTagCode(tag) != 0xFF00) {
            tagCode = (char) mapTagCode(tag);
        } else {
            return "";
        }
        // Flag bits are added on top of the mapped code by tag group. Tag 10 maps to 0x05 and
        // becomes 0x85, tag 5 maps to 0x02 and becomes 0xC2, and tag 17 maps to 0x0C and becomes
        // 0x4C. Tag 255, which is in no group, keeps its plain code 0x19.
        switch (tag) {
            case 4:
            case 10:
            case 19:
            case 20:
            case 24:
            case 28:
            case 39:
            case 251:
            case 252:
                tagCode = (char) (mapTagCode(tag) + 0x80);
                break;
            case 5:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 25:
            case 26:
            case 33:
            case 34:
                tagCode = (char) (mapTagCode(tag) + 0xC0);
                break;
            case 17:
                tagCode = (char) (mapTagCode(tag) + 0x40);
                break;
            default:
                break;
        }
        // The value's character count is written as a single char between the code and the value.
        // For example, a 3-char value under tag 10 gives 0x85, then 0x03, then the value.
        value = "" + tagCode + (char) (value.length()) + value;
        return value;
    }

    /**
     * The PIN is padded with F to 14 characters and given a one-byte length prefix, which makes 16
     * hex characters, one 8-byte block. For example, "1234" becomes "04" + "1234FFFFFFFFFF". A PIN
     * longer than 14 digits skips the padding, so the block is no longer a single 8-byte block.
     */
    public static String makePinBlock(String pinData) {
        int length = pinData.length();
        StringBuilder sbPinHead = new StringBuilder(pinData);
        for (int i = 0; i < 14 - length; i++) {
            sbPinHead.append("F");
        }
        pinData = sbPinHead.toString();
        // one length byte followed by the F-padded PIN digits
        byte[] pinBlockTB = DCCharUtils.hexString2ByteArray(
                DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray("" + (char) length)) + pinData);
        // Encrypts under Config.pinKey and returns the result hex-encoded.
        byte[] encTb = TripleDesCipher.desEdeEncrypt(
                DCCharUtils.StringToByteArray(Config.pinKey), pinBlockTB);
        DCLogUtils.showLogD("PinBlock_Enc::" + DCCharUtils.showResult16Str(encTb));
        return DCCharUtils.showResult16Str(encTb);
    }

    /**
     * 组包
     */
    public static byte[] buildPacket(char cmd1, char cmd2,
                                     char checkTag,
                                     char rspTag, char packetTotal,
                                     char packetSN, byte[] body,
                                     char etx) {

        // The length counts the four header chars (checkTag, rspTag, packetTotal, packetSN) plus
        // the body. A null body counts as empty.
        int bodyLength = 4;
        if (body != null) {
            bodyLength += body.length;
        }
        // The length is written as decimal digits, zero-padded to four, and then read as hex,
        // giving two BCD bytes. For example, a 20-byte body gives 24, then "0024", then bytes 0x00
        // 0x24. Only the first two decoded bytes are used.
        String tolPacketLengthRs = "" + bodyLength;
        StringBuilder st3 = new StringBuilder(tolPacketLengthRs);
        int len = st3.length();
        for (int i = len; i < 4; i++) {
            st3.insert(0, "0");
        }
        char[] tolLengtharr = DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray(st3.toString()));
        System.out.println("tol::" + Arrays.toString(tolLengtharr));
        String rs = "" + tolLengtharr[0] + tolLengtharr[1] + checkTag + rspTag + packetTotal + packetSN;
        System.out.println("rs::" + rs);
        byte[] tb1 = DCCharUtils.StringToByteArray(rs);
        System.out.println("tb1::" + Arrays.toString(tb1));
        int tl1 = tb1.length;
        if (body != null) {
            tl1 += body.length;
        }
        byte[] tbXor = new byte[tl1];
        System.out.println("tl1:" + tb1.length + ",tbxor:" + tbXor.length);
        System.arraycopy(tb1, 0, tbXor, 0, tb1.length);

        if (body != null) {
            System.arraycopy(body, 0, tbXor, tb1.length, body.length);
        }
        System.out.println("tbXor" + Arrays.toString(tbXor));
        // The check value covers the length bytes, the four header chars and the body, but not the
        // command bytes or the end byte.
        char xor = DCCharUtils.encXORInt(tbXor);

        byte[] tbStx = DCCharUtils.StringToByteArray("" + cmd1 + cmd2);

        int tbStxLen = tbStx.length;

        byte[] tbEtx = DCCharUtils.StringToByteArray("" + etx + xor);
        int tbEtxLen = tbEtx.length;

        // The final layout is cmd1, cmd2, the length bytes, the four header chars, the body, etx,
        // then the check value.
        byte[] tb = new byte[tbStxLen + tb1.length + (body == null ? 0 : body.length) + tbEtxLen];

        System.arraycopy(tbStx, 0, tb, 0, tbStxLen);
        System.arraycopy(tb1, 0, tb, tbStxLen, tb1.length);
        if (body != null) {
            System.arraycopy(body, 0, tb, (tbStxLen + tb1.length), body.length);
        }
        System.arraycopy(tbEtx, 0, tb, (tbStxLen + tb1.length + (body == null ? 0 : body.length)), tbEtxLen);
        return tb;
    }
}
