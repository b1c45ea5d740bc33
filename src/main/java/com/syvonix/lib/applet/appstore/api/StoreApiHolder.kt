package com.syvonix.lib.applet.appstore.api

import com.syvonix.lib.applet.network.MopServiceProvider

internal fun getStoreApi(): FinStoreApi {
    return MopServiceProvider.mopServiceV1.create(FinStoreApi::class.java)
}

/**
 * Same interface as getStoreApi, but built on mopServiceV2 instead of mopServiceV1.
 */
internal fun getStoreApiAlt(): FinStoreApi {
    return MopServiceProvider.mopServiceV2.create(FinStoreApi::class.java)
}

/**
 * Holds the two Retrofit clients over FinStoreApi (mopServiceV1 and mopServiceV2).
 */
internal object StoreApiHolder {

    val storeApi: FinStoreApi
        @JvmName("storeApi") get() = getStoreApi()

    val storeApiAlt: FinStoreApi
        @JvmName("storeApiAlt") get() = getStoreApiAlt()

    fun getStoreApi(): FinStoreApi = com.syvonix.lib.applet.appstore.api.getStoreApi()

    fun getStoreApiAlt(): FinStoreApi = com.syvonix.lib.applet.appstore.api.getStoreApiAlt()
}
