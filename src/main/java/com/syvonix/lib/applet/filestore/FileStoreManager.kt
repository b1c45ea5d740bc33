/*
 * Hands out stores bound to the application context. Three single stores are created lazily on
 * first access, and the domain and report stores are created once per key and then reused, so
 * every caller shares the same instance and its in-memory state.
 */
package com.syvonix.lib.applet.filestore

import android.app.Application

class FileStoreManager(
    private val application: Application
) {
    private val domainStores = mutableMapOf<String, DomainCrtStore>()
    private val reportStores = mutableMapOf<String, ReportEventStore>()

    val appletStore: AppletCacheStore by lazy {
        AppletCacheStore(application)
    }

    val usedAppletStore: UsedAppletStore by lazy {
        UsedAppletStore(application)
    }

    val renderingCacheStore: RenderingCacheStore by lazy {
        RenderingCacheStore(application)
    }

    fun getDomainStore(organId: String): DomainCrtStore {
        var store = domainStores[organId]
        if (store == null) {
            store = DomainCrtStore(application, organId)
            domainStores[organId] = store
        }
        return store
    }

    fun getReportStore(apiUrl: String): ReportEventStore {
        val domain = apiUrl
            .removePrefix("https://")
            .removePrefix("http://")
        var store = reportStores[domain]
        if (store == null) {
            store = ReportEventStore(application, domain)
            reportStores[domain] = store
        }
        return store
    }
}
