/*
 * Turns text into UTF-8 bytes; null gives an empty array, so callers never get null back.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import java.nio.charset.StandardCharsets;

public final class ByteUtil {

    private ByteUtil() {}

    /**
     * 文本的 UTF-8 字节，null 为空数组。
     */
    public static byte[] toBytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }
}
