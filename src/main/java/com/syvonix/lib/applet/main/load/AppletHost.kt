/*
 * Defines the runtime that the loader exposes: the router, service view and downloader, lifecycle
 * callbacks forwarded from the activity, and ways to push events or JavaScript into a running
 * applet. FinAppletLoadEntry uses getRouter, getAppletStore, updateNavigation and setForeground.
 */
package com.syvonix.lib.applet.main.load

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.main.state.FinAppletStateManagerApi

interface AppletHost : OnEventListener {

    fun getRouter(): FinAppletStateManagerApi

    fun getDataStore(): ServiceView

    fun getAppletStore(): AppletDownloader

    fun showApplet(info: FinAppInfo)

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onDestroy()

    fun isRunning(info: FinAppInfo): Boolean

    fun onNewIntent(intent: Intent)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?)

    /**
     * block uses this host as its receiver, so it can call host members directly, and onFailed may
     * be omitted.
     */
    fun runIfInitialized(block: AppletHost.() -> Unit, onFailed: (() -> Unit)? = null)

    fun setLoadingState(loading: Boolean, errMsg: String)

    fun clearRuntime()

    /**
     * webViewId is an Int here, while sendWebEvent takes it as a String.
     */
    fun evaluateJs(event: String?, params: String?, webViewId: Int, callback: ValueCallback<String>?)

    fun setVisible(appId: String?, visible: Boolean)

    fun updateNavigation(isTransparentMenuButton: Boolean, hideHomeButton: Boolean)

    fun sendCallback(success: Boolean, event: String, params: String)

    fun setForeground(isForeground: Boolean)

    fun sendWebEvent(isService: Boolean, appId: String, webViewId: String)

    fun reload()

    fun dispatchEvent(event: String, params: String?)

    /**
     * When the caller omits timestamp, it defaults to the clock at the moment of the call, and
     * sync defaults to false.
     */
    fun onFinAppletEvent(event: String, params: String? = null,
                         timestamp: Long = System.currentTimeMillis(), sync: Boolean = false)
}
