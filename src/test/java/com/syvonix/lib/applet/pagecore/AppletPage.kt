package com.syvonix.lib.applet.pagecore

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.AppletApiHarness
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * The first page of an applet started in FinAppHomeActivity (AppletApiHarness), opened by the
 * service's appLaunch route event. A component call goes in through the page's own invoke path,
 * PageView.onInvoke, as the page web view's bridge hands it on; the page answers by running a
 * script in its web view.
 */
class AppletPage(
    appConfigJson: String = """{"pages":["$PATH"]}""",
    appRuntimeDomain: String? = null,
    configure: FinAppConfig.Builder.() -> Unit = {}
) {

    val harness = AppletApiHarness(appRuntimeDomain = appRuntimeDomain, appConfigJson = appConfigJson, configure = configure)
    val container: AppletPageView
    val view: PageView

    init {
        // The service web view's start event (ServiceStartState) loads the app config; no
        // service script runs here, so the page is opened after the same step.
        harness.apiManager.getAppConfig().initConfig(harness.activity, harness.appId)
        harness.activity.finAppletContainer.onPageEvent(null, "appLaunch", """{"url":"$PATH"}""")
        harness.idle()
        container = harness.activity.finAppletContainer.getPageManager()!!.getCurrentPage()!!
        view = container.currentPageCore
    }

    /** The last script the page ran in its web view. */
    fun lastScript(): String = shadowOf(view.pageWebView).lastEvaluatedJavascript ?: ""

    /** Invokes a component event and returns nothing; read lastScript or the views. */
    fun send(event: String, params: String?, callbackId: String = CALLBACK_ID) {
        view.onInvoke(view.pageWebView, event, params, callbackId)
        harness.idle()
    }

    /** Invokes a component event and returns the result the page handed back for its callback. */
    fun invoke(event: String, params: String?): JSONObject {
        send(event, params)
        return callbackResult()
    }

    fun callbackResult(): JSONObject {
        val script = lastScript()
        val prefix = "javascript:FinChatJSBridge.invokeCallbackHandler($CALLBACK_ID,"
        assertTrue(script, script.startsWith(prefix))
        return JSONObject(script.removePrefix(prefix).removeSuffix(")"))
    }

    /** The params of the last event the page sent to its own web view, when it was [event]. */
    fun lastPageEvent(event: String): JSONObject {
        val script = lastScript()
        val prefix = "javascript:FinChatJSBridge.subscribeHandler('$event',"
        assertTrue(script, script.startsWith(prefix))
        return JSONObject(script.removePrefix(prefix).removeSuffix(")"))
    }

    fun finish() {
        harness.finish()
    }

    companion object {
        const val PATH = "pages/index/index"
        const val CALLBACK_ID = "7"
    }
}
