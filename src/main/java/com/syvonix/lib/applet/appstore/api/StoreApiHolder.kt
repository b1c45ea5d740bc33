/*
 * Creates FinStoreApi proxies from the V1 and V2 services, and StoreApiHolder re-exposes them;
 * nothing is cached, so each access calls create again.
 */
package com.syvonix.lib.applet.appstore.api

import com.syvonix.lib.applet.network.MopServiceProvider

internal fun getStoreApi(): FinStoreApi {
    return MopServiceProvider.mopServiceV1.create(FinStoreApi::class.java)
}

internal fun getStoreApiV2(): FinStoreApi {
    return MopServiceProvider.mopServiceV2.create(FinStoreApi::class.java)
}

/**
 * Holds the two Retrofit clients over FinStoreApi (mopServiceV1 and mopServiceV2).
 */
internal object StoreApiHolder {

    val storeApi: FinStoreApi
        /**
         * JvmName is needed because the default getter name, getStoreApi, would clash on the JVM
         * with the member function below.
         */
        @JvmName("storeApi") get() = getStoreApi()

    val storeApiV2: FinStoreApi
        @JvmName("storeApiV2") get() = getStoreApiV2()

    /**
     * The qualified name reaches the top-level function; an unqualified call here would resolve to
     * this member and recurse.
     */
    fun getStoreApi(): FinStoreApi = com.syvonix.lib.applet.appstore.api.getStoreApi()

    fun getStoreApiV2(): FinStoreApi = com.syvonix.lib.applet.appstore.api.getStoreApiV2()
}
