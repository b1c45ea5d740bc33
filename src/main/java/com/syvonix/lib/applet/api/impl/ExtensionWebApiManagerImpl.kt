/*
 * Holds the web-side extension APIs in a map keyed by name, with the same logic as the non-web
 * manager. registerApi files one IApi under each non-blank name from apis(), and unregisterApi
 * deletes those keys.
 */
package com.syvonix.lib.applet.api.impl

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager

internal class ExtensionWebApiManagerImpl : IExtensionWebApiManager {
    /**
     * Created lazily. getRegisteredApis hands out this same instance, not a copy.
     */
    private val apiMap: MutableMap<String, IApi> by lazy { mutableMapOf<String, IApi>() }

    override fun registerApi(api: IApi) {
        val apis = api.apis()
        if (apis.isNullOrEmpty()) {
            return
        }
        for (name in apis) {
            if (!name.isNullOrBlank()) {
                // Example: if two IApi instances both list "a", the second registration replaces
                // the first.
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
            apiMap.remove(name)
        }
    }

    override fun unregisterApis(apiList: List<IApi>) {
        // When nothing is registered, the list is not walked at all. An empty apiList simply loops
        // zero times.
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
