/*
 * Builds and caches two Retrofit clients for the Mop platform API, one rooted at the v1 path and
 * one at v2, both using the same OkHttp setup and the same store config. The config comes from the
 * applet container when the current process activity is a FinAppHomeActivity, and otherwise from
 * the client-wide FinAppClient config. Both getters use double-checked locking on one shared lock.
 * reset clears both clients so that the next access rebuilds them.
 */
package com.syvonix.lib.applet.network

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ext.screen.addHttpLoggingInterceptor
import com.syvonix.lib.applet.ext.screen.setCookieJar
import com.syvonix.lib.applet.ext.screen.sslSocketCompat
import java.util.concurrent.TimeUnit

/**
 * Mop平台
 */
internal object MopServiceProvider {

    private val lock = Any()
    /**
     * This is resolved once, on first use, and then kept, so clients rebuilt after reset still use
     * this config. The !! throws if no home activity is current and FinAppClient has no config.
     */
    private val finAppConfig by lazy {
        val activity: Activity? = FinAppProcessClient.appletProcessActivity
        if (activity is FinAppHomeActivity) {
            activity.finAppletContainer.mFinAppConfig
        } else {
            FinAppClient.finAppConfig!!
        }
    }

    @Volatile
    private var retrofitV1: Retrofit? = null
    val mopServiceV1: Retrofit
        get() {
            // The fast path reads the volatile field without locking, and the null check inside
            // the lock stops two threads from both building a client.
            return retrofitV1 ?: synchronized(lock) {
                if (retrofitV1 == null) retrofitV1 = createRetrofit(false)
                retrofitV1!!
            }
        }

    @Volatile
    private var retrofitV2: Retrofit? = null
    val mopServiceV2: Retrofit
        get() {
            return retrofitV2 ?: synchronized(lock) {
                if (retrofitV2 == null) retrofitV2 = createRetrofit(true)
                retrofitV2!!
            }
        }

    private fun createRetrofit(isV2: Boolean): Retrofit {
        val okHttpClientBuilder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(StoreConfigInterceptor())
            .addInterceptor(GzipRequestInterceptor())
        val okHttpClient = okHttpClientBuilder
            .addHttpLoggingInterceptor(finAppConfig.isDebugMode)
            .sslSocketCompat()
            .setCookieJar()
            .build()
        val config = finAppConfig.finStoreConfigs.firstOrNull()
        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(
                "${config?.apiServer}/api/${
                    if (isV2) "v2"
                    else "v1"
                }/mop/"
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit
    }

    /**
     * Holds the same lock as the getters, so a client that is still being built is not left in
     * place after the reset.
     */
    fun reset() {
        synchronized(lock) {
            retrofitV1 = null
            retrofitV2 = null
        }
    }

}
