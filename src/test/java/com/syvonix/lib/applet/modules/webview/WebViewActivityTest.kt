/*
 * Opens WebViewActivity from an applet harness, once through the more menu's feedback entry and
 * once with inline HTML and an empty URL, and reads what the shadowed web view loaded.
 */
package com.syvonix.lib.applet.modules.webview

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.uniplugins_mopsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    private val harness = AppletApiHarness()

    @After
    fun tearDown() {
        harness.finish()
    }

    /**
     * Collects this view and every descendant that is an instance of type, depth first, so the web
     * view is found however deep the layout nests it.
     */
    private fun <T : View> View.find(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this)!!)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).find(type) }
        else -> emptyList()
    }

    @Test
    fun feedbackMenuOpensTheStoresFeedbackPage() {
        MoreMenuHelper.goToFeedbackPage(harness.activity)
        // The started intent is read from the application's shadow and replayed into a fresh
        // activity.
        val intent = shadowOf(harness.application).nextStartedActivity
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()

        val web = screen.findViewById<View>(R.id.finAppletWebView).find(WebView::class.java).single()
        val url = shadowOf(web).lastLoadedUrl
        val apiServer = AppletHolder.finAppInfo.finStoreConfig.apiServer
        // The URL must start with the store's API server, the feedback page path and the harness
        // applet's appId; the assertion message prints the URL on failure.
        assertTrue(url, url.startsWith("$apiServer/mop/scattered-page/#/feedback?appId=applet-api-test&"))
    }

    @Test
    fun withoutAUrlTheScreenShowsTheGivenHtml() {
        WebViewActivity.start(harness.activity, "", "Guide", data = "<p>guide</p>")
        val intent = shadowOf(harness.application).nextStartedActivity
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()

        val web = screen.findViewById<View>(R.id.finAppletWebView).find(WebView::class.java).single()
        assertEquals("<p>guide</p>", shadowOf(web).lastLoadDataWithBaseURL.data)
    }
}
