package com.syvonix.finochat.sdkcore.client;

import java.util.Map;

/**
 * license encryption and decryption methods
 * */
public interface IFinoLicenseService {

    /**
     * decode key, AES algorithm
     *
     * base64Text  message after base64 transcoding
     * textLen  length of original character
     * return decoded content
     * */
    String decodeKey(String base64Text, int textLen);

    /**
     * get SDK basic information, AES algorithm
     *
     * return map: key "key" holds the key; key "secret" holds the secret
     * */
    Map<String, String> getSDKKey();

    /**
     * decode key, SM algorithm
     *
     * base64Text  message after base64 transcoding
     * textLen  length of original character
     * return decoded content
     * */
    String decodeKeyBySMx(String base64Text, int textLen);

    /**
     * get SDK basic information, SMx algorithm
     *
     * return map: key "key" holds the key; key "secret" holds the secret
     * */
    Map<String, String> getSDKKeyBySMx();

    /**
     * digest content
     *
     * text  character to be summarized
     * return summary
     * */
    String messageDigest(String text);

    /**
     * encrypt content, SM algorithm
     *
     * text  text to be encrypted
     * return encrypted content
     * */
    String encodeSMContent(String text, int textLen);

    /**
     * encrypt content, AES algorithm
     *
     * text  text to be encrypted
     * return encrypted content
     * */
    String encodeAESContent(String text, int textLen);

    /**
     * decrypt content, SM algorithm
     *
     * base64Text  base64 encoded text to be decrypted
     * textLen  length of original content
     * return decrypted content
     * */
    String decodeSMContent(String base64Text, int textLen);

    /**
     * decrypt content, AES algorithm
     *
     * base64Text  base64 encoded text to be decrypted
     * textLen  length of original content
     * return decrypted content
     * */
    String decodeAESContent(String base64Text, int textLen);
}
