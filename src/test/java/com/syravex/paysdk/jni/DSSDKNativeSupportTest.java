/*
 * Tests the SDK's signing and encryption against standard JCE code. key() turns getKey() into raw
 * AES bytes through StringCodec.decode, UTF-8 and Base64. The tests use those bytes to check three
 * things: that getSignEncryptContentStr is the AES/ECB encryption of the body's SHA-1 digest, that
 * getSignStr decodes to a 20-byte value, and that getEncryptContent round-trips through
 * getDecryptContent.
 */
package com.syravex.paysdk.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DSSDKNativeSupportTest {
    private final IDSSDKJNI sdk = DSSDKNativeSupport.getInstance();

    private byte[] key() {
        // Same decoding chain as the signature below: StringCodec bytes are read as UTF-8 text,
        // and that text is Base64-decoded with flag 0 (DEFAULT). The AES cipher rejects the result
        // in init unless it is 16, 24 or 32 bytes long.
        return Base64.decode(new String(StringCodec.decode(sdk.getKey()), StandardCharsets.UTF_8), 0);
    }

    @Test
    public void signEncryptContentIsTheBodysSha1EncryptedUnderTheKey() throws Exception {
        String body = "{\"merchantId\":\"M1\",\"handSign\":\"abc\",\"orgId\":\"O1\"}";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(), "AES"));
        // A SHA-1 digest is 20 bytes, so PKCS5 padding makes it two 16-byte blocks. For this check
        // to pass, the Base64 text must therefore hold 32 bytes of ciphertext.
        byte[] digest = cipher.doFinal(Base64.decode(sdk.getSignEncryptContentStr(body), 0));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(body.getBytes(StandardCharsets.UTF_8)), digest);
        // One trailing space changes the bytes that are hashed, so the two outputs must differ.
        assertNotEquals(sdk.getSignEncryptContentStr(body), sdk.getSignEncryptContentStr(body + " "));
    }

    @Test
    public void signStrIsHexOfBase64OfA20ByteSignature() {
        // 20 bytes is the length of a SHA-1 digest.
        byte[] sign = Base64.decode(new String(StringCodec.decode(sdk.getSignStr("a=1&b=2")), StandardCharsets.UTF_8), 0);
        assertEquals(20, sign.length);
        // Changing one parameter value from 2 to 3 must change the signature.
        assertNotEquals(sdk.getSignStr("a=1&b=2"), sdk.getSignStr("a=1&b=3"));
    }

    @Test
    public void encryptedContentDecryptsWithTheKey() {
        // Non-ASCII text checks that multi-byte UTF-8 survives the round trip.
        String cipherText = sdk.getEncryptContent("订单 123");
        assertNotEquals("订单 123", cipherText);
        assertEquals("订单 123", sdk.getDecryptContent(sdk.getKey(), cipherText));
        // Empty input gives empty output, not the ciphertext of a padding block.
        assertEquals("", sdk.getEncryptContent(""));
        // Input that is not a ciphertext under the key yields an empty string instead of an
        // exception.
        assertEquals("", sdk.getDecryptContent(sdk.getKey(), "ZZ"));
    }
}
