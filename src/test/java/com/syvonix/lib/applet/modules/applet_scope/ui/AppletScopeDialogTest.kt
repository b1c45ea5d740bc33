/*
 * Tests the permission-scope dialog, with requests made through AppletScopeManager or through
 * dialogs built directly. The test clicks allow or deny in the shown dialog and checks the answers
 * handed to the callbacks. An answer given once is reused without asking again, and requests for
 * one scope share a single dialog.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.widget.TextView
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.uniplugins_mopsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppletScopeDialogTest {

    private val harness = AppletApiHarness()
    /**
     * The manager is tied to the harness's activity and appId.
     */
    private val manager = AppletScopeManager(harness.activity, harness.appId)

    @After
    fun tearDown() {
        harness.finish()
    }

    private fun shownDialog(): Dialog {
        // Idling first lets a dialog posted to the main looper show before the latest dialog is
        // read.
        harness.idle()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Adapts a list to the callback interface, appending each allow or deny answer.
     */
    private fun recordTo(answers: MutableList<Boolean>) = object : AppletScopeRequestCallback {
        override fun allow(allow: Boolean) {
            answers += allow
        }
    }

    @Test
    fun askingForAScopeShowsTheDialogAndKeepsTheAnswer() {
        val answers = mutableListOf<Boolean>()
        manager.requestScope(AppletScopeBean.SCOPE_CAMERA) { answers += it }

        val dialog = shownDialog()
        assertEquals("Applet API test", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        dialog.findViewById<TextView>(R.id.tvAllow).performClick()
        harness.idle()

        assertEquals(listOf(true), answers)
        // Allowing also closes the dialog.
        assertFalse(dialog.isShowing)
        // The stored answer is given without a second dialog.
        manager.requestScope(AppletScopeBean.SCOPE_CAMERA) { answers += it }
        harness.idle()
        assertEquals(listOf(true, true), answers)
        // The latest dialog is still the first one, so the stored answer came without opening
        // another.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun requestsWaitingOnOneScopeShareOneDialogAndItsDenial() {
        val answers = mutableListOf<Boolean>()
        val bean = AppletScopeBean.getBean(harness.activity, AppletScopeBean.SCOPE_RECORD)!!
        AppletScopeDialog(harness.activity, bean, recordTo(answers)).show()
        val dialog = shownDialog()
        AppletScopeDialog(harness.activity, bean, recordTo(answers)).show()
        harness.idle()
        // The second show reuses the open dialog instead of stacking another.
        assertSame(dialog, ShadowDialog.getLatestDialog())

        dialog.findViewById<TextView>(R.id.tvDeny).performClick()

        // One deny reaches both waiting callbacks. No idle runs after the click, so the answers
        // are delivered by the click itself.
        assertEquals(listOf(false, false), answers)
    }
}
