/*
 * Checks when checkIsOpenAccessibility reports open by changing the shadowed AccessibilityManager
 * between two calls.
 */
package com.syvonix.lib.applet.api.device

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessibilityApiTest {

    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        applet = AppletApiHarness()
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    @Test
    fun openOnlyWithTouchExplorationAndASpokenService() {
        val manager = shadowOf(applet.activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
        // An enabled manager alone is not enough, so open stays false.
        manager.setEnabled(true)
        assertFalse(applet.call("checkIsOpenAccessibility").getBoolean("open"))
        manager.setTouchExplorationEnabled(true)
        // With touch exploration on and one service giving spoken feedback, open becomes true; the
        // test does not show whether either condition alone would be enough.
        manager.setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply {
            feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN
        }))
        assertTrue(applet.call("checkIsOpenAccessibility").getBoolean("open"))
    }
}
