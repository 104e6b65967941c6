package com.mf.mpos.util;

import com.mf.mpos.audio.MfAudioMisc;

/**
 * The SDK's byte helpers: memcpy and getByteArray are MfAudioMisc's, and the hex text conversions
 * are here.
 */
public class Misc extends MfAudioMisc {
	/** Uppercase hex text of the bytes; "" for none. */
	public static String hex2asc(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; b != null && i < b.length; i++) {
			sb.append(byte2asc(b[i]));
		}
		return sb.toString();
	}

	public static byte[] asc2hex(String hex) {
		return asc2hex(hex, hex.length(), 0);
	}

	/**
	 * The first len characters of hex text as bytes, two to a byte; an odd count is padded with a
	 * '0' on the right (type 0) or on the left (any other type).
	 */
	public static byte[] asc2hex(String hex, int len, int type) {
		String s = hex.substring(0, len);
		if (len % 2 != 0) {
			s = type == 0 ? s + "0" : "0" + s;
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
