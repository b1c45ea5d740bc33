/*
 * Tests the about page of the running applet. The more-menu helper starts AboutAppletActivity, and
 * the test builds the activity from that intent. It then checks which sections show for the info
 * set on AppletHolder.appInfo.
 */
package com.syvonix.lib.applet.modules.about

import android.view.View
import android.widget.TextView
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
class AboutAppletActivityTest {

    /**
     * JUnit makes a new instance, and so a new harness, for each test; tearDown finishes it.
     */
    private val harness = AppletApiHarness()

    @After
    fun tearDown() {
        harness.finish()
    }

    private fun openAbout(): AboutAppletActivity {
        MoreMenuHelper.goToAboutPage(harness.activity)
        // The helper only starts the activity; Robolectric records the intent, and setup builds
        // and resumes the activity from it.
        val intent = shadowOf(harness.application).nextStartedActivity
        return Robolectric.buildActivity(AboutAppletActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTheRunningAppletsInfo() {
        // Values set on AppletHolder.appInfo before opening are what the page reads.
        AppletHolder.appInfo.apply {
            appVersion = "1.2.3"
            appTag = listOf("tools", "news")
            privacySettingType = 1
        }

        val about = openAbout()

        assertEquals("Applet API test", about.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("1.2.3", about.findViewById<TextView>(R.id.tvVersion).text.toString())
        // The tags are joined with an ideographic comma, with no spaces.
        assertEquals("tools、news", about.findViewById<TextView>(R.id.tvAppTag).text.toString())
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.llTag).visibility)
        // No description is set here, so its row stays hidden.
        assertEquals(View.GONE, about.findViewById<View>(R.id.llDesc).visibility)
        // A privacySettingType of 1 shows the statement, checked here by its fixed opening text.
        assertTrue(about.findViewById<TextView>(R.id.tvPrivacyStatement).text.startsWith("本小程序开发者承诺"))
    }

    @Test
    fun hidesThePrivacySectionWhenTheAppletSetsNone() {
        AppletHolder.appInfo.privacySettingType = 0

        val about = openAbout()

        assertEquals(View.GONE, about.findViewById<View>(R.id.tvPrivacyStatementTitle).visibility)
        assertEquals(View.GONE, about.findViewById<View>(R.id.tvPrivacyStatement).visibility)
        // No tags are set in this test, so the tag row is hidden as well.
        assertEquals(View.GONE, about.findViewById<View>(R.id.llTag).visibility)
    }
}
