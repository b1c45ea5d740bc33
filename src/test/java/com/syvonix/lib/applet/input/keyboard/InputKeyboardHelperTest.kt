/*
 * Sends showKeyboard and updateInput page messages through an AppletPage and inspects the native
 * EditText they place over the page. The showKeyboard payload sets maxLength 4, a default value
 * and a cursor of -1. The tests check the text, the cursor, the events sent back to the page, and
 * that an update only reaches the input whose id matches.
 */
package com.syvonix.lib.applet.input.keyboard

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InputKeyboardHelperTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
    }

    /**
     * Walks the view tree depth first and collects every EditText, so single() below also proves
     * that only one input exists.
     */
    private fun View.editTexts(): List<EditText> = when (this) {
        is EditText -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).editTexts() }
        else -> emptyList()
    }

    /**
     * Only inputId and defaultValue vary; the truncation check relies on maxLength being 4.
     */
    private fun showKeyboard(inputId: Long, value: String) = """{"inputId":$inputId,"type":"text","maxLength":4,
        "password":false,"data":"","placeholder":"name","confirmHold":false,"confirmType":"done",
        "adjustPosition":true,"holdKeyboard":false,"defaultValue":"$value","cursor":-1,
        "placeholderStyle":{"fontSize":14,"fontWeight":"normal","color":"#999999"},
        "style":{"width":200,"height":40,"left":10,"top":20,"fontFamily":"","fontSize":16,"fontWeight":"normal",
        "color":"#000000","backgroundColor":"#ffffff","marginBottom":0,"textAlign":"left"}}"""

    @Test
    fun showKeyboardPutsANativeInputOverThePage() {
        page.send("showKeyboard", showKeyboard(5, "ab"))

        val input = page.view.editTexts().single()
        assertEquals("ab", input.text.toString())
        // A cursor of -1 puts the selection at the end of the default text, which is index 2 for
        // "ab".
        assertEquals(2, input.selectionStart)
        assertEquals(5L, page.lastPageEvent("custom_event_onKeyboardShow").getLong("inputId"))

        // Typing goes back to the page; maxLength cuts what goes past it.
        input.setText("abcdef")
        // Lets queued work run, so the length limit and the page event have taken effect before
        // the checks.
        page.harness.idle()
        // Six characters are cut to the first four: "abcdef" becomes "abcd".
        assertEquals("abcd", input.text.toString())
        assertEquals("abcd", page.lastPageEvent("custom_event_setKeyboardValue").getString("value"))
    }

    @Test
    fun updateInputChangesOnlyTheShownInput() {
        page.send("showKeyboard", showKeyboard(5, "ab"))
        val input = page.view.editTexts().single()

        // Id 6 matches no shown input, so the text stays "ab".
        page.send("updateInput", """{"inputId":6,"value":"other"}""")
        assertEquals("ab", input.text.toString())
        page.send("updateInput", """{"inputId":5,"value":"xy"}""")
        assertEquals("xy", input.text.toString())
    }
}
