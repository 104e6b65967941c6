/*
 * Builds padded text and tag-length-value strings, where addTlv zero-pads the decimal length of
 * its value through fillstr.
 */
package com.mf.mpos.util;

import java.io.UnsupportedEncodingException;

public class MakeTlv {
	public static String fillstr(int src, String s, int n, int r) {
		return fillstr(String.valueOf(src), s, n, r);
	}

	public static String fillstr(long src, String s, int n, int r) {
		return fillstr(String.valueOf(src), s, n, r);
	}

	public static String fillstr(String src, String s, int n, int r) {
		int srcLEN = StrToBytes(src).length;
		int fillLEN = StrToBytes(s).length;

		// Pads on the left when r is 0, otherwise on the right, until the GBK byte length reaches
		// n; fillstr(7,"0",3,0) gives "007".
		while (srcLEN < n) {
			if (r == 0)
				src = s + src;
			else {
				src = src + s;
			}
			srcLEN += fillLEN;
		}

		return src;
	}

	public static byte[] StrToBytes(String str) {
		byte[] bytes = null;
		try {
			bytes = str.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bytes;
	}

	public static String addTlv(String tag, String str, int lenlen) {
		// Null or empty values produce "", so the tag is left out entirely.
		if ((str != null) && (str.length() > 0)) {
			// The length counts characters, so tag "9F02", value "1234" and lenlen 2 give
			// "9F02041234".
			String s = tag + fillstr(str.length(), "0", lenlen, 0);
			s = s + str;
			return s;
		}
		return "";
	}
}
