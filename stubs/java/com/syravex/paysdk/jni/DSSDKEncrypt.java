// Stand-in for the native library libDSSDKEncrypt, which isn't here: the computations behind
// DSSDKNativeSupport's native methods, under this stand-in's own key. The payment server stand-in
// checks signs with the same key, as the real server shares the real library's secret.
package com.syravex.paysdk.jni;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class DSSDKEncrypt {
    private static final byte[] KEY = "DSSDK stand-in k".getBytes(StandardCharsets.US_ASCII);

    private DSSDKEncrypt() {
    }

    public static byte[] key() {
        return KEY.clone();
    }

    /** AES under the given key; the library's symmetric cipher. */
    public static byte[] crypt(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /** The SHA-1 signature of a body: HMAC-SHA1 under the library's key. */
    public static byte[] sha1Sign(byte[] body) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(KEY, "HmacSHA1"));
        return mac.doFinal(body);
    }

    /** The SHA-1 digest of a body, encrypted under the library's key. */
    public static byte[] encryptSha1(byte[] body) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, KEY, MessageDigest.getInstance("SHA-1").digest(body));
    }
}
