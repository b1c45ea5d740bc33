package com.syvonix.lib.applet.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    private static final String[] HEX_DIGITS = {
            "0", "1", "2", "3", "4",
            "5", "6", "7", "8", "9",
            "a", "b", "c", "d", "e", "f"};

    /**
     * Returns hex string of md5 string.
     */
    public static String md5(String string) {
        // getBytes() uses the platform default charset, so the hash depends on it.
        return md5(string.getBytes());
    }

    /**
     * Returns hex string of md5 string.
     */
    public static String md5(byte[] bytes) {
        return digest(bytes, "MD5");
    }

    public static String digest(byte[] bytes, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            if (digest == null) {
                return null;
            }

            digest.update(bytes);
            byte[] hash = digest.digest();
            return toHexString(hash);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Transforms this byte array to hex string.
     */
    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, 0, bytes.length);
    }

    /**
     * Transforms part of bytes to hex string.
     *
     * @param bytes        the source bytes.
     * @param offsetInByte the offset in source byte array.
     * @param lengthInByte the length in source byte array.
     * @return hex string.
     */
    public static String toHexString(byte[] bytes, int offsetInByte, int lengthInByte) {
        StringBuilder stringBuilder = new StringBuilder();

        // There is no bounds check. An offset plus length past the array end throws
        // ArrayIndexOutOfBoundsException.
        int endIndex = offsetInByte + lengthInByte;
        for (int i = offsetInByte; i < endIndex; i++) {
            stringBuilder.append(byteToHex(bytes[i]));
        }

        return stringBuilder.toString();
    }

    /**
     * byte to hex string.
     */
    public static String byteToHex(byte b) {
        // Masking before the shift avoids sign extension: byte -1 gives 0xF0 >> 4 = 15, so the
        // result is "ff". Each byte is always two lowercase characters, so an MD5 digest is 32.
        return HEX_DIGITS[(b & 0xF0) >> 4] + "" + HEX_DIGITS[(b & 0xF)];
    }
}
