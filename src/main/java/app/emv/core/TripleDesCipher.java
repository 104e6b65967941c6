/*
 * Runs triple DES (DESede) in ECB mode with no padding, so data must be a multiple of 8 bytes.
 * Both methods catch every exception, log or print it, and return null instead of throwing.
 * Decryption passes the key straight to the cipher, while encryption first turns it into a 24-byte
 * key.
 */
package app.emv.core;

import com.zaldalia.lib.util.DCLogUtils;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesCipher {
    /**
     * The key bytes are passed on unchanged, so their length must be one that the installed
     * provider accepts for DESede.
     */
    public static byte[] desEdeDecrypt(byte[] key, byte[] data) {
        byte[] returnData = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
            String cipherTransformation = String.format("%s", "DESede/ECB/NoPadding");
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            DCLogUtils.showLogE(String.format("%s", "DESede/ECB/NoPadding"));
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            returnData = cipher.doFinal(data);
            return returnData;

        } catch (NoSuchAlgorithmException e) {
            DCLogUtils.showLogE("error1:" + e.getMessage());
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            DCLogUtils.showLogE("error2:" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            DCLogUtils.showLogE("error3:" + e.getMessage());
            e.printStackTrace();
        }
        return returnData;
    }

    /**
     * Only 16- and 24-byte keys are accepted; any other length returns null before a cipher is
     * created.
     */
    public static byte[] desEdeEncrypt(byte[] key, byte[] data) {
        try {
            // a 16-byte key is expanded to 24 bytes as K1|K2|K1
            byte[] key24 = new byte[24];
            if (key.length == 16) {
                System.arraycopy(key, 0, key24, 0, 16);
                System.arraycopy(key, 0, key24, 16, 8);
            } else if (key.length == 24) {
                System.arraycopy(key, 0, key24, 0, 24);
            } else {
                return null;
            }
            SecretKeySpec secretKey = new SecretKeySpec(key24, "DESede");
            String cipherTransformation = String.format("%s", "DESede/ECB/NOPadding");
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
