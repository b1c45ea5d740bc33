/*
 * Implements the encryption, decryption, digest and key-retrieval contract by delegating to native
 * methods, reached through JNI. Interface methods with a length parameter forward the text to a
 * private native overload, and the two key methods split one native string into a two-entry map.
 */
package com.syvonix.finochat.sdkcore.services;

import com.syvonix.finochat.sdkcore.client.IFinoLicenseService;

import java.util.HashMap;
import java.util.Map;

public class FinoLicenseServiceImpl implements IFinoLicenseService {
    private static final String LOG_TAG = "FinoLicenseServiceImpl";

    /**
     * Overload resolution by arity routes this call to the one-argument native method below.
     */
    @Override
    public String decodeSMContent(String base64Text, int textLen) {
        return decodeSMContent(base64Text);
    }
    private native String decodeSMContent(String base64Text);

    @Override
    public String decodeAESContent(String base64Text, int textLen) {
        return decodeAESContent(base64Text);
    }
    private native String decodeAESContent(String base64Text);

    @Override
    public String encodeSMContent(String text, int textLen) {
        return encodeSMContent(text);
    }
    private native String encodeSMContent(String text);

    @Override
    public String encodeAESContent(String text, int textLen) {
        return encodeAESContent(text);
    }
    private native String encodeAESContent(String text);

    @Override
    public String decodeKey(String base64Text, int textLen) {
        return decode(base64Text);
    }

    // decode the AES string
    private native String decode(String base64Text);

    // obtain the basic information of the SDK
    public native String getSDKKeyInfo();

    /**
     * Declared native directly, so this interface method has no Java wrapper.
     */
    @Override
    public native String messageDigest(String text);

    @Override
    public String decodeKeyBySMx(String base64Text, int textLen) {
        return decodeBySMx(base64Text);
    }

    // decode the SM character string
    private native String decodeBySMx(String base64Text);

    // obtain the basic information of the SDK
    public native String getSDKKeyInfoBySMx();

    /**
     * Splits at the first '|': "abc|def|g" gives key "abc" and secret "def|g". Without a '|',
     * indexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    @Override
    public Map<String, String> getSDKKey() {
        // key info has the form "key|secret"
        String keyInfo = getSDKKeyInfo();
        Map<String, String> key = new HashMap<>();
        key.put("key", keyInfo.substring(0, keyInfo.indexOf("|")));
        key.put("secret", keyInfo.substring(keyInfo.indexOf("|") + 1));
        return key;
    }

    /**
     * Same split and exceptions as getSDKKey, applied to the SM-variant native result.
     */
    @Override
    public Map<String, String> getSDKKeyBySMx() {
        // key info has the form "key|secret"
        String keyInfo = getSDKKeyInfoBySMx();
        Map<String, String> key = new HashMap<>();
        key.put("key", keyInfo.substring(0, keyInfo.indexOf("|")));
        key.put("secret", keyInfo.substring(keyInfo.indexOf("|") + 1));
        return key;
    }

    public static void main(String []args){

    }
}
