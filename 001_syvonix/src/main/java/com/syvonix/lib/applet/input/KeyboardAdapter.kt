/*
 * Configures a keyboard-backed text editor from JSON parameters. shouldShow parses and stores
 * showParams, and onInputCreated and onInputAttached read them later, so shouldShow must succeed
 * first or the lateinit read throws. update applies partial changes to the current input and
 * answers the page callback with the input id. The input type, IME action and gravity are mapped
 * from strings, with number, digit and idcard routed to a custom keyboard. The IME action
 * publishes a confirm event and hides the keyboard unless confirmHold is set.
 */
package com.syvonix.lib.applet.input

import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowKeyboardParams
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.pagecore.PageCore
import com.syvonix.lib.applet.utils.hideKeyboard
import org.json.JSONException
import org.json.JSONObject

internal class KeyboardAdapter(activity: FinAppHomeActivity, pageCore: PageCore, textEditorLayout: FrameLayout) :
    TextEditor(activity, pageCore, textEditorLayout) {

    companion object {
        private const val TAG = "Input"
    }

    /**
     * If the superclass result is not an UpdateInputParams, null is returned, no field is applied
     * and no callback is invoked.
     */
    override fun update(params: String?, callbackId: String?): UpdateInputParams? {
        FinAppTrace.d(TAG, "updateInput $params, $callbackId")
        return (super.update(params, callbackId) as? UpdateInputParams)?.also { updateParams ->
            updateParams.confirmHold?.run {
                isFocused = this
            }
            // The type is recomputed when either field is present; a field left out arrives as
            // null, which setInputType2 treats as not a password.
            if (updateParams.password != null || updateParams.type != null) {
                setInputType2(currentInput, updateParams.password, updateParams.type)
            }
            updateParams.confirmType?.let {
                setConfirmType(currentInput, it)
            }
            // The reply carries only inputId and goes out only when a callbackId was given; after
            // a JSON error it is still sent with whatever was put.
            JSONObject().apply {
                try {
                    put("inputId", updateParams.inputId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }.also {
                callbackId?.let { id ->
                    pageCore.invokeCallbackHandler(id, it.toString())
                }
            }
        }
    }

    override lateinit var showParams: @Suppress("DEPRECATION")
    ShowKeyboardParams

    override fun shouldShow(params: String?): Boolean {
        // Null, empty or unparsable params return false and leave showParams untouched; a parsed
        // value is stored and its confirmHold copied to isFocused.
        if (params.isNullOrEmpty()) return false
        return try {
            gson.fromJson(params, ShowKeyboardParams::class.java)
        } catch (ignored: Exception) {
            null
        }?.let {
            showParams = it
            isFocused = it.confirmHold
            return true
        } ?: false
    }

    override fun onInputCreated(editText: TextAreaEditText) {
        setInputType2(editText, showParams.password, showParams.type)
    }

    override fun onInputAttached(editText: TextAreaEditText) {
        // Uses the show-time confirmType; later changes come through update.
        setConfirmType(editText, showParams.confirmType)
    }

    override val isFixedHeight: Boolean
        get() = false

    override fun onInputReady(editText: TextAreaEditText) {
        // The listener returns true for every action, so the default IME handling never runs.
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                val obj = JSONObject()
                try {
                    val value = editText.text.toString()
                    obj.put("inputId", editText.inputId)
                    obj.put("value", value)
                    obj.put("cursor", editText.selectionStart)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                publishEvent("custom_event_onKeyboardConfirm", obj.toString())
                // isFocused holds the confirmHold flag, so with hold set the keyboard stays up
                // after confirm.
                if (!isFocused) {
                    hideKeyboard(activity)
                }
                return true
            }
        })
    }

    override fun applyTextStyle(editText: TextAreaEditText, type: String?) {
        // Null or unknown values fall back to start alignment; every case centers vertically, and
        // center also centers horizontally.
        when (type) {
            "center" -> editText.gravity = Gravity.CENTER
            "right" -> editText.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            else -> editText.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
    }

    override fun setInputType2(editText: TextAreaEditText, password: Boolean?, type: String?) {
        // number, digit and idcard use the custom keyboard
        if (listOf("number", "digit", "idcard").contains(type)) {
            // digit adds a decimal-point flag to the number class, while idcard keeps a text
            // class.
            editText.inputType = when (type) {
                "number" -> InputType.TYPE_CLASS_NUMBER
                "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                else -> InputType.TYPE_CLASS_TEXT
            }
            idKeyboard().editText = editText
            // type cannot be null here because the list check above matches only the three
            // strings.
            idKeyboard().setKeyboardType(type!!)
            editText.customKeyboard = true
            return
        }
        // For every other type the custom keyboard is unlinked from any field before the system
        // input type is set.
        idKeyboard().editText = null
        val inputType = if (password == true)
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        else InputType.TYPE_CLASS_TEXT
        editText.inputType = inputType
    }

    override fun setConfirmType(editText: TextAreaEditText, confirmType: String?) {
        val imeOptions = when (confirmType) {
            "next" -> EditorInfo.IME_ACTION_NEXT
            "go" -> EditorInfo.IME_ACTION_GO
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "send" -> EditorInfo.IME_ACTION_SEND
            else -> EditorInfo.IME_ACTION_DONE
        }
        // Example: send becomes IME_ACTION_SEND plus the no-extract flag, which stops the IME from
        // opening its full-screen editor; any unknown value becomes DONE.
        editText.imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
    }

    override fun hasConfirmBar(): Boolean {
        return false
    }

    override fun resetInput() {
    }

    override fun parseUpdateParams(params: String?): @Suppress("DEPRECATION")
    UpdateParams? {
        // Null or empty params and parse failures all give null, so the result is only an
        // UpdateInputParams or null, which the cast in update relies on.
        if (params.isNullOrEmpty()) return null
        return try {
            gson.fromJson(params, UpdateInputParams::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    override fun getInputHeight(editText: TextAreaEditText): Int {
        // Reports the height of the layout that holds the editor, not the height of the field
        // itself.
        return textEditorLayout.height
    }

}
