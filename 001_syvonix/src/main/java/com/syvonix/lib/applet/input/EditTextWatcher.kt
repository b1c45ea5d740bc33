/*
 * Forwards every text change of one watched TextAreaEditText to the TextEditor as the field's
 * whole text, then calls resetInput on it. Nothing is forwarded until watch is called.
 */
package com.syvonix.lib.applet.input

import android.text.Editable
import android.text.TextWatcher
import com.syvonix.lib.applet.client.FinAppTrace
import java.lang.ref.WeakReference

/**
 * 监听只会监听到当前TextAreaEditText输入的值
 */
internal class EditTextWatcher(
    private val textEditor: TextEditor
) : TextWatcher {

    /**
     * The edit text is held weakly, and afterTextChanged returns early once get() yields null.
     */
    private var watchingEtRef: WeakReference<TextAreaEditText>? = null

    fun watch(et: TextAreaEditText) {
        // Detaches from any earlier edit text first, so at most one field feeds this watcher at a
        // time.
        unwatch()
        watchingEtRef = WeakReference(et)
        watchingEtRef?.get()?.addTextChangedListener(this)
    }

    fun unwatch() {
        watchingEtRef?.get()?.removeTextChangedListener(this)
        watchingEtRef?.clear()
        watchingEtRef = null
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        FinAppTrace.d(TAG, "beforeTextChanged ${s.length}, $start, $count, $after")
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        FinAppTrace.d(TAG, "onTextChanged ${s.length}, $start, $before, $count")
    }

    override fun afterTextChanged(s: Editable) {
        val et = watchingEtRef?.get() ?: return
        textEditor.sendKeyboardValue(et, s.toString(), false)
        textEditor.resetInput()
    }

    companion object {
        private const val TAG = "TextEditorWatcher"
    }

}
