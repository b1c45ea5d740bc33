/*
 * Checks authorize. The first call for a known scope shows a dialog, and tapping allow stores the
 * answer, so getSetting lists it and later calls succeed without a dialog. An unknown scope fails
 * with a fixed message.
 */
package com.syvonix.lib.applet.api.scope

import android.view.View
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.model.Event
import com.syvonix.uniplugins_mopsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScopeApiTest {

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
    fun grantedScopeIsAskedOnceAndListedInTheSettings() {
        val id = applet.bridge.nextId()
        // Sent asynchronously, since the call cannot finish until the dialog is answered.
        applet.apiManager.invokeAsync(Event("authorize", """{"scope":"scope.camera"}""", id), applet.bridge)
        // Running the main looper lets the dialog appear before its button is clicked.
        applet.idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvAllow).performClick()
        assertEquals("authorize:ok", applet.bridge.await(id, 1000, applet).getString("errMsg"))
        assertTrue(applet.call("getSetting").getJSONObject("authSetting").getBoolean("scope.camera"))
        // The stored answer is given without asking again.
        assertEquals("authorize:ok", applet.call("authorize", """{"scope":"scope.camera"}""").getString("errMsg"))
    }

    @Test
    fun unknownScopeFails() {
        // The exact errMsg text is part of what is checked.
        assertEquals("authorize:fail invalid scope", applet.call("authorize", """{"scope":"scope.nothing"}""").getString("errMsg"))
    }
}
