/*
 * Lazily creates and hands out the cache stores for one application through a single process-wide
 * instance. The fixed stores are built on first access, while organ and API stores are built on
 * demand and kept, one per key, for reuse.
 */
package com.syvonix.lib.applet.cache

import android.app.Application

class StoreManager private constructor(
    private val application: Application,
    private val useCache: Boolean
) {
    companion object {
        @Volatile
        private var instance: StoreManager? = null

        /**
         * Only the first call's application and useCache take effect; later arguments are ignored.
         */
        fun getInstance(application: Application, useCache: Boolean = true): StoreManager {
            // The second null check inside the lock stops two racing callers from each building an
            // instance.
            return instance ?: synchronized(this) {
                instance ?: StoreManager(application, useCache).also { instance = it }
            }
        }
    }

    val appletStore: AppletCache by lazy { AppletCache(application, useCache) }
    private val organStores = mutableMapOf<String, DomainCrtCache>()
    private val apiStores = mutableMapOf<String, ReportEventCache>()
    /**
     * Always built with caching off, whatever useCache is.
     */
    val usedAppletStore: UsedAppletStore by lazy { UsedAppletStore(application, false) }
    val renderingCacheStore: RenderingCacheStore by lazy { RenderingCacheStore(application) }
    val privacySettingStore: PrivacySettingCache by lazy { PrivacySettingCache(application) }

    fun getOrganStore(organId: String): DomainCrtCache {
        return organStores.getOrPut(organId) { DomainCrtCache(application, organId) }
    }

    fun getApiStore(apiUrl: String): ReportEventCache {
        val normalized = apiUrl.removePrefix("https://").removePrefix("http://")
        return apiStores.getOrPut(normalized) { ReportEventCache(application, normalized) }
    }

}
