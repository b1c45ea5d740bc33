/*
 * Has the same register, unregister and lookup shape as IExtensionApiManager, but is a separate
 * interface, so each API must be registered with the manager that matches its use.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.IApi

/**
 * ApiManager Api管理
 */
interface IExtensionWebApiManager {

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
