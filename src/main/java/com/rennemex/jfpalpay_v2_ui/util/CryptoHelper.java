/*
 * Signs or encrypts a payload through the native library: the bytes are read as text in the given
 * charset, and the library's hex answer comes back either as the bytes of that text or as raw
 * bytes.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import com.syravex.paysdk.jni.DSSDKNativeSupport;
import com.syravex.paysdk.jni.IDSSDKJNI;
import com.syravex.paysdk.jni.StringCodec;

import java.io.UnsupportedEncodingException;

/**
 * 报文签名与加密，经 DSSDKNativeSupport。data 按 charset 读成文本；text 为 true 时结果为文本的字节，
 * 否则为原始字节。
 */
public final class CryptoHelper {
    private final IDSSDKJNI jni = DSSDKNativeSupport.getInstance();

    public byte[] sign(byte[] data, boolean text, String charset) throws UnsupportedEncodingException {
        return out(jni.getSignStr(new String(data, charset)), text, charset);
    }

    public byte[] encrypt(byte[] data, boolean text, String charset) throws UnsupportedEncodingException {
        return out(jni.getEncryptContent(new String(data, charset)), text, charset);
    }

    /**
     * Hex "0A1B" gives four bytes when text is true and the two bytes 0x0A and 0x1B otherwise.
     */
    private static byte[] out(String hex, boolean text, String charset) throws UnsupportedEncodingException {
        return text ? hex.getBytes(charset) : StringCodec.decode(hex);
    }
}
