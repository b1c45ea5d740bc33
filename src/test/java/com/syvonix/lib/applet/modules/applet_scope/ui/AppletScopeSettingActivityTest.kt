/*
 * Tests the scope settings page opened from the more menu. A stored answer makes the list one item
 * long and fills the hint with the non-empty text naming the applet. With no stored answers, the
 * list is empty and the hint uses the empty text.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.uniplugins_mopsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppletScopeSettingActivityTest {

    /**
     * JUnit makes a new instance, and so a new harness, for each test; tearDown finishes it.
     */
    private val harness = AppletApiHarness()

    @After
    fun tearDown() {
        harness.finish()
    }

    private fun openSettings(): AppletScopeSettingActivity {
        MoreMenuHelper.goToSettingPage(harness.activity)
        // goToSettingPage only starts the activity; the recorded intent is used to build and
        // resume it.
        val intent = shadowOf(harness.application).nextStartedActivity
        return Robolectric.buildActivity(AppletScopeSettingActivity::class.java, intent).setup().get()
    }

    @Test
    fun listsTheScopesTheAppletWasAnswered() {
        val manager = AppletScopeManager(harness.activity, harness.appId)
        // getBean gives a non-null bean for the camera scope. Marking it enabled and storing it
        // through updateAppletScope gives the one entry the page lists.
        val camera = AppletScopeBean.getBean(harness.activity, AppletScopeBean.SCOPE_CAMERA)!!.apply { enable = true }
        manager.updateAppletScope(camera)

        val settings = openSettings()
        assertEquals(1, settings.findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount)
        // The expected hint is the formatted string resource with the applet's name as the harness
        // sets it.
        assertEquals(
            settings.getString(R.string.fin_applet_applet_scope_not_empty, "Applet API test"),
            settings.findViewById<TextView>(R.id.tvHint).text.toString()
        )
    }

    @Test
    fun withNoAnsweredScopeTheHintSaysSo() {
        val settings = openSettings()

        // With nothing stored, the adapter is empty and the hint uses the empty string resource.
        assertEquals(0, settings.findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount)
        assertEquals(
            settings.getString(R.string.fin_applet_applet_scope_empty, "Applet API test"),
            settings.findViewById<TextView>(R.id.tvHint).text.toString()
        )
    }
}
