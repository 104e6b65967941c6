/*
 * Checks that AesCipher decrypts Base64 text made with the key and IV from the native Jni call,
 * and that it gives null for Base64 input that is not such ciphertext.
 */
package com.baidu.location.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.baidu.location.Jni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {

    @Test
    public void decryptsWhatWasEncryptedUnderTheNativeKeyAndIv() throws Exception {
        // The test treats getldkaiv's text as key and IV joined by a pipe, which is escaped
        // because split takes a regex; each half is used as its UTF-8 bytes.
        String[] keyIv = Jni.getldkaiv().split("\\|");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv[0].getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(keyIv[1].getBytes(StandardCharsets.UTF_8)));
        String data = Base64.encodeToString(cipher.doFinal("{\"city\":\"杭州\"}".getBytes(StandardCharsets.UTF_8)),
                Base64.DEFAULT);

        AesCipher aes = AesCipher.getInstance();
        assertTrue(aes.isInitialized());
        assertEquals("{\"city\":\"杭州\"}", aes.decrypt(data));
        // Input that does not decrypt gives null, not an exception.
        assertNull(aes.decrypt("bm90IGNpcGhlcg=="));
    }
}
