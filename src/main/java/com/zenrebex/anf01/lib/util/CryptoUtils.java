package com.zenrebex.anf01.lib.util;

import app.emv.core.TripleDesCipher;

/**
 * The Anfu SDK's 3DES: TripleDesCipher's, under its own name.
 */
public class CryptoUtils extends TripleDesCipher {

    /** 3DES-ECB, no padding, under a double-length key. */
    public static byte[] encrypt(byte[] key, byte[] data) {
        return desEdeEncrypt(key, data);
    }
}
