/*
 * Keeps a name-to-handler table for extension APIs. Each IApi is filed under every non-blank name
 * its apis() returns, and unregistering removes those names again. getRegisteredApis returns the
 * live map itself, so callers see later registrations.
 */
package com.syvonix.lib.applet.api.impl

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager

internal class ExtensionApiManagerImpl : IExtensionApiManager {
    private val apiMap: MutableMap<String, IApi> by lazy { mutableMapOf<String, IApi>() }

    override fun registerApi(api: IApi) {
        val apis = api.apis()
        if (apis.isNullOrEmpty()) {
            return
        }
        for (name in apis) {
            if (!name.isNullOrBlank()) {
                // A duplicate name overwrites the earlier entry, so the last IApi registered under
                // that name wins.
                apiMap[name] = api
            }
        }
    }

    override fun registerApis(apiList: List<IApi>) {
        if (apiList.isEmpty()) {
            return
        }
        for (api in apiList) {
            registerApi(api)
        }
    }

    override fun unregisterApi(api: IApi) {
        if (apiMap.isEmpty()) {
            return
        }
        val apis = api.apis()
        if (apis.isNullOrEmpty()) {
            return
        }
        for (name in apis) {
            // Removal goes by name alone, so this also drops a name that a different IApi took
            // over later.
            apiMap.remove(name)
        }
    }

    override fun unregisterApis(apiList: List<IApi>) {
        if (apiMap.isEmpty()) {
            return
        }
        for (api in apiList) {
            unregisterApi(api)
        }
    }

    override fun getRegisteredApis(): Map<String, IApi> {
        return apiMap
    }
}
