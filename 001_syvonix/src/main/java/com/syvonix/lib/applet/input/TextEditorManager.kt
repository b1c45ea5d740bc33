/*
 * Routes page-level input calls to one of two lazily created editors that share the same layout: a
 * KeyboardAdapter for INPUT fields and a TextAreaController for text areas. The current
 * TextAreaEditText, replaced through setEditText, decides which editor gets orientation and
 * keyboard-height callbacks. Those callbacks arrive only between onResume and onPause or
 * onDestroy, which add this object to, and remove it from, the page's keyboard height provider.
 */
package com.syvonix.lib.applet.input

import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.pagecore.PageCore
import com.syvonix.lib.applet.utils.hideKeyboard
internal class TextEditorManager(
    private val activity: FinAppHomeActivity,
    private val pageCore: PageCore,
    textEditorLayout: FrameLayout
) : EditorPage {

    /**
     * Starts as a fresh TextAreaEditText built on the activity until setEditText replaces it; its
     * type and validity are read on every callback.
     */
    private var editText: TextAreaEditText = TextAreaEditText(activity)

    private val input by lazy {
        KeyboardAdapter(activity, pageCore, textEditorLayout)
    }

    private val textArea by lazy {
        TextAreaController(activity, pageCore, textEditorLayout)
    }

    private val editor: TextEditor
        get() = when (editText.type) {
            TextAreaEditText.InputType.INPUT -> input
            else -> textArea
        }

    override fun getEditText(): TextAreaEditText {
        return editText
    }

    override fun getInputTime(): Long {
        return editText.inputId
    }

    override fun onOrientationChanged(width: Int, height: Int) {
        FinAppTrace.d(TAG, "onOrientationChanged ${width}, ${height}")
        notifyEditor { onConfirmAction(width, height) }
    }

    override fun onKeyboardHeightChanged(height: Int, windDiff: Int, isBottom: Boolean) {
        FinAppTrace.d(TAG, "onKeyboardHeightChanged ${height}, ${windDiff}, ${isBottom}")
        notifyEditor { onKeyboardHeightChanged(height) }
    }

    override fun setEditText(editText: TextAreaEditText) {
        this.editText = editText
    }

    override fun notifyKeyboardEvent(inputUpdateJson: String?, input: String?) {
        this.input.show(TextAreaEditText.InputType.INPUT, inputUpdateJson, input)
    }

    override fun updateInput(inputJson: String?, value: String?) {
        input.update(inputJson, value)
    }

    override fun showKeyboard(params: String) {
        input.parse(params) as UpdateInputParams?
    }

    override fun sendEvent(textAreaJson: String?, value: String?) {
        textArea.show(TextAreaEditText.InputType.TEXTAREA, textAreaJson, value)
    }

    override fun sendKeyboardEvent(textareaJson: String?, value: String?) {
        textArea.update(textareaJson, value)
    }

    override fun getSelectionRange(): Pair<Int, Int>? {
        // Prefers the input editor's range and falls back to the text area's only when the first
        // returns null.
        return input.getSelectionRange() ?: textArea.getSelectionRange()
    }

    /**
     * 隐藏键盘
     */
    override fun hideKeyboard() {
        textArea.hideKeyboard()
    }

    /**
     * 收起键盘
     */
    override fun clearInput() {
        // When the edit text uses the custom keyboard it is hidden through pageCore.idKeyboard;
        // otherwise the activity-level hideKeyboard helper is used.
        if (editText.isCustomKeyboard()) {
            pageCore.idKeyboard.hideKeyboard()
        } else {
            hideKeyboard(activity)
        }
    }

    // Runs the action on the current editor only while the edit text is valid
    private fun notifyEditor(function: TextEditor.() -> Unit) {
        if (editText.isValid()) {
            function(editor)
        }
    }

    override fun onResume() {
        pageCore.keyboardHeightProvider.addObserver(this)
    }

    override fun onPause() {
        // Pausing does the same as destroying: the observer is removed, and only the next onResume
        // adds it back.
        onDestroy()
    }

    override fun onDestroy() {
        pageCore.keyboardHeightProvider.removeObserver(this)
    }

    companion object {
        private const val TAG = "TextEditorManager"
    }

}
