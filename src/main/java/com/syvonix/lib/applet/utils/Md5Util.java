/*
 * Computes a message digest of bytes or of a string and renders it as lowercase hex, two
 * characters per byte. MD5 is the default path, and digestHex accepts any algorithm name that
 * MessageDigest knows.
 */
package com.syvonix.lib.applet.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	private static final String[] HEX_DIGITS = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

	public static String md5OfString(String data) {
		// String.getBytes() uses the platform default charset, which is UTF-8 on Android, so the
		// hash depends on that encoding.
		return md5(data.getBytes());
	}

	/**
	 * 计算md5
	 * @param data 字节数据
	 * @return md5
     */
	public static String md5(byte[] data) {
		return digestHex(data, "MD5");
	}

	/**
	 * 计算摘要信息并转换为16进制字符串
	 * @param data 字节数据
	 * @param algorithm 摘要算法
	 * @return 摘要信息十六进制字符串
     */
	public static String digestHex(byte[] data, String algorithm) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			if (digest == null) {
				return null;
			}
			digest.update(data);
			return toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String toHex(byte[] bytes) {
		return toHexRange(bytes, 0, bytes.length);
	}

	public static String toHexRange(byte[] bytes, int start, int end) {
        StringBuilder ret = new StringBuilder();
        // start is inclusive and end exclusive. For example, toHexRange(b, 1, 3) covers bytes 1
        // and 2 and gives 4 characters.
        for (int i = start; i < end; i++) {
            ret.append(byteToHex(bytes[i]));
        }
        return ret.toString();
    }

	/**
	 * 字节到十六进制字符串
	 * @param data 字节
	 * @return 十六进制字符串
     */
	public static String byteToHex(byte data) {
		// Masking maps the signed byte to 0..255: (byte)0xAF is -81, which becomes 175. The high
		// nibble 10 gives "a" and the low nibble 15 gives "f", so the result is "af".
		int n = data & 0x000000FF;
		return HEX_DIGITS[(n & 0xF0) >> 4] + "" + HEX_DIGITS[n & 0xF];
	}
}
