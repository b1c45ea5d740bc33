/*
 * Runs an in-page debug console overlay for an applet: a floating button that, when tapped,
 * creates a web view once and loads a small HTML page pointing at console.js in the framework
 * directory. Later taps only reshow that web view and send it a show event. Page events reach the
 * console through handleSubscribe, which forwards them as JavaScript calls, and the console talks
 * back through a bridge that relays publishes to the activity and handles a hide request. The
 * container's vertical offset follows the navigation style and orientation. canShow requires both
 * debug mode and the console.js file.
 */
package com.syvonix.lib.applet.page.view.console

import android.content.res.Configuration
import android.view.View
import com.syvonix.lib.applet.debug.AppletDebugChecker
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.ParamUtils
import com.syvonix.lib.applet.ext.screen.getScreenOrientation
import com.syvonix.lib.applet.ui.getStatusBarHeight
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.xlog.FLog
import org.json.JSONObject
import java.io.File

class VConsoleManager(private val activity: FinAppHomeActivity) {

    /**
     * The container starts hidden, and its button is the only entry point to show().
     */
    private val consoleContainer = VConsoleLayout(activity).apply {
        visibility = View.GONE
        vConsoleBtn.setOnClickListener {
            show()
        }
    }

    /**
     * pageOffsetY is read once, on the first "custom" offset calculation, and the cached value is
     * reused after that.
     */
    private val navigationBarHeightLazy = lazy { activity.finAppletContainer.pageOffsetY }

    /**
     * Set only by showContainer, so restoreContainer cannot reveal a container that was never
     * explicitly shown.
     */
    private var visibleRequested = false
    /**
     * Makes sure the show event is sent only for the first initLogs event.
     */
    private var logsInitialized = false
    private var navigationStyle = "default"

    private fun getNavigationBarHeight(): Int {
        return navigationBarHeightLazy.value
    }

