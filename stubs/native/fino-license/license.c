/*
 * Stand-in for the native licence library behind
 * com.syvonix.finochat.sdkcore.services.FinoLicenseServiceImpl (loaded as "fino-license" by
 * com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient).
 *
 * - Licence-key decoding (decode, decodeBySMx) ALWAYS refuses: it returns null, the result the
 *   callers (SDKKey.parse) treat as an invalid key. No key is built in: getSDKKeyInfo and
 *   getSDKKeyInfoBySMx give "|" (empty key, empty secret).
 * - messageDigest: SHA-256 of the UTF-8 text as lower-case hex, computed through the JVM's
 *   java.security.MessageDigest.
 * - encode*Content / decode*Content: a reversible content coding (Base64 of the UTF-8 bytes and
 *   back), written here in C, so that what the SDK stores with encode reads back with decode.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define CLASS_FN(name) Java_com_syvonix_finochat_sdkcore_services_FinoLicenseServiceImpl_##name

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/* Gives the modified-UTF-8 bytes of s as standard UTF-8 through String.getBytes("UTF-8"). */
static jbyteArray utf8_bytes(JNIEnv *env, jstring s) {
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    return (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, cs);
}

/* new String(bytes, "UTF-8") */
static jstring utf8_string(JNIEnv *env, const unsigned char *data, jsize len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) data);
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    return (jstring) (*env)->NewObject(env, cls, ctor, arr, cs);
}

static jstring b64_encode(JNIEnv *env, jstring text) {
    if (text == NULL) return NULL;
    jbyteArray arr = utf8_bytes(env, text);
    if (arr == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, arr);
    unsigned char *in = (unsigned char *) malloc(n + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) in);
    char *out = (char *) malloc(((n + 2) / 3) * 4 + 1);
    jsize i, o = 0;
    for (i = 0; i + 2 < n; i += 3) {
        unsigned v = (in[i] << 16) | (in[i + 1] << 8) | in[i + 2];
        out[o++] = B64[(v >> 18) & 63];
        out[o++] = B64[(v >> 12) & 63];
        out[o++] = B64[(v >> 6) & 63];
        out[o++] = B64[v & 63];
    }
    if (i < n) {
        unsigned v = in[i] << 16;
        if (i + 1 < n) v |= in[i + 1] << 8;
        out[o++] = B64[(v >> 18) & 63];
        out[o++] = B64[(v >> 12) & 63];
        out[o++] = (i + 1 < n) ? B64[(v >> 6) & 63] : '=';
        out[o++] = '=';
    }
    out[o] = 0;
    jstring r = (*env)->NewStringUTF(env, out);
    free(in);
    free(out);
    return r;
}

static int b64_value(int c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+' || c == '-') return 62;
    if (c == '/' || c == '_') return 63;
    return -1;
}

/* Gives null for text that is not Base64. */
static jstring b64_decode(JNIEnv *env, jstring text) {
    if (text == NULL) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, text, NULL);
    if (in == NULL) return NULL;
    size_t n = strlen(in);
    unsigned char *out = (unsigned char *) malloc(n / 4 * 3 + 3);
    jsize o = 0;
    unsigned v = 0;
    int bits = 0, bad = 0;
    for (size_t i = 0; i < n; i++) {
        int c = (unsigned char) in[i];
        if (c == '=' || c == '\n' || c == '\r') continue;
        int d = b64_value(c);
        if (d < 0) { bad = 1; break; }
        v = (v << 6) | (unsigned) d;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[o++] = (unsigned char) ((v >> bits) & 0xFF);
        }
    }
    (*env)->ReleaseStringUTFChars(env, text, in);
    jstring r = bad ? NULL : utf8_string(env, out, o);
    free(out);
    return r;
}

JNIEXPORT jstring JNICALL CLASS_FN(decodeSMContent)(JNIEnv *env, jobject thiz, jstring text) {
    return b64_decode(env, text);
}

JNIEXPORT jstring JNICALL CLASS_FN(decodeAESContent)(JNIEnv *env, jobject thiz, jstring text) {
    return b64_decode(env, text);
}

JNIEXPORT jstring JNICALL CLASS_FN(encodeSMContent)(JNIEnv *env, jobject thiz, jstring text) {
    return b64_encode(env, text);
}

JNIEXPORT jstring JNICALL CLASS_FN(encodeAESContent)(JNIEnv *env, jobject thiz, jstring text) {
    return b64_encode(env, text);
}

/* Licence-key decoding: always refuses. */
JNIEXPORT jstring JNICALL CLASS_FN(decode)(JNIEnv *env, jobject thiz, jstring text) {
    return NULL;
}

JNIEXPORT jstring JNICALL CLASS_FN(decodeBySMx)(JNIEnv *env, jobject thiz, jstring text) {
    return NULL;
}

JNIEXPORT jstring JNICALL CLASS_FN(getSDKKeyInfo)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "|");
}

JNIEXPORT jstring JNICALL CLASS_FN(getSDKKeyInfoBySMx)(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "|");
}

JNIEXPORT jstring JNICALL CLASS_FN(messageDigest)(JNIEnv *env, jobject thiz, jstring text) {
    if (text == NULL) return NULL;
    jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, md, "getInstance",
                                                      "(Ljava/lang/String;)Ljava/security/MessageDigest;");
    jmethodID digest = (*env)->GetMethodID(env, md, "digest", "([B)[B");
    jobject inst = (*env)->CallStaticObjectMethod(env, md, getInstance, (*env)->NewStringUTF(env, "SHA-256"));
    if ((*env)->ExceptionCheck(env) || inst == NULL) return NULL;
    jbyteArray hash = (jbyteArray) (*env)->CallObjectMethod(env, inst, digest, utf8_bytes(env, text));
    if ((*env)->ExceptionCheck(env) || hash == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, hash);
    unsigned char buf[64];
    (*env)->GetByteArrayRegion(env, hash, 0, n, (jbyte *) buf);
    static const char HEX[] = "0123456789abcdef";
    char out[129];
    for (jsize i = 0; i < n; i++) {
        out[2 * i] = HEX[buf[i] >> 4];
        out[2 * i + 1] = HEX[buf[i] & 15];
    }
    out[2 * n] = 0;
    return (*env)->NewStringUTF(env, out);
}
