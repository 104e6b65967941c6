// Stand-in for the native methods of DSSDKNativeSupport (libDSSDKEncrypt isn't here): Robolectric
// routes them to this shadow, which computes their results with DSSDKEncrypt.
package com.syravex.paysdk.jni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

@Implements(DSSDKNativeSupport.class)
public class ShadowDSSDKNativeSupport {
    @Implementation
    protected byte[] getEncryptKey() {
        return DSSDKEncrypt.key();
    }

    @Implementation
    protected byte[] encryptBody(byte[] body) throws GeneralSecurityException {
        return DSSDKEncrypt.crypt(Cipher.ENCRYPT_MODE, DSSDKEncrypt.key(), body);
    }

    @Implementation
    protected byte[] decryptBody(byte[] body, byte[] key) throws GeneralSecurityException {
        return DSSDKEncrypt.crypt(Cipher.DECRYPT_MODE, key, body);
    }

    @Implementation
    protected void initEnvironment(int openDebug) {
        // the stand-in keeps no log to switch on
    }

    @Implementation
    protected byte[] getSHA1SignStr(byte[] body) throws GeneralSecurityException {
        return DSSDKEncrypt.sha1Sign(body);
    }

    @Implementation
    protected byte[] getEncryptSHA1ContentStr(byte[] body) throws GeneralSecurityException {
        return DSSDKEncrypt.encryptSha1(body);
    }
}
