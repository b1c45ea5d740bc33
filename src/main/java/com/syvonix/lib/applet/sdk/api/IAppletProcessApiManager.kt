/*
 * Defines the API used inside an applet's own process. Unlike IAppletApiManager, its methods take
 * no appId. callInMainProcess and MainProcessCallHandler mirror callInAppletProcess and
 * AppletProcessCallHandler, sending calls the other way.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback

interface IAppletProcessApiManager {

    fun getCurrentAppletId(): String?
    fun getAppletInfo(): FinAppInfo?

    fun sendCustomEvent(params: String)
    fun getCurrentWebViewURL(callback: FinCallback<String?>)
    fun getCurrentWebViewUserAgent(callback: FinCallback<String>)

    fun callInMainProcess(
        name: String,
        params: String?,
        callback: FinCallback<String?>?
    )

    fun setMainProcessCallHandler(mainProcessCallHandler: MainProcessCallHandler)

    interface MainProcessCallHandler {
        fun onMainProcessCall(name: String, params: String?, callback: FinCallback<String?>?)
    }
}
