package com.syravex.paysdk.jni;

import java.util.HexFormat;

/**
 * Turns the native library's bytes into text and back, as upper-case hex.
 */
public final class StringCodec {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private StringCodec() {
    }

    public static String encode(byte[] bytes) {
        return HEX.formatHex(bytes);
    }

    public static byte[] decode(String text) {
        return HEX.parseHex(text);
    }
}
