package com.syvonix.lib.applet.pagecore

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.page.view.webview.FinPageWebView

/**
 * JS handler of one page web view: publish and invoke calls from the page go to the registered
 * view listeners, and callbacks are run back in the page.
 */
class PageJsBridge(private val webView: FinPageWebView) : IBridge {

    interface PageViewListener {
        fun publish(webView: FinPageWebView, event: String?, params: String?, viewIds: String?)

        fun invoke(webView: FinPageWebView, event: String?, params: String?, callbackIds: String?)
    }

    private val listeners = ArrayList<PageViewListener>()

    fun addViewListener(listener: PageViewListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun publish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(TAG, "publish event=$event params=$params viewIds=$viewIds")
        // These two events also mark the web view's readiness before they are passed on.
        if ("custom_event_DOMContentLoaded" == event) {
            webView.setDomContentLoaded(true)
        } else if ("custom_event_viewReady" == event) {
            webView.setViewReady(true)
        }
        ArrayList(listeners).forEach { it.publish(webView, event, params, viewIds) }
    }

    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "invoke event=$event params=$params callbackId=$callbackId")
        ArrayList(listeners).forEach { it.invoke(webView, event, params, callbackId) }
    }

    /**
     * The page has no synchronous calls; this always returns null.
     */
    override fun invoke(event: String?, params: String?): String? = null

    override fun callback(callbackId: String?, result: String?) {
        webView.loadJavaScript("javascript:FinChatJSBridge.invokeCallbackHandler($callbackId,$result)")
    }

    override fun webPublish(event: String?, params: String?, viewIds: String?) {
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
    }

    override fun webCallback(callbackId: String?, result: String?) {
    }

    companion object {
        private const val TAG = "PageJsBridge"
    }
}
