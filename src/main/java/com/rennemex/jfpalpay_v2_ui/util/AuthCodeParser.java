/*
 * Sorts a payment code by its first two digits and its length.
 */
package com.rennemex.jfpalpay_v2_ui.util;

/**
 * 付款码（授权码）所属的业务码：银联 62 开头 → WK_014；微信 10-15 开头的 18 位 → WK_002；
 * 支付宝 25-30 开头的 16-24 位 → WK_003；其他为 ""。
 */
public final class AuthCodeParser {

    private AuthCodeParser() {}

    public static String parseBizCode(String authCode) {
        if (authCode == null || !authCode.matches("\\d{16,24}")) {
            return "";
        }
        int prefix = Integer.parseInt(authCode.substring(0, 2));
        if (prefix == 62) {
            return "WK_014";
        }
        // Only this case needs an exact length of 18, so a 16-digit code starting with 13 fails
        // every test and returns "".
        if (prefix >= 10 && prefix <= 15 && authCode.length() == 18) {
            return "WK_002";
        }
        if (prefix >= 25 && prefix <= 30) {
            return "WK_003";
        }
        return "";
    }
}
