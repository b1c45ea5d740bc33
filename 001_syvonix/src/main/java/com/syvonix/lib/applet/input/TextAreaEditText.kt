/*
 * An EditText that carries an inputId, an InputType and an edit state. The state goes from IDLE,
 * or PRE_SHOW through the id constructor, to SHOW through markShown and then COMPLETE through
 * markComplete. preShow and showing read that state.
 */
package com.syvonix.lib.applet.input

import android.content.Context
import android.util.AttributeSet

internal class TextAreaEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : InputEditText(context, attrs) {

    var inputId: Long = -1

    constructor(context: Context, inputId: Long, type: InputType) : this(context) {
        this.inputId = inputId
        this.type = type
        state = EditState.PRE_SHOW
    }

    lateinit var type: InputType
        private set

    private var state = EditState.IDLE

    val preShow: Boolean
        get() = state == EditState.PRE_SHOW

    val showing: Boolean
        get() = state == EditState.SHOW

    /**
     * 是否来自自定义键盘
     */
    var isCustomKeyboard: Boolean = false

    override fun markShown() {
        state = EditState.SHOW
    }

    override fun isValid(): Boolean {
        // Only the id constructor sets both an inputId and a type, so instances made from the
        // other constructors report invalid.
        return inputId != -1L && this::type.isInitialized
    }

    override fun markComplete() {
        state = EditState.COMPLETE
    }

    enum class InputType {
        INPUT, TEXTAREA
    }

    enum class EditState {
        IDLE, PRE_SHOW, SHOW, COMPLETE
    }
}
