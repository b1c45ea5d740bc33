/*
 * Tests the more menu opened from the navigation bar's more button: which built-in and
 * host-registered items it lists, and where a tap on each one leads. The menu talks to the applet
 * through the service web view. The tests read the last script evaluated there and answer through
 * that script's callback, as the applet's JS would. Host items come from a replacement
 * IAppletHandler. tearDown restores the default handler and clears the stored menu info so that
 * state does not carry into the next test. Each interaction is followed by one second of
 * main-looper time.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.syvonix.lib.applet.api.impl.DefaultAppletHandler
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.debug.AppletDebugStore
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.pagecore.AppletPage
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoreMenuViewTest {

    private val page = AppletPage()
    /**
     * The getter reads the harness's activity on every access.
     */
    private val activity get() = page.harness.activity

    @After
    fun tearDown() {
        // The handler and the menu info are reset before the page is finished.
        FinAppClient.appletApiManager.setAppletHandler(DefaultAppletHandler())
        FinAppDataSource.setMenuInfo(null)
        page.finish()
    }

    private fun <T : View> View.find(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this)!!)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).find(type) }
        else -> emptyList()
    }

    private fun idle() {
        // A full second of looper time also covers work that is posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun tapMore() {
        // The more button of the first bar in the container.
        page.container.find(NavigationBar::class.java).first().findViewById<View>(R.id.btn_more).performClick()
        idle()
    }

    /** The service web view, where the menu asks the applet's JS and sends it events. */
    private fun serviceWebView(): WebView {
        val service: ServiceView = activity.finAppletContainer.finAppletLoader.appletConfig
        // Reflection reads the backing delegate of a Kotlin lazy property, named with the
        // "$delegate" suffix. Reading value creates the web view if it does not exist yet.
        val lazy = ServiceView::class.java.getDeclaredField("mServiceWebView\$delegate").apply { isAccessible = true }.get(service) as Lazy<*>
        return lazy.value as WebView
    }

    /**
     * Gives an empty string when no script has run, so contains and startsWith fail with a message
     * instead of on null.
     */
    private fun lastServiceScript(): String = shadowOf(serviceWebView()).lastEvaluatedJavascript ?: ""

    /** Answers the applet's last question as its JS would. */
    private fun appletAnswers(value: String) {
        // Only the callback of the last evaluated script is answered, so this must run before any
        // other script is evaluated on the service web view.
        shadowOf(serviceWebView()).lastEvaluatedJavascriptCallback.onReceiveValue(value)
        idle()
    }

    /** Opens the menu; the applet allows forwarding when asked. */
    private fun openMenu() {
        tapMore()
        // Opening the menu first asks the applet onShareAppMessage with isCheck true. Answering
        // "true" allows forwarding, so the forward item is listed.
        assertTrue(lastServiceScript(), lastServiceScript().contains("'onShareAppMessage',{\"isCheck\":true}"))
        appletAnswers("true")
    }

    /**
     * The texts of every TextView under the given list, in view order.
     */
    private fun titles(listId: Int): List<String> =
        page.container.findViewById<ViewGroup>(listId).find(TextView::class.java).map { it.text.toString() }

    private fun tap(title: String) {
        // The label must have the tvTitle id and exactly this text; first() throws when no label
        // matches.
        val label = page.container.find(TextView::class.java).first { it.id == R.id.tvTitle && it.text.toString() == title }
        // Walks up the parents from the label to its flRoot ancestor and clicks that ancestor; a
        // label with no such ancestor makes first() throw.
        generateSequence(label as View) { it.parent as? View }.first { it.id == R.id.flRoot }.performClick()
        idle()
    }

    /**
     * Every handler call except the two overrides is delegated to a DefaultAppletHandler. clicks
     * defaults to a new list when the caller does not read it.
     */
    private fun hostRegisters(vararg items: MoreMenuItem, clicks: MutableList<String> = mutableListOf()) {
        FinAppClient.appletApiManager.setAppletHandler(object : IAppletHandler by DefaultAppletHandler() {
            override fun getRegisteredMoreMenuItems(appId: String) = items.toList()

            override fun onRegisteredMoreMenuItemClicked(
                appId: String, path: String, menuItemId: String, title: String?, bitmap: Bitmap?,
                callback: IAppletHandler.IAppletCallback
            ) {
                // The title is parsed as JSON and its appId is recorded; a null title throws
                // inside the click.
                clicks += "$appId $path $menuItemId ${JSONObject(title!!).getString("appId")}"
            }
        })
    }

    @Test
    fun theCapsulesMoreButtonOpensAndClosesTheMenu() {
        // A second tap on the same button closes the menu again.
        tapMore()
        assertEquals(true, page.container.moreMenuShown)

        tapMore()
        assertEquals(false, page.container.moreMenuShown)
    }

    @Test
    fun theBuiltInItemsShareAndOpenTheirScreens() {
        openMenu()
        val forward = activity.getString(R.string.fin_applet_more_menu_forward)
        val setting = activity.getString(R.string.fin_applet_more_menu_setting)
        val feedback = activity.getString(R.string.fin_applet_more_menu_feedback_and_complaint)
        // With the default handler and forwarding allowed, the built-in list is forward, setting
        // and feedback, in that order.
        assertEquals(listOf(forward, setting, feedback), titles(R.id.rvInnerMenuItems))

        tap(forward)
        // Forward sends onShareAppMessage to the applet with from set to menu.
        assertTrue(lastServiceScript(), lastServiceScript().contains("'onShareAppMessage',{") && lastServiceScript().contains("\"from\":\"menu\""))
        tap(setting)
        // nextStartedActivity takes each started activity off the queue, so each check reads the
        // activity started by the tap just before it.
        assertEquals(AppletScopeSettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        tap(feedback)
        assertEquals(WebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The about row is not part of the item list, so it is clicked directly by its id.
        page.container.findViewById<View>(R.id.rlAboutApplet).performClick()
        assertEquals(AboutAppletActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theHostsItemsAreListedAndATapGoesToTheHostOrToTheApplet() {
        val clicks = mutableListOf<String>()
        // The COMMON item goes to the host handler when tapped, and the ON_MINI_PROGRAM item goes
        // to the applet.
        hostRegisters(
            MoreMenuItem("host1", "Host item", MoreMenuType.COMMON),
            MoreMenuItem("own1", "Applet item", MoreMenuType.ON_MINI_PROGRAM),
            clicks = clicks
        )
        openMenu()
        assertEquals(listOf("Host item", "Applet item"), titles(R.id.rvRegisterMenuItems))

        tap("Host item")
        val appId = page.harness.appId
        // The recorded line is the appId, the page path, the item id, and the appId parsed from
        // the title JSON.
        assertEquals(listOf("$appId ${page.container.pagePath} host1 $appId"), clicks)

        tap("Applet item")
        // A tap on the ON_MINI_PROGRAM item reaches the applet as an onMenuButtonList event that
        // carries its menuId.
        assertTrue(lastServiceScript(), lastServiceScript().startsWith("javascript:ServiceJSBridge.subscribeHandler('onMenuButtonList',"))
        assertTrue(lastServiceScript(), lastServiceScript().contains("\"menuId\":\"own1\""))
    }

    @Test
    fun theStoresMenuInfoOrdersAndNamesTheHostsItemsAndTheAppletPicksItsOwn() {
        hostRegisters(
            MoreMenuItem("a", "A", MoreMenuType.COMMON),
            MoreMenuItem("b", "B", MoreMenuType.ON_MINI_PROGRAM),
            MoreMenuItem("c", "C", MoreMenuType.ON_MINI_PROGRAM)
        )
        // The store's applet info as the loader hands it to the container.
        val info = activity.finAppletContainer.mFinAppInfo
        // The store lists c, b and a in that order, and gives names only to c and a.
        info.info = mapOf("finStoreApp" to """{"appId":"${page.harness.appId}","customData":{"menuInfo":{"list":[
            {"id":"c","name":"C by store"},{"id":"b"},{"id":"a","name":"A by store"}]}}}""")
        activity.finAppletContainer.updateFinAppInfo(info, false)

        openMenu()
        // The applet is asked only about b and c, the two ON_MINI_PROGRAM items.
        assertTrue(lastServiceScript(), lastServiceScript().contains("'onMenuButtonList',{\"menuIds\":[\"b\",\"c\"]}"))
        // The applet hides b with false and keeps c with true.
        appletAnswers("""[{"menuId":"b","value":false},{"menuId":"c","value":true}]""")

        // The result is c then a: store order wins over registration order, store names replace
        // titles, and b is dropped by the applet's false.
        assertEquals(listOf("C by store", "A by store"), titles(R.id.rvRegisterMenuItems))
    }

    @Test
    fun aTrialAppletsDebugItemTurnsDebugModeOn() {
        // Setting the app type to trial before opening the menu adds the debug item.
        activity.finAppletContainer.mFinAppInfo.appType = "trial"
        openMenu()

        // The debug item's title is the string resource formatted with the argument as shown.
        tap(activity.getString(R.string.fin_applet_more_menu_applet_debug, "打开"))

        // The debug store for this activity and appId must now report itself enabled, and a toast
        // is expected to confirm it.
        assertTrue(AppletDebugStore(activity, page.harness.appId).isEnabled())
        assertEquals(activity.getString(R.string.fin_applet_debug_mode, "启用"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTrialAppletsDebugItemIsListedWhenTheAppletHasShownItsShareMenu() {
        activity.finAppletContainer.mFinAppInfo.appType = "trial"
        // The share menu is shown through a harness call, and the menu is opened without answering
        // the isCheck question; forward is still listed first.
        page.harness.call("showShareMenu")
        tapMore()

        val forward = activity.getString(R.string.fin_applet_more_menu_forward)
        val debug = activity.getString(R.string.fin_applet_more_menu_applet_debug, "打开")
        assertEquals(forward, titles(R.id.rvInnerMenuItems).first())
        assertEquals(debug, titles(R.id.rvInnerMenuItems).last())
    }
}
