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

    /**
     * AppletLauncher drives every launch mode through this manager.
     */
    val startupManager: FinAppletStateManagerApi

    val appletConfig: ServiceView

    /**
     * Used to look up a stored applet record by appId and appType before a cold start.
     */
    @Suppress("EXPOSED_PROPERTY_TYPE")
    val dbHelper: FinAppDownloader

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
     * Runs block with these components. onFailed is optional and defaults to null.
     */
    fun runIfInitialized(block: (AppletComponents) -> Unit, onFailed: (() -> Unit)? = null)

    fun updateState(active: Boolean, stateTag: String)

    fun reset()

    fun evaluateScript(
        webViewInstanceId: String?, script: String?, webviewId: Int,
        callback: ValueCallback<String>?
    )

    fun setPageVisible(webViewInstanceId: String?, isVisible: Boolean)

    /**
     * Exit passes false for both, which hides the navigation bar and the loading dialog.
     */
    fun updateNavigation(
        navigationBar: Boolean,
        showLoadingDialog: Boolean
    )

    fun notifyResult(success: Boolean, onResult: String, data: String)

    fun setActive(active: Boolean)

    fun notifyEvent(forceOnSync: Boolean, event: String, param: String)

    fun dismiss()

    fun setTitle(title: String?)
    /**
     * The defaults are evaluated at each call: time is the current millis and isSync is false.
     */
    fun onFinAppletEvent(
        event: String, params: String? = null,
        time: Long = System.currentTimeMillis(), isSync: Boolean = false
    )

    /**
     * Reports an event of one sub-package (params names it) through the components.
     */
    object FinAppletLoaderHelper {
        fun reportEvent(components: AppletComponents, event: String, params: String?, needFilter: Boolean) {
            components.onFinAppletEvent(event, params, isSync = needFilter)
        }
    }
}
