package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ipc.FinAppAidlServer

/**
 * What an API needs from the manager that runs it: the running applet's config and info, and
 * calls into the host process's AIDL server.
 */
interface ApiListener {

    fun getAppConfig(): AppConfig

    fun getAppInfo(): FinAppInfo

    /**
     * Runs action with the host's AIDL server once it is connected.
     */
    fun invokeAidlServerApi(name: String, action: (FinAppAidlServer) -> Any?)

    /**
     * The same call, with the server as the receiver of action.
     */
    fun requestHostApi(name: String, action: FinAppAidlServer.() -> Any?)
}
