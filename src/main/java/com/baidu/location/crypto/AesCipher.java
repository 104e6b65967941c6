/*
 * Decrypts Base64 text with AES/CBC/PKCS5 using a key and IV fetched once from native code when
 * the single shared instance is built. If the fetched value is missing or lacks '|', the instance
 * stays uninitialized and decrypt returns null, which callers can detect through isInitialized.
 */
package com.baidu.location.crypto;

import android.util.Base64;

import com.baidu.location.Jni;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * The JVM builds the instance once, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static AesCipher instance = new AesCipher();
    }

    public static AesCipher getInstance() {
        return AesCipher.InstanceHolder.instance;
    }

    private IvParameterSpec iv;
    private SecretKeySpec key;
    private Cipher cipher;
    private boolean initialized = false;

    private AesCipher () {
        try {
            // Native side supplies the key and IV as "key|iv"
            String ldk = Jni.getldkaiv();
            if (ldk != null && ldk.contains("|")) {
                String[] arr = ldk.split("\\|");
                iv = new IvParameterSpec(arr[1].getBytes("UTF-8"));
                // The key and IV are used as their raw UTF-8 bytes. Their lengths are only checked
                // when decrypt initializes the cipher.
                key = new SecretKeySpec(arr[0].getBytes("UTF-8"), "AES");
                cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                initialized = true;
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String decrypt(String data) {
        if(!initialized) return null;
        try {
            // Initializing on every call restarts the CBC chain from the IV.
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] decrypted = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is reached after any caught failure, such as invalid Base64, bad padding or a
        // rejected key or IV.
        return null;
    }

    public boolean isInitialized(){
        return initialized;
    }
}
