/*
 * Configures OkHttp builders and requests: optional logging, TLS 1.2 on devices below Android 5.0,
 * a shared persistent cookie jar, a hostname verifier and common SDK headers. The cookie jar is
 * built once, on first read, from the applet process activity. setCookieJar checks that this
 * activity is non-null before reading the jar.
 */
package com.syvonix.lib.applet.ext.screen

import android.os.Build
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.network.CertHostnameVerifier
import com.syvonix.lib.applet.network.Tls12SocketFactory
import com.syvonix.lib.applet.network.cookiejar.PersistentCookieJar
import com.syvonix.lib.applet.network.cookiejar.cache.MemoryCookieStore
import com.syvonix.lib.applet.rest.cookiejar.persistence.SharedPrefsCookiePersistor
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import javax.net.ssl.SSLContext

@JvmOverloads
fun OkHttpClient.Builder.addHttpLoggingInterceptor(enable: Boolean, level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.BODY): OkHttpClient.Builder {
    if (enable) {
        addInterceptor(HttpLoggingInterceptor().setLevel(level))
    }
    return this
}

fun OkHttpClient.Builder.sslSocketCompat(): OkHttpClient.Builder {
    // 在 Android 5.0 以下设备上启用 TLS 1.2
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        try {
            // getInstance throws if the platform lacks TLSv1.2, which skips the rest of the block
            // and leaves the builder's socket settings unchanged.
            SSLContext.getInstance("TLSv1.2").init(null, null, null)
            sslSocketFactory(Tls12SocketFactory())

            val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .build()

            // COMPATIBLE_TLS and CLEARTEXT follow the TLS 1.2 spec, so older servers and plain
            // http URLs are still allowed.
            val specs = arrayListOf(cs, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT)
            connectionSpecs(specs)
        } catch (e: Exception) {
            // Failures are only printed, and the builder is still returned.
            e.printStackTrace()
        }
    }
    return this
}

/**
 * Kotlin's default lazy is synchronized, so one jar instance is shared by every client built in
 * the process.
 */
private val cookieJarLazy = lazy { PersistentCookieJar(MemoryCookieStore(), SharedPrefsCookiePersistor(FinAppProcessClient.appletProcessActivity)) }

val cookieJar: PersistentCookieJar
    get() = cookieJarLazy.value

fun OkHttpClient.Builder.setCookieJar(): OkHttpClient.Builder {
    if (FinAppProcessClient.appletProcessActivity != null) {
        this.cookieJar(cookieJar)
    }
    return this
}

fun Request.Builder.addNonBlankHeader(name: String, value: String?): Request.Builder {
    if (value.isNullOrBlank()) return this
    return addHeader(name, value)
}

/**
 * A missing sdkKey is sent as an empty header, the encryption type falls back to MD5, and a blank
 * fingerprint is omitted. addHeader appends, so calling this twice repeats each header.
 */
fun Request.Builder.addCommonHeaders(sdkKey: String? = null, fingerprint: String? = null,encryptionType: String? = null) = addHeader("mop-sdk-key", sdkKey ?: "")
    .addHeader("mop-sdk-version", "android_2.36.3")
    .addHeader("mop-encryption-type", encryptionType ?: "MD5")
    .addHeader("Connection", "close")
    .addNonBlankHeader("mop-sdk-fingerprint", fingerprint)

/**
 * Checks each host against the domain certificates the applet is bound to.
 */
fun OkHttpClient.Builder.setNeedCerts(): OkHttpClient.Builder = hostnameVerifier(CertHostnameVerifier())
