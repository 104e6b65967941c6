/*
 * Connects Java callers to a native library, loaded when the class is initialized, that supplies
 * an encryption key, encrypts and decrypts byte bodies and produces two kinds of digest output.
 * The public wrappers turn strings into UTF-8 bytes, call the matching native method, then wrap
 * the bytes as text using the local Base64 encoder and, for most results, StringCodec. Callers
 * reach the methods through getInstance, which creates one shared object on first use. A listener
 * registered through addCallListener is held statically and receives the error text passed to
 * onException.
 */
package com.syravex.paysdk.jni;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * describe:JNI核心类
 */
public final class DSSDKNativeSupport implements IDSSDKJNI {
    /**
     * 获取加密密钥
     */
    public native byte[] getEncryptKey();

    /**
     * 解密数据
     *
     * @param body
     * @param base64Key
     */
    public native byte[] decryptBody(byte[] body, byte[] base64Key);

    /**
     * 加密数据
     *
     * @param body
     */
    public native byte[] encryptBody(byte[] body);

    /**
     * 初始化运行环境
     *
     * @param openDebug
     */
    public native void initEnvironment(int openDebug);

    /**
     * 生成签名
     */
    public native byte[] getSHA1SignStr(byte[] body);

    /**
     * 生成加密内容
     */
    public native byte[] getEncryptSHA1ContentStr(byte[] body);

    // 单例模式
    private static DSSDKNativeSupport _instance = null;
    /**
     * Static, so one listener serves every caller; each addCallListener call replaces the previous
     * one.
     */
    private static CallListener listener;
    /**
     * Charset for turning input strings into bytes and for reading the StringCodec-decoded key
     * text.
     */
    private final String CHARSET = "utf-8";

    private DSSDKNativeSupport() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call; the
     * return type exposes only the IDSSDKJNI methods.
     */
    public static IDSSDKJNI getInstance() {
        if (_instance == null) {
            _instance = new DSSDKNativeSupport();
        }
        return _instance;
    }

    // 加载库
    static {
        // Runs when the class is initialized, which happens before getInstance can return, so the
        // native methods are bound before any wrapper calls them.
        System.loadLibrary("DSSDKEncrypt");
    }

    /**
     * Returns null instead of throwing when the Base64 text cannot be parsed, so getDecryptContent
     * can receive a null key here.
     */
    byte[] decode(char[] s) {
        try {
            return decode(s, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private byte[] decode(char[] s, boolean strict) {
        // Flag 0 is Base64.DEFAULT, which accepts standard-alphabet text with padding.
        return Base64.decode(String.valueOf(s), 0);
    }

    /**
     * The 64 Base64 digits followed by '=' at index 64, which encode picks for padded positions.
     */
    private static char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
            .toCharArray();
    /**
     * Reverse lookup from a character code to its 6-bit value; every other entry, including '=',
     * stays -1.
     */
    private static byte[] codes = new byte[256];

    static {
        for (int i = 0; i < 256; i++)
            codes[i] = -1;
        // Each range is shifted to start at its alphabet position: 'A'-'Z' give 0-25, 'a'-'z' give
        // 26-51, '0'-'9' give 52-61.
        for (int i = 'A'; i <= 'Z'; i++)
            codes[i] = (byte) (i - 65);
        for (int i = 'a'; i <= 'z'; i++)
            codes[i] = (byte) (26 + i - 97);
        for (int i = '0'; i <= '9'; i++)
            codes[i] = (byte) (52 + i - 48);
        codes['+'] = 62;
        codes['/'] = 63;
    }


    public static char[] encode(byte[] s) {
        int inIndex = 0;
        int outIndex = 0;
        // Every started 3-byte group yields 4 characters, so 4 input bytes round up to 2 groups
        // and 8 characters; an empty array gives an empty result.
        char[] out = new char[((s.length + 2) / 3) * 4];
        while (inIndex < s.length) {
            // These flags record whether the second and third bytes of the group exist. They must
            // be taken before inIndex moves, and they choose '=' (alphabet index 64) for absent
            // positions.
            boolean hasSecond = (inIndex + 1) < s.length;
            boolean hasThird = (inIndex + 2) < s.length;
            // Packs up to three bytes into a 24-bit value, with absent bytes as zero, so it can be
            // cut into four 6-bit indices from the last character to the first.
            int a = (s[inIndex++] & 0xff) << 8;
            a |= hasSecond ? (s[inIndex++] & 0xff) : 0;
            a <<= 8;
            a |= hasThird ? (s[inIndex++] & 0xff) : 0;
            out[outIndex + 3] = alphabet[hasThird ? (a & 0x3f) : 64];
            a >>= 6;
            out[outIndex + 2] = alphabet[hasSecond ? (a & 0x3f) : 64];
            a >>= 6;
            // Example: the single byte 0x4D packs to 0x4D0000 and the last two slots become '=';
            // then 0x4D0 & 0x3f = 16 gives 'Q' and 0x13 = 19 gives 'T', producing TQ==.
            out[outIndex + 1] = alphabet[a & 0x3f];
            a >>= 6;
            out[outIndex + 0] = alphabet[a & 0x3f];
            outIndex += 4;
        }
        return out;
    }

    @Override
    public void addCallListener(CallListener callListener) {
        // Overwrites the static listener used by onException; passing null stops error forwarding.
        listener = callListener;
    }

    @Override
    public void setEnvironmentFlag(int isShowLog) {
        initEnvironment(isShowLog);
    }

    @Override
    public String getDecryptContent(String signStr, String content) {
        try {
            // The key arrives double wrapped: the StringCodec-decoded bytes are UTF-8 Base64 text,
            // which is then Base64-decoded into the key bytes given to the native decryptor.
            String signsStr = new String(StringCodec.decode(signStr), CHARSET);
            byte[] signBytes = decode(signsStr.toCharArray());
            byte[] contentBytes = StringCodec.decode(content);
            // The result is turned into text with the platform default charset, not CHARSET.
            return new String(decryptBody(contentBytes, signBytes));
        } catch (Exception e) {
            // Any Java exception along the way yields an empty string, so callers cannot tell a
            // failure from empty plaintext.
            return "";
        }
    }

    @Override
    public String getKey() {
        // Native key bytes become Base64 text, whose bytes in the platform default charset then go
        // through StringCodec, the same two layers that getDecryptContent removes in reverse
        // order.
        return StringCodec.encode(new String(encode(getEncryptKey())).getBytes());
    }

    @Override
    public String getSignStr(String str) {
        try {
            byte[] bytes = str.getBytes(CHARSET);
            // The native digest bytes become Base64 text, which StringCodec then encodes again
            // from its UTF-8 bytes.
            String sign = new String(encode(getSHA1SignStr(bytes)));
            sign = StringCodec.encode(sign.getBytes(CHARSET));
            return sign;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String getSignEncryptContentStr(String content) {
        try {
            byte[] contentBytes = content.getBytes(CHARSET);
            String content2 = new String(encode(getEncryptSHA1ContentStr(contentBytes)));
            // Unlike getSignStr, this Base64 result is not passed through StringCodec.
            content2 = new String(content2.getBytes(CHARSET));
            return content2;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String getEncryptContent(String content) {
        // Null or empty content returns an empty string without reaching the native encryptor.
        if (null == content || content.length() <= 0) {
            return "";
        }
        try {
            // The ciphertext goes through StringCodec alone, with no Base64 step in between.
            return StringCodec.encode(encryptBody(content.getBytes(CHARSET)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    void onException(String errMsg) {
        // Errors are dropped when no listener has been registered.
        if (listener != null) {
            listener.onError(errMsg);
        }
    }
}
