/*
 * Declares what the applet engine loader exposes while an applet loads and runs: the state
 * manager, a service view, the downloader, lifecycle and activity-result forwarding, script
 * evaluation, page and title updates, error display and event reporting. AppletLauncher reads
 * startupManager and downloader through it to start applets. On exit, AppletLauncher calls
 * onAppletInfoResult and setActive with false. The interface also extends OnEventListener, so one
 * object both receives events and reports them through onFinAppletEvent.
 */
package com.syvonix.lib.applet.main.loader

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.download.FinAppDownloader
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.state.FinAppletStateManagerApi
import com.syvonix.lib.applet.service.ServiceView

/**
 * @description 小程序引擎加载组件，集合了引擎加载时所需的各项能力
 */
interface AppletComponents : OnEventListener {

    val startupManager: FinAppletStateManagerApi

    val appletConfig: ServiceView

    @Suppress("EXPOSED_PROPERTY_TYPE")
    val downloader: FinAppDownloader

    fun launchApplet(finAppInfo: FinAppInfo)

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onDestroy()

    fun canOpenApplet(finAppInfo: FinAppInfo): Boolean

    fun onNewIntent(intent: Intent)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?)

    /**
     * Runs block with these components when they are initialized; onFailed defaults to null, so a
     * caller that passes nothing gets no failure notice.
     */
    fun runIfInitialized(block: (AppletComponents) -> Unit, onFailed: (() -> Unit)? = null)

    fun onNetworkStatusChange(isConnected: Boolean, networkType: String)

    fun reset()

    fun evaluateScript(
        event: String?, params: String?, viewId: Int,
        callback: ValueCallback<String>?
    )

    fun setPageVisible(pageParams: String?, flush: Boolean)

    /**
     * Exit passes false for both, so no update check result is sent.
     */
    fun onAppletInfoResult(
        hasDownloadedApplet: Boolean,
        needUpdate: Boolean
    )

    fun showError(hasDownloadedApplet: Boolean, title: String, message: String)

    fun setActive(hasDownloadedApplet: Boolean)

    fun showErrorDialog(hasDownloadedApplet: Boolean, title: String, message: String)

    fun dismiss()

    fun setTitle(params: String?)
    /**
     * The default for time is read at each call, so an event without an explicit time is stamped
     * when it is reported; isSync defaults to false.
     */
    fun onFinAppletEvent(
        event: String, params: String? = null,
        time: Long = System.currentTimeMillis(), isSync: Boolean = false
    )

    /**
     * Reports an event of one sub-package (params names it) through the components.
     */
    object FinAppletLoaderHelper {
        // needFilter is passed on as isSync, and time keeps its default, so the event is stamped
        // at the moment of this call.
        fun reportEvent(components: AppletComponents, event: String, params: String?, needFilter: Boolean) {
            components.onFinAppletEvent(event, params, isSync = needFilter)
        }
    }
}