    private fun loadConsoleJs() {
        FLog.d(TAG, "loadConsoleJs")
        val baseUrl = "file://${ConsoleHelper.resolveConsoleDir(activity)}"
        val data = """<!DOCTYPE html><html><head><meta name="content-type" content="text/html; charset=utf-8"><meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no, viewport-fit=cover"><script charset="utf-8" src="console.js" type="text/javascript"></script></head><body></body></html>"""
        // The relative src="console.js" resolves against baseUrl, which ends in a separator.
        consoleContainer.vConsoleWebView?.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null)
    }

    private val bridge: IBridge = object : IBridge {

        // The console's own viewId is passed as the source, and the viewIds argument is ignored.
        override fun publish(event: String?, params: String?, viewIds: String?) {
            FLog.d(TAG, "publish(), event=$event, params=$params, viewIds=$viewIds")
            consoleContainer.vConsoleWebView?.let {
                activity.subscribeHandler(event, params, it.viewId, null)
            }
        }

        override fun invoke(event: String?, params: String?, callbackId: String?) {
            // Only "hideVConsole" is acted on, and callbackId is not used.
            if (event == "hideVConsole") {
                hide()
            }
        }

        override fun invoke(event: String?, params: String?): String? = null

        override fun callback(params: String?, success: String?) {
        }

        override fun webPublish(event: String?, params: String?, viewIds: String?) {
        }

        override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        }

        override fun webCallback(params: String?, success: String?) {
        }
    }

    private fun applyContainerOffset(displayOrientation: Int, setVisibility: Boolean) {
        when (navigationStyle) {
            "default" -> {
                consoleContainer.setKeyboardHeight(0, setVisibility)
            }
            "custom" -> {
                // With a bar height of 88 and a status bar of 24, portrait gives an offset of
                // 112 and other orientations give 88.
                var offset = getNavigationBarHeight()
                if (displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    offset += getStatusBarHeight(activity)
                }
                consoleContainer.setKeyboardHeight(offset, setVisibility)
            }
            else -> {
                // Any unrecognised style, for example: a status bar of 24 gives 24 in portrait and
                // 0 in landscape.
                var offset = 0
                if (displayOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    offset += getStatusBarHeight(activity)
                }
                consoleContainer.setKeyboardHeight(offset, setVisibility)
            }
        }
    }

    /**
     * The event name is quoted in the script but arg is inserted raw, so arg must already be a
     * valid JavaScript expression, such as a JSON string.
     */
    private fun dispatchToWebView(event: String?, arg: String?) {
        consoleContainer.vConsoleWebView?.let { vConsoleWebView ->
            val js = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)",
                    event, arg)
            vConsoleWebView.loadJavaScript(js)
        }
    }

    private fun show() {
        FLog.i(TAG, "show")
        consoleContainer.vConsoleBtn.visibility = View.GONE
        // On the first tap the page has not loaded yet, so no show event can be handled. The show
        // event is sent later, when the console reports custom_event_initLogs.
        if (consoleContainer.vConsoleWebView == null) {
            val webView = consoleContainer.createVConsoleWebView()
            webView.setJsHandler(bridge)
            loadConsoleJs()
        } else {
            sendShowEvent()
        }
    }

    private fun hide() {
        FLog.i(TAG, "hide")
        consoleContainer.vConsoleBtn.visibility = View.VISIBLE
        consoleContainer.vConsoleWebView?.visibility = View.GONE
    }

    private fun sendShowEvent() {
        // The web view is made visible before the {"method":"show"} event is dispatched to it.
        consoleContainer.vConsoleWebView?.visibility = View.VISIBLE

        val json = JSONObject()
        json.put("method", "show")
        val event = json.toString()
        dispatchToWebView("onVConsoleEvent", event)
    }

    fun setNavigationStyle(navigationStyle: String) {
        this.navigationStyle = navigationStyle
        // The offset is recalculated immediately with the current orientation, and
        // visibleRequested is passed as the visibility flag.
        applyContainerOffset(activity.getScreenOrientation(), visibleRequested)
    }

    fun applyOffset(displayOrientation: Int) {
        applyContainerOffset(displayOrientation, false)
        // The visibility flag is always false here, and the container's position is reset after
        // the offset changes.
        consoleContainer.resetPosition()
    }

    // Returns true only when the console web view is the sole target of the event.
    fun handleSubscribe(event: String?, param: String?, viewIds: String?): Boolean {
        // Returns false while the console web view has not been created yet.
        val vConsoleWebView = consoleContainer.vConsoleWebView ?: return false
        val ids = ParamUtils.parseViewIds(viewIds)
        if (!ids.contains(vConsoleWebView.viewId)) {
            return false
        }
        FLog.d(TAG, "subscribeHandler, event=$event, params=$param, viewIds=$viewIds")
        dispatchToWebView(event, param)
        if (event == "custom_event_initLogs" && logsInitialized.not()) {
            logsInitialized = true
            sendShowEvent()
        }
        // For example, with viewIds parsed as [5, 7] and console id 5, the event is dispatched but
        // false is returned, so the caller still delivers it to view 7.
        return ids.size == 1
    }

    fun getContainerView(): View = consoleContainer

    fun showContainer() {
        visibleRequested = true
        consoleContainer.visibility = View.VISIBLE
    }

    fun restoreContainer() {
        if (visibleRequested) {
            consoleContainer.visibility = View.VISIBLE
        }
    }

    fun hideContainer() {
        // INVISIBLE keeps the layout space, and visibleRequested stays true, so restoreContainer
        // brings the container back.
        consoleContainer.visibility = View.INVISIBLE
    }

    companion object ConsoleHelper {

        private const val TAG = "VConsoleManager"

        private fun resolveConsoleDir(activity: FinAppHomeActivity): String {
            val finAppInfo = activity.finAppletContainer.mFinAppInfo
            val dir = StorageUtil.getFrameworkDir(activity, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion)
            return "${dir.absolutePath}${File.separator}"
        }

        /**
         * Relies on resolveConsoleDir ending in a separator.
         */
        private fun hasConsoleFile(activity: FinAppHomeActivity) = File("${resolveConsoleDir(activity)}console.js").exists()

        fun canShow(activity: FinAppHomeActivity): Boolean {
            with(activity.finAppletContainer) {
                // The console is offered only when debug is enabled for this app and console.js
                // exists on disk.
                return AppletDebugChecker.isDebugEnabled(activity, mFinAppConfig, appId) && hasConsoleFile(activity)
            }
        }

    }

}
