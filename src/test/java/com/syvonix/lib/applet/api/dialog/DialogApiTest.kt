/*
 * Checks showModal and showActionSheet by driving their dialogs. Each helper makes the call
 * asynchronously, idles the looper so the dialog appears, and takes the latest dialog from
 * ShadowDialog. The test then clicks a view in it and awaits the answer under the call's id. The
 * modal tests cover the editable input and the cancel button; the sheet tests cover a tapped row,
 * the trailing cancel row and an empty item.
 */
package com.syvonix.lib.applet.api.dialog

import android.view.ViewGroup
import android.widget.EditText
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.widget.ModalDialog
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DialogApiTest {

    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        applet = AppletApiHarness()
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    /**
     * Returns the call id together with the dialog, so the test can click first and await the
     * answer afterwards. The cast fails if the latest dialog is not a ModalDialog.
     */
    private fun showModal(params: String): Pair<String, ModalDialog> {
        val id = applet.bridge.nextId()
        applet.apiManager.invokeAsync(com.syvonix.lib.applet.model.Event("showModal", params, id), applet.bridge)
        applet.idle()
        return id to ShadowDialog.getLatestDialog() as ModalDialog
    }

    @Test
    fun editableModalConfirmsWithTheEnteredText() {
        val (id, dialog) = showModal("""{"title":"T","editable":true}""")
        // dlg_input is the modal's editable field, and dlg_right_btn is the button that confirms
        // with its text.
        dialog.findViewById<EditText>(R.id.dlg_input).setText("typed")
        dialog.findViewById<android.view.View>(R.id.dlg_right_btn).performClick()
        // The click answers the call, and await waits up to 1000 ms for that answer.
        val result = applet.bridge.await(id, 1000, applet)
        assertTrue(result.getBoolean("confirm"))
        assertEquals("typed", result.getString("content"))
    }

    @Test
    fun cancelButtonReportsCancel() {
        val (id, dialog) = showModal("""{"title":"T","content":"c"}""")
        dialog.findViewById<android.view.View>(R.id.dlg_left_btn).performClick()
        val result = applet.bridge.await(id, 1000, applet)
        assertFalse(result.getBoolean("confirm"))
        assertTrue(result.getBoolean("cancel"))
        // A cancelled modal carries no content key at all, not even an empty one.
        assertFalse(result.has("content"))
    }

    /** Shows an action sheet and taps its row at [row] (the last row is the cancel entry). */
    private fun tapActionSheet(itemList: String, row: Int): JSONObject {
        val id = applet.bridge.nextId()
        applet.apiManager.invokeAsync(Event("showActionSheet", """{"itemList":$itemList}""", id), applet.bridge)
        applet.idle()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheet
        // The rows are the children of the first view under the sheet's content, in the order
        // shown. So row is a position on screen, not an index in itemList.
        val rows = sheet.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        rows.getChildAt(row).performClick()
        return applet.bridge.await(id, 1000, applet)
    }

    @Test
    fun actionSheetReportsTheTappedIndex() {
        // Row 1 of ["a","b"] is "b", so tapIndex is 1.
        assertEquals(1, tapActionSheet("""["a","b"]""", 1).getInt("tapIndex"))
    }

    @Test
    fun actionSheetCancelEntryCancels() {
        // Two items fill rows 0 and 1, so row 2 is the cancel entry. The call then answers cancel
        // instead of a tapIndex.
        assertEquals("showActionSheet:cancel", tapActionSheet("""["a","b"]""", 2).getString("errMsg"))
    }

    @Test
    fun anEmptyActionSheetItemKeepsTheOthersIndexes() {
        // "c" is the second row shown and stands at position 2 of itemList.
        assertEquals(2, tapActionSheet("""["a","","c"]""", 1).getInt("tapIndex"))
    }
}
