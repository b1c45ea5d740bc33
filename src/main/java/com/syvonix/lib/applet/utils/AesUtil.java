/*
 * Decrypts Base64 text with AES in ECB mode with PKCS7 padding and returns the UTF-8 plaintext.
 * The key string goes through buildKey, which appends '0' characters up to 32 characters and uses
 * its UTF-8 bytes as the AES key. decodeBase64 turns the input into raw ciphertext. Every failure
 * inside decrypt is logged and becomes a null result.
 */
package com.syvonix.lib.applet.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    private static final String logTag = "a";
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    private static void logException(Exception e) {
        e.printStackTrace();
        Log.e(logTag, logTag + e);
    }

    public static String decrypt(String text, String aesKeyString) {
        try {
            byte[] rawEncrypted = decodeBase64(text);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, buildKey(aesKeyString));
            byte[] rawDecrypted = cipher.doFinal(rawEncrypted);
            return new String(rawDecrypted, CHARSET);
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    public static SecretKeySpec buildKey(String keyString) {
        // Strings shorter than 32 characters are extended at the end. For example, "abc" gets 29
        // '0' characters and gives 32 bytes, an AES-256 key. Longer strings are kept as they are;
        // if their UTF-8 byte count is not 16, 24 or 32, cipher.init throws and decrypt returns
        // null.
        keyString = padLeft(keyString, 32, "0");
        return new SecretKeySpec(keyString.getBytes(CHARSET), "AES");
    }

    // 在字符串末尾补齐到指定长度
    private static String padLeft(String inputString, int length, String character) {
        // Appends `character` (length - strLen) times after the input, so the added characters go
        // at the end. Input already at or above `length` is returned unchanged.
        int strLen = inputString.length();
        if (strLen < length) {
            StringBuilder sb = new StringBuilder();
            sb.append(inputString);
            for (int i = 0; i < length - strLen; i++) {
                sb.append(character);
            }
            inputString = sb.toString();
        }
        return inputString;
    }

    public static byte[] decodeBase64(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

}
