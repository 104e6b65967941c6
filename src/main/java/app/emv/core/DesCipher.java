/*
 * Encrypts with single DES in ECB mode and no padding, so the data must be a multiple of 8 bytes;
 * any failure prints a stack trace and returns null.
 */
package app.emv.core;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {
    public static byte[] desEncrypt(byte[] key, byte[] data) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "DES");
            String cipherTransformation = String.format("%s/ECB/NOPadding", "DES");
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
