/*
 * An EditText that wraps its input connection so text commits can be observed and a single
 * backspace becomes DEL key events. Callbacks passed to addCommitCallback go to the live
 * connection and are also kept in pendingCallbacks. Each new connection from
 * onCreateInputConnection receives the kept set. Detaching from the window clears both, so
 * callbacks must be added again after reattaching.
 */
package com.syvonix.lib.applet.input

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import com.syvonix.lib.applet.ext.screen.copyForEach as forEachCopy
import kotlin.jvm.JvmOverloads

@SuppressLint("AppCompatCustomView")
open class InputEditText @JvmOverloads constructor(
        context: Context, attrs: AttributeSet?
) : EditText(context, attrs) {
    class ConnectionWrapper(target: InputConnection?, mutable: Boolean)
        : InputConnectionWrapper(target, mutable) {

        interface CommitCallback {
            fun onTextCommitted(text: CharSequence?, newCursorPosition: Int)
        }

        /**
         * Null until the first add and again after clearCallbacks; the LinkedHashSet keeps
         * insertion order and drops duplicates.
         */
        private var callbacks: MutableSet<CommitCallback>? = null

        private fun notifyCallbacks(block: (CommitCallback) -> Unit) {
            callbacks?.let {
                it.forEachCopy {
                    block(it)
                }
            }
        }

        // a single backspace is sent as DEL key events
        private fun handleDeleteKey(beforeLength: Int, afterLength: Int): Boolean? {
            // Only one unit before the cursor and none after is converted. Null tells the caller
            // to fall back to the wrapped connection. Example: (1, 0) sends a DEL down and then
            // up, while (2, 0) goes to the superclass. The up event is skipped if the down event
            // fails.
            return if (beforeLength == 1 && afterLength == 0) {
                sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
                        sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            } else null
        }

        fun addCallbacks(callback: Set<CommitCallback>) {
            if (this.callbacks == null) this.callbacks = LinkedHashSet()
            this.callbacks?.addAll(callback)
        }

        fun addCallback(callback: CommitCallback) {
            if (this.callbacks == null) this.callbacks = LinkedHashSet()
            this.callbacks?.add(callback)
        }

        fun clearCallbacks() {
            callbacks?.clear()
            callbacks = null
        }

        override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
            return handleDeleteKey(beforeLength, afterLength)
                    ?: super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
        }

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            return handleDeleteKey(beforeLength, afterLength)
                    ?: super.deleteSurroundingText(beforeLength, afterLength)
        }

        override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
            // Callbacks run before the wrapped connection receives the text.
            notifyCallbacks { it.onTextCommitted(text, newCursorPosition) }
            return super.commitText(text, newCursorPosition)
        }
    }

    private var connection: ConnectionWrapper? = null
    /**
     * Every added callback is kept here and handed to each connection in onCreateInputConnection.
     */
    private var pendingCallbacks: MutableSet<ConnectionWrapper.CommitCallback>? = null

    fun addCommitCallback(callback: ConnectionWrapper.CommitCallback) {
        // A live connection gets the callback at once, and the run block always stores it as well,
        // for connections created later.
        connection?.let {
            it.addCallback(callback)
        }
        kotlin.run {
            if (pendingCallbacks == null) {
                pendingCallbacks = LinkedHashSet()
            }
            pendingCallbacks?.add(callback)
        }
    }

    private fun releaseConnection() {
        // The connection reference is kept; only its callbacks are dropped.
        connection?.clearCallbacks()
        pendingCallbacks?.clear()
        pendingCallbacks = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releaseConnection()
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        // Each call replaces the stored connection, so callbacks added afterwards reach only the
        // newest one.
        return ConnectionWrapper(
                super.onCreateInputConnection(outAttrs), true
        ).also {
            connection = it
            // The kept set is passed only when non-empty; addCallbacks copies its entries, so
            // later additions reach this connection only through addCommitCallback.
            pendingCallbacks?.takeIf { p -> p.isNotEmpty() }
                    ?.let { c -> it.addCallbacks(c) }
        }
    }
}
