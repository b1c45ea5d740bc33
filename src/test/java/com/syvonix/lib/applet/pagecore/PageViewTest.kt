/*
 * Checks how an applet page answers page API calls under Robolectric. Each test drives a fresh
 * AppletPage through invoke, which returns a JSON object read by its errMsg, and reads the scripts
 * the page's web view ran. Those scripts come from the ScriptRecordingWebView shadow named in
 * @Config. The cache tests save or ask for a cache by path and expect an
 * onInitialRenderingCacheReady event; the orientation test reads the harness activity's requested
 * orientation; the share test publishes a page event and searches every other web view in the
 * window for the service-side script. tearDown finishes the page after each test.
 */
package com.syvonix.lib.applet.pagecore

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class PageViewTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
    }

    /**
     * Reads the page web view's recorded scripts; this works only because the shadow class is
     * installed for this test class, otherwise the cast in ScriptRecordingWebView.of fails.
     */
    private fun scripts() = ScriptRecordingWebView.of(page.view.pageWebView).scripts

    @Test
    fun theInitialRenderingCacheIsSavedAndHandedBackToThePage() {
        // The raw string yields "path":"<PATH>" with its quotes, so it drops into both JSON bodies
        // below unchanged.
        val path = """"path":"${AppletPage.PATH}""""
        assertEquals("saveInitialRenderingCache:ok",
            page.invoke("saveInitialRenderingCache", """{$path,"data":"{\"html\":\"<b>1</b>\"}"}""").getString("errMsg"))

        // Drops the scripts the save call produced, so first() below is the script that answers
        // the get call.
        scripts().clear()
        assertEquals("getInitialRenderingCache:ok", page.invoke("getInitialRenderingCache", "{$path}").getString("errMsg"))
        assertEquals(
            """javascript:FinChatJSBridge.subscribeHandler('onInitialRenderingCacheReady',{"html":"<b>1</b>"})""",
            scripts().first()
        )
    }

    @Test
    fun thePageTurnsTheScreenAndAnUnknownOrientationLocksItToPortraitAndFails() {
        val activity = page.harness.activity
        assertEquals("setPageOrientation:ok", page.invoke("setPageOrientation", """{"orientation":"landscape"}""").getString("errMsg"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.requestedOrientation)

        // An orientation that isn't recognised still changes the activity: it is locked to
        // portrait, and the call reports fail.
        assertEquals("setPageOrientation:fail", page.invoke("setPageOrientation", """{"orientation":"up"}""").getString("errMsg"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun aPageWithoutACacheGetsNull() {
        // A path with nothing saved under it gets a null payload in the event.
        page.invoke("getInitialRenderingCache", """{"path":"pages/other/other"}""")

        assertEquals("javascript:FinChatJSBridge.subscribeHandler('onInitialRenderingCacheReady',null)", scripts().first())
    }

    /**
     * Collects web views depth-first through ViewGroup children; a WebView is returned as itself,
     * without its children being searched.
     */
    private fun View.webViews(): List<WebView> = when (this) {
        is WebView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).webViews() }
        else -> emptyList()
    }

    @Test
    fun aSharedPageReachesTheServiceAsOnShareAppMessage() {
        page.view.onPublish(page.view.pageWebView, "custom_event_PAGE_SHARE", """{"from":"menu"}""", "[1]")
        // Runs pending work before the window is searched, because the assertion expects the
        // service script to be there already.
        page.harness.idle()

        // Every web view in the window except the page's own counts as the service side; if none
        // matches, the assertion message prints all their scripts.
        val others = page.harness.activity.window.decorView.webViews().filter { it !== page.view.pageWebView }
        val toService = others.flatMap { ScriptRecordingWebView.of(it).scripts }
        assertTrue(toService.toString(), toService.any { it.contains("onShareAppMessage") && it.contains(""""from":"menu"""") })
    }
}
