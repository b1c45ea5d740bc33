/*
 * Keeps a registry of IApi extensions, added or removed one at a time or as a list.
 * getRegisteredApis exposes the current set as a map keyed by String.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.IApi

interface IExtensionApiManager {

    /**
     * 注册一个Api
     */
    fun registerApi(api: IApi)

    /**
     * 批量注册Api
     */
    fun registerApis(apiList: List<IApi>)

    /**
     * 注销一个Api
     */
    fun unregisterApi(api: IApi)

    /**
     * 批量注销Api
     */
    fun unregisterApis(apiList: List<IApi>)

    fun getRegisteredApis(): Map<String, IApi>

}
