/*
 * When Config.decryptEnabled is set, decrypts a reply with triple DES under Config.decryptKey and
 * strips its length header; otherwise it returns the packet unchanged. A failed decryption, or a
 * stated length larger than the decrypted data, returns null.
 */
package app.emv.core;

import com.zaldalia.lib.util.DCCharUtils;
import com.zaldalia.lib.util.DCLogUtils;

public class ResponseDecryptor {
    public static byte[] decryptResponse(byte[] packet) {
        if (Config.decryptEnabled) {
            DCLogUtils.showLogD("待解密数据:" + DCCharUtils.showResult16Str(packet));
            byte[] outBuf = TripleDesCipher.desEdeDecrypt(
                    DCCharUtils.StringToByteArray(Config.decryptKey), packet);
            if (outBuf == null) {
                return null;
            }
            DCLogUtils.showLogD("解密后数据：" + DCCharUtils.showResult16Str(outBuf));
            // first two bytes hold the big-endian payload length
            byte btl = outBuf[0];
            byte btl2 = outBuf[1];
            // For example, bytes 0x00 0x10 give 16, so the 16 bytes after the header are returned
            // and any trailing block bytes are dropped.
            int tl = (DCCharUtils.byte2char(btl) << 8) + DCCharUtils.byte2char(btl2);
            DCLogUtils.showLogD(" dataLen::" + tl);
            if (tl > outBuf.length - 2) {
                return null;
            }
            byte[] revBtTl = new byte[tl];
            System.arraycopy(outBuf, 2, revBtTl, 0, revBtTl.length);
            DCLogUtils.showLogD(DCCharUtils.showResult16Str(revBtTl));
            return revBtTl;
        }
        return packet;
    }
}
