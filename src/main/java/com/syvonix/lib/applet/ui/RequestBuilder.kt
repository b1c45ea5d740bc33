/*
 * Each public method forwards to one shared extension function and returns that function's result,
 * so calls chain like builder calls. Many methods are second names for one step: every name under
 * a section heading ends in that section's single call, so choosing between them changes nothing.
 */
package com.syvonix.lib.applet.ui

import com.syvonix.lib.applet.ext.screen.addCommonHeaders
import com.syvonix.lib.applet.ext.screen.addHttpLoggingInterceptor
import com.syvonix.lib.applet.ext.screen.cookieJar
import com.syvonix.lib.applet.ext.screen.setCookieJar
import com.syvonix.lib.applet.ext.screen.sslSocketCompat
import com.syvonix.lib.applet.network.cookiejar.PersistentCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The client and request set-up steps of the shared network helpers, under the names this
 * folder's callers use: logging in debug mode, TLS 1.2 on old devices, the cookie jar, and the
 * SDK's common request headers.
 */
object RequestBuilder {

    //========== logging ==========================================================================

    @JvmStatic
    fun applyDebugMode(builder: OkHttpClient.Builder, debug: Boolean): OkHttpClient.Builder =
        builder.addHttpLoggingInterceptor(debug)

    /**
     * withDebugMode and addDefaultLoggingInterceptor both do exactly what applyDebugMode does.
     */
    @JvmStatic
    fun withDebugMode(builder: OkHttpClient.Builder, debug: Boolean): OkHttpClient.Builder = applyDebugMode(builder, debug)

    @JvmStatic
    fun addDefaultLoggingInterceptor(builder: OkHttpClient.Builder, debug: Boolean): OkHttpClient.Builder =
        applyDebugMode(builder, debug)

    /**
     * Here the caller picks the level, while the two-argument calls leave it to the extension.
     */
    @JvmStatic
    fun addLoggingInterceptor(builder: OkHttpClient.Builder, debug: Boolean, level: HttpLoggingInterceptor.Level): OkHttpClient.Builder =
        builder.addHttpLoggingInterceptor(debug, level)

    //========== TLS ==============================================================================

    @JvmStatic
    fun configure(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder.sslSocketCompat()

    /**
     * configureNetwork, applyCommonConfig, applyCommonSettings and prepareClient all reach
     * configure, so each adds exactly what sslSocketCompat adds.
     */
    @JvmStatic
    fun configureNetwork(builder: OkHttpClient.Builder): OkHttpClient.Builder = configure(builder)

    @JvmStatic
    fun applyCommonConfig(builder: OkHttpClient.Builder): OkHttpClient.Builder = configure(builder)

    @JvmStatic
    fun applyCommonSettings(builder: OkHttpClient.Builder): OkHttpClient.Builder = configure(builder)

    @JvmStatic
    fun prepareClient(builder: OkHttpClient.Builder): OkHttpClient.Builder = configure(builder)

    //========== cookies ==========================================================================

    @JvmStatic
    fun configureClient(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder.setCookieJar()

    /**
     * Despite their names, applyDefaultConfig and applyCustomSettings only set the cookie jar, the
     * same as configureClient.
     */
    @JvmStatic
    fun applyDefaultConfig(builder: OkHttpClient.Builder): OkHttpClient.Builder = configureClient(builder)

    @JvmStatic
    fun applyCustomSettings(builder: OkHttpClient.Builder): OkHttpClient.Builder = configureClient(builder)

    /**
     * The shared cookie jar.
     */
    @JvmStatic
    fun getInstance(): PersistentCookieJar = cookieJar

    //========== headers ==========================================================================

    @JvmStatic
    fun applySdkCredentials(builder: Request.Builder, sdkKey: String?, fingerprint: String?, encryptionType: String?): Request.Builder =
        builder.addCommonHeaders(sdkKey, fingerprint, encryptionType)

    /**
     * This is the same step as applySdkCredentials. A null key, fingerprint or encryption type is
     * passed on as is, and addCommonHeaders decides what to do with it.
     */
    @JvmStatic
    fun applySdkConfig(builder: Request.Builder, sdkKey: String?, fingerprint: String?, encryptionType: String?): Request.Builder =
        applySdkCredentials(builder, sdkKey, fingerprint, encryptionType)
}
