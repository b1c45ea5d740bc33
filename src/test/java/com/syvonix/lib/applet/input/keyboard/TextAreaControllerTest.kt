/*
 * Checks that a textarea_showKeyboard call on an AppletPage answers with the inputId it was given.
 * It also checks that exactly one EditText is placed over the page, filled with the default value
 * and flagged as multi-line.
 */
package com.syvonix.lib.applet.input.keyboard

import android.text.InputType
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
class TextAreaControllerTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
    }

    /**
     * Collects EditTexts depth first, so single() also checks that exactly one editor was added.
     */
    private fun View.editTexts(): List<EditText> = when (this) {
        is EditText -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).editTexts() }
        else -> emptyList()
    }

    @Test
    fun textareaShowKeyboardPutsAMultiLineEditorOverThePage() {
        // invoke returns the call's result object, which is checked for the echoed inputId; this
        // payload's maxLength is -1.
        val result = page.invoke("textarea_showKeyboard", """{"inputId":9,"maxLength":-1,"data":"",
            "placeholder":"","adjustPosition":true,"holdKeyboard":false,"disableDefaultPadding":false,
            "fixed":false,"showConfirmBar":false,"autoHeight":false,"defaultValue":"line","cursor":-1,
            "placeholderStyle":{"fontSize":14,"fontWeight":"normal","color":"#999999"},
            "style":{"width":200,"height":80,"left":0,"top":0,"fontFamily":"","fontSize":16,"fontWeight":"normal",
            "color":"#000000","backgroundColor":"#ffffff","marginBottom":0,"textAlign":"left"}}""")

        assertEquals(9L, result.getLong("inputId"))
        val editor = page.view.editTexts().single()
        assertEquals("line", editor.text.toString())
        // Masks inputType down to the multi-line flag, so other input type bits do not affect the
        // check.
        assertEquals(InputType.TYPE_TEXT_FLAG_MULTI_LINE, editor.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE)
    }
}
