/*
 * Drives a single native EditText that stands in for a page's input field: showKeyboard builds a
 * fresh EditText from JSON parameters, styles and places it inside inputLayout, focuses it and
 * reports an inputId back to the page, and updateInput later restyles or refills that same field
 * when the id matches. While the field is active, a text watcher and an editor-action listener
 * forward value, cursor and confirm events to the page through pageCore. As a
 * KeyboardHeightListener it reacts to keyboard height changes by sending show, height-change and
 * complete events, then after a short delay moves inputLayout above the keyboard and its accessory
 * bar when the field would be covered. The fields editText, prevEditText, inputId, activeInputId
 * and style carry state between these paths.
 */
package com.syvonix.lib.applet.input.keyboard

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.FrameLayout.LayoutParams
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.ext.screen.getCursorLine
import com.syvonix.lib.applet.ext.screen.getRealScreenHeight
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.ext.screen.pxToDip
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowKeyboardParams
import com.syvonix.lib.applet.model.Style
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.pagecore.KeyboardHeightListener
import com.syvonix.lib.applet.pagecore.PageView
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.hideKeyboard
import com.syvonix.lib.applet.utils.showKeyboard
import com.syvonix.lib.applet.utils.ThemeUtil
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import kotlin.math.max

internal class InputKeyboardHelper(
    private val activity: Activity,
    private val pageCore: PageView,
    private val inputLayout: FrameLayout
) : KeyboardHeightListener {

    companion object {
        private const val TAG = "Input"
    }

    private val window by lazy {
        activity.window
    }

    private val gSon by lazy {
        Gson()
    }

    /**
     * Both fields start as detached placeholder EditTexts so they are never null; prevEditText is
     * the field whose keyboard was last reported open, editText is the one built by the latest
     * showKeyboard.
     */
    private var prevEditText = EditText(activity)
    private var editText: EditText = EditText(activity)
    /**
     * -1 means "none": activeInputId is set when a non-zero keyboard height is seen for the
     * focused field, while inputId is set as soon as showKeyboard runs, so the two can differ
     * until the keyboard actually opens.
     */
    private var activeInputId = -1L
    private var inputId = -1L
    /**
     * Last applied style; adjustLayoutForKeyboard reads its top and textAlign, falling back to 0
     * and start alignment while it is null.
     */
    private var style: Style? = null
    /**
     * When true, the confirm (editor action) key leaves the keyboard open; set from showKeyboard
     * at confirm time and overwritten by updateInput.
     */
    private var confirmHold = false

    /**
     * Listens to one EditText at a time and pushes every text change to the page; replaceText
     * detaches it around programmatic edits so those do not produce events.
     */
    private val textWatcher = object : TextWatcher {
        // Held weakly so the watcher does not keep a discarded EditText alive after showKeyboard
        // replaces it.
        private var editTextRef: WeakReference<EditText>? = null

        fun isAttached(): Boolean = editTextRef?.get() != null

        // Detaching first guarantees the watcher is registered on at most one view, so the old
        // field stops reporting once a new one is attached.
        fun attach(et: EditText) {
            if (isAttached()) {
                detach()
            }

            et.addTextChangedListener(this)
            this.editTextRef = WeakReference(et)
        }

        fun detach() {
            if (!isAttached()) return

            editTextRef?.get()?.removeTextChangedListener(this)
            editTextRef?.clear()
            editTextRef = null
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        // Reports the whole current text and cursor under the current inputId; if the view is
        // already gone the cursor falls back to 0. The same event name is sent twice: once through
        // pageCore, and once through the hosting FinAppHomeActivity with "isTongceng" set to false
        // and the page's web view id.
        override fun afterTextChanged(s: Editable) {
            val cursor = editTextRef?.get()?.selectionStart ?: 0
            val result = JSONObject()
            try {
                result.put("inputId", inputId)
                result.put("value", s.toString())
                result.put("cursor", cursor)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val eventName = "custom_event_setKeyboardValue"
            sendToPage(eventName, result.toString())
            result.put("isTongceng", false)
            (activity as FinAppHomeActivity).subscribeHandler(eventName, result.toString(), pageCore.pageWebView.viewId, null)
        }
    }

    /**
     * Picks the selection for freshly set text of length textLen, treating negative values as
     * unset and values past the end as out of range. When selectionStart is valid, it is kept and
     * selectionEnd is clamped to textLen (start 2, end 9, length 5 selects 2..5), and a negative
     * start falls back to cursorPos. When selectionStart is out of range, only selectionEnd is
     * used as a caret, with the end of text as the fallback. Example: start -1, cursorPos 3,
     * length 5 puts the caret at 3.
     */
    private fun setCursorSelection(editText: EditText, textLen: Int, selectionStart: Int, selectionEnd: Int, cursorPos: Int) {
        when {
            selectionStart < -1-> when {
                selectionEnd < -1-> editText.setSelection(textLen)
                selectionEnd < 0-> editText.setSelection(textLen)
                selectionEnd > textLen-> editText.setSelection(textLen)
                else-> editText.setSelection(selectionEnd)
            }
            // showKeyboard passes max(cursor, 0) here, so from that caller the two negative
            // cursorPos arms are never reached.
            selectionStart < 0-> when {
                cursorPos < -1-> editText.setSelection(textLen)
                cursorPos < 0-> editText.setSelection(textLen)
                cursorPos > textLen-> editText.post { editText.setSelection(0) }
                else-> editText.setSelection(cursorPos)
            }
            selectionStart > textLen-> when {
                selectionEnd < -1-> editText.setSelection(textLen)
                selectionEnd < 0-> editText.setSelection(textLen)
                selectionEnd > textLen-> editText.setSelection(textLen)
                else-> editText.setSelection(selectionEnd)
            }
            else-> when {
                selectionEnd < -1-> editText.setSelection(textLen)
                selectionEnd < 0-> editText.setSelection(selectionStart, textLen)
                selectionEnd > textLen-> editText.setSelection(selectionStart, textLen)
                else-> editText.setSelection(selectionStart, selectionEnd)
            }
        }
    }

    /**
     * Builds a rounded-rectangle background; radii arrive in dp and are converted to pixels, with
     * null treated as 0.
     */
    private fun applyBackgroundStyle(
        editText: EditText,
        backgroundColor: String,
        borderTopLeftRadius: Float?,
        borderTopRightRadius: Float?,
        borderBottomRightRadius: Float?,
        borderBottomLeftRadius: Float?
    ) {
        val bgColor = ColorUtil.parseColor(backgroundColor)
        val tlRadius = dipToPixel(activity, borderTopLeftRadius.orZero().toFloat()).toFloat()
        val trRadius = dipToPixel(activity, borderTopRightRadius.orZero().toFloat()).toFloat()
        val brRadius = dipToPixel(activity, borderBottomRightRadius.orZero().toFloat()).toFloat()
        val blRadius = dipToPixel(activity, borderBottomLeftRadius.orZero().toFloat()).toFloat()

        val gradient = GradientDrawable()
        gradient.shape = GradientDrawable.RECTANGLE
        // GradientDrawable takes eight values, an x and y radius per corner, in the order
        // top-left, top-right, bottom-right, bottom-left, so each radius is repeated to give
        // circular corners.
        gradient.cornerRadii = floatArrayOf(
            tlRadius, tlRadius,
            trRadius, trRadius,
            brRadius, brRadius,
            blRadius, blRadius
        )
        gradient.setColor(bgColor)
        editText.background = gradient
    }

    /**
     * The height arrives in pixels and is turned into dp for the page events, while the raw pixel
     * value is still used for the accessory bar and layout math. A dp height of 0 means the
     * keyboard closed, so the last active field is completed; a non-zero height means it opened
     * for the current inputId, but only while one of the two tracked fields still has focus.
     */
    override fun onKeyboardHeightChanged(height: Int, visibleBottom: Int) {
        val kbHeight = pxToDip(activity, height).toInt()
        FinAppTrace.d(TAG, "onKeyboardHeightChanged heightDp=$kbHeight")
        if (kbHeight == 0) {
            if (activeInputId != -1L) {
                // Reads prevEditText rather than editText because by the time the keyboard closes
                // showKeyboard may already have swapped in a new field.
                val pos = prevEditText.selectionStart
                val value = prevEditText.text?.toString() ?: ""
                sendHeightChangeEvent(activeInputId, kbHeight, pos, value)
                onKeyboardComplete(activeInputId, kbHeight, pos, value)
                pageCore.removeKeyboardAccessory(activeInputId)
                hideKeyboardDelayed(height, 100)
            }
        } else if (inputId != -1L) {
            val inputHasFocus = hasInputFocus()
            FinAppTrace.d(TAG, "onKeyboardHeightChanged inputHasFocus=$inputHasFocus")
            if (!inputHasFocus) return
            val pos = editText.selectionStart
            val value = editText.text?.toString() ?: ""
            sendHeightChangeEvent(inputId, kbHeight, pos, value)
            onKeyboardShow(inputId, kbHeight)
            pageCore.updateKeyboardAccessory(inputId, height)
            // Recording the field and id here is what lets the zero-height branch above complete
            // the right input later.
            prevEditText = editText
            activeInputId = inputId
            // The 100 ms delay lets the window settle before adjustLayoutForKeyboard measures
            // screen positions.
            hideKeyboardDelayed(height, 100)
        }
    }


    /**
     * putOpt skips null values, so show events carry only inputId and height while height-change
     * and complete events also carry cursor and value.
     */
    private fun sendEvent(eventName: String, inputId: Long, height: Int, cursor: Int? = null, value: String? = null) {
        val result = JSONObject()
        try {
            result.put("inputId", inputId)
            result.put("height", height)
            result.putOpt("cursor", cursor)
            result.putOpt("value", value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val data = result.toString()
        FinAppTrace.d(TAG, "$eventName : $data")
        sendToPage(eventName, data)
    }

    private fun sendHeightChangeEvent(inputId: Long, height: Int, cursor: Int, value: String) {
        sendEvent("custom_event_onkeyboardheightchange", inputId, height, cursor, value)
    }

    /**
     * The native layout is only hidden and the page's hold-keyboard state reset when the completed
     * id is still the current one; an older id just gets the completion event.
     */
    private fun onKeyboardComplete(inputId: Long, height: Int, cursor: Int, value: String) {
        if (inputId == this.inputId) {
            inputLayout.visibility = View.GONE
            pageCore.resetHoldKeyboard()
        }
        sendEvent("custom_event_onKeyboardComplete", inputId, height, cursor, value)
    }

    private fun onKeyboardShow(inputId: Long, height: Int) {
        inputLayout.visibility = View.VISIBLE
        sendEvent("custom_event_onKeyboardShow", inputId, height)
    }

    private fun sendToPage(eventName: String, data: String) {
        pageCore.subscribeHandler(eventName, data)
    }

    /**
     * Checks both fields because prevEditText may still hold focus while the newest editText has
     * not yet been focused.
     */
    private fun hasInputFocus() = editText.hasFocus() || prevEditText.hasFocus()

    /**
     * Despite the name, this does not hide the keyboard; it runs adjustLayoutForKeyboard now for a
     * delay below 1 or posts it on inputLayout after the delay.
     */
    private fun hideKeyboardDelayed(height: Int, delay: Long) {
        if (delay < 1) {
            adjustLayoutForKeyboard(height)
        } else {
            inputLayout.postDelayed({
                adjustLayoutForKeyboard(height)
            }, delay)
        }
    }

    /**
     * Decides whether inputLayout keeps its styled top position or is pinned to the bottom above
     * the keyboard plus accessory bar. Example: real screen height 2400, page top 200, styled top
     * 1500 px gives editTextTop 1700; two cursor lines of 60 px give 120, so 580 px remain below
     * the field. A keyboard of 800 px plus a 100 px bar needs 900, diff is 320 > 0, and the layout
     * is pinned with bottomMargin 900.
     */
    private fun adjustLayoutForKeyboard(kbHeightPx: Int) {
        val topMargin = dipToPixel(activity, style?.top ?: 0f)
        val layoutParams = inputLayout.layoutParams as LayoutParams

        // Restores the styled position: top gravity with the style's top margin.
        fun LayoutParams.resetLayout() {
            gravity = Gravity.TOP
            applyTextAlign(editText, style?.textAlign)
            this.topMargin = topMargin
            inputLayout.requestLayout()
        }

        // fullScreen zeroes the top margin so a wrap-content layout is placed purely by the bottom
        // margin instead of being pushed down by the styled top.
        fun LayoutParams.holdToBottom(bottomMargin: Int, fullScreen: Boolean) {
            gravity = Gravity.BOTTOM
            applyTextAlign(editText, style?.textAlign)
            this.topMargin = if (fullScreen) 0 else topMargin
            this.bottomMargin = bottomMargin
            inputLayout.requestLayout()
        }

        if (kbHeightPx > 0) {
            val holder = pageCore.getKeyboardAccessory(inputId)
            // Without an accessory view for this inputId there is no bar height to account for, so
            // the styled position is kept.
            if (holder == null) {
                layoutParams.resetLayout()
                return
            }
            val barHeight = holder.height
            val location = IntArray(2)
            pageCore.getLocationOnScreen(location)
            val editTextTop = location[1] + topMargin
            // Only the lines up to the cursor count, with a minimum of one, so the check keeps the
            // caret line visible rather than the whole text.
            var cursorLine = editText.getCursorLine()
            if (cursorLine < 1) {
                cursorLine = 1
            }
            val editTextHeight = editText.lineHeight * cursorLine
            with(layoutParams) {
                val autoHeight = this.height == LayoutParams.WRAP_CONTENT
                // A fixed-height layout can never be taller than inputLayout itself, so the
                // measured line height is capped there; wrap-content layouts use the line-based
                // height as is.
                val editTextContentHeight = if (autoHeight) {
                    editTextHeight
                } else if (editTextHeight > inputLayout.height) {
                    inputLayout.height
                } else {
                    editTextHeight
                }

                val editTextToScreenBottom =
                    activity.getRealScreenHeight() - editTextTop - editTextContentHeight

                val diff = kbHeightPx + barHeight - editTextToScreenBottom

                FinAppTrace.d(
                    TAG, "editTextTop : $editTextTop, " +
                            "editTextToScreenBottom : $editTextToScreenBottom, " +
                            "cursorLine : $cursorLine, " +
                            "editTextContentHeight : $editTextContentHeight," +
                            "diff : $diff"
                )
                if (diff > 0) {
                    holdToBottom(kbHeightPx + barHeight, autoHeight)
                } else {
                    resetLayout()
                }
            }

        } else {
            layoutParams.resetLayout()
        }
    }

    /**
     * "center" centers both ways, "right" aligns to the end, and anything else, including null,
     * aligns to the start; the last two are vertically centered.
     */
    private fun applyTextAlign(editText: EditText, align: String?) {
        val gravity = when (align) {
            "center" -> Gravity.CENTER
            "right" -> Gravity.END or Gravity.CENTER_VERTICAL
            else -> Gravity.START or Gravity.CENTER_VERTICAL
        }
        editText.gravity = gravity
    }

    /**
     * A true password flag wins over type; "digit" allows a decimal point, "number" does not, and
     * any other or null type gives plain text.
     */
    private fun setInputType(editText: EditText, password: Boolean?, type: String?) {
        if (password == true) {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else {
            when (type) {
                "number" -> {
                    editText.inputType = InputType.TYPE_CLASS_NUMBER
                }
                "digit" -> {
                    editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                }
                else -> {
                    editText.inputType = InputType.TYPE_CLASS_TEXT
                }
            }
        }
    }

    /**
     * Unknown or null confirm types fall back to the done action.
     */
    private fun setImeOptions(editText: EditText, confirmType: String?) {
        when (confirmType) {
            "done" -> editText.imeOptions = EditorInfo.IME_ACTION_DONE
            "next" -> editText.imeOptions = EditorInfo.IME_ACTION_NEXT
            "search" -> editText.imeOptions = EditorInfo.IME_ACTION_SEARCH
            "send" -> editText.imeOptions = EditorInfo.IME_ACTION_SEND
            "go" -> editText.imeOptions = EditorInfo.IME_ACTION_GO
            else -> editText.imeOptions = EditorInfo.IME_ACTION_DONE
        }
    }

    /**
     * On Android 10 and above, when both the system and the app config are in dark mode, a colour
     * matching the regex (six zero digits after '#' and up to two leading characters) is replaced
     * with white so the text stays readable; every other colour is parsed as given.
     */
    private fun setTextColor(editText: EditText, color: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ThemeUtil.getSystemThemeMode(activity) == "dark" && pageCore.appConfig.darkMode &&
                    Regex("^#\\w{0,2}0{6}$").matches(color)) {
                editText.setTextColor(ColorUtil.parseColor("#FFFFFF"))
            } else {
                editText.setTextColor(ColorUtil.parseColor(color))
            }
        } else {
            editText.setTextColor(ColorUtil.parseColor(color))
        }
    }

    private fun setHintTextColor(editText: EditText, color: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ThemeUtil.getSystemThemeMode(activity) == "dark" && pageCore.appConfig.darkMode &&
                Regex("^#\\w{0,2}0{6}$").matches(color)) {
                editText.setHintTextColor(ColorUtil.parseColor("#FFFFFF"))
            } else {
                editText.setHintTextColor(ColorUtil.parseColor(color))
            }
        } else {
            editText.setHintTextColor(ColorUtil.parseColor(color))
        }
    }

    /**
     * Clears and appends with the watcher detached so the page does not receive its own value back
     * as a setKeyboardValue event.
     */
    private fun replaceText(text: String) {
        textWatcher.detach()
        editText.text.clear()
        editText.append(text)
        textWatcher.attach(editText)
    }

    /**
     * Invalid or empty JSON makes the call return without any effect or callback. Any previous
     * field is completed with height 0 before a new EditText is built, styled, attached and
     * focused; the page callback receives the new inputId, and a show event with height 0 follows
     * at the end.
     */
    fun showKeyboard(data: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "showKeyBoard $data, $callbackId")
        FinAppTrace.d(TAG, "showKeyBoard : $activeInputId & $inputId")
        if (data.isNullOrEmpty()) {
            return
        }

        val params = try {
            gSon.fromJson(data, ShowKeyboardParams::class.java)
        } catch (e: Exception) {
            null
        }

        if (params != null) {
            if (activeInputId != -1L) {
                if (!params.holdKeyboard) {
                    hideKeyboard(activity)
                }
                // Completion events for the old ids are sent before inputId is replaced, so
                // onKeyboardComplete still matches the current id and hides the layout.
                onKeyboardComplete(activeInputId, 0, prevEditText.selectionStart, prevEditText.text.toString())
            }
            if (inputId != -1L) {
                if (!params.holdKeyboard) {
                    hideKeyboard(activity)
                }
                onKeyboardComplete(inputId, 0, editText.selectionStart, editText.text.toString())
            }

            // Without an id from the page, the current time in milliseconds becomes the id, and it
            // is returned to the page through the callback below.
            val currentInputId = params.inputId ?: System.currentTimeMillis()
            inputId = currentInputId
            inputLayout.visibility = View.GONE
            // ADJUST_PAN lets the window shift to keep the field visible; otherwise the window is
            // left alone and adjustLayoutForKeyboard does the positioning.
            if (params.adjustPosition) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            } else {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            }

            val newEditText = EditText(activity)
            // The listener captures currentInputId, so focus events from this field keep reporting
            // its own id even after inputId changes.
            newEditText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    onKeyboardShow(currentInputId, 0)
                    inputLayout.visibility = View.VISIBLE
                } else {
                    onKeyboardComplete(currentInputId, 0, 0, newEditText.text.toString())
                    inputLayout.visibility = View.GONE
                }
            }

            newEditText.typeface = Typeface.SANS_SERIF
            val isPassword = params.password
            val type = params.type
            setInputType(newEditText, isPassword, type)
            setImeOptions(newEditText, params.confirmType)

            val confirmHold = params.confirmHold

            // confirmHold is copied into the field only when the action fires, so the flag from
            // this call is applied at confirm time.
            newEditText.setOnEditorActionListener { _, _, _ ->
                val result = JSONObject()
                try {
                    val value = newEditText.text.toString()
                    result.put("inputId", currentInputId)
                    result.put("value", value)
                    result.put("cursor", newEditText.selectionStart)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                sendToPage("custom_event_onKeyboardConfirm", result.toString())
                this.confirmHold = confirmHold
                if (!this.confirmHold) {
                    hideKeyboard(activity)
                }
                true
            }

            val maxLength = params.maxLength
            // A maxLength of 0 or less means no length filter.
            if (maxLength > 0) {
                newEditText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
            }

            // An empty placeholder becomes a single space so the spannable hint is never empty.
            val placeholder = if (params.placeholder.isEmpty()) " " else params.placeholder
            val placeholderStyle = params.placeholderStyle
            setHintTextColor(newEditText, placeholderStyle.color)
            val spannableString = SpannableString(placeholder)
            // The true flag makes the size a dp value, matching the page's placeholder font size.
            val span = AbsoluteSizeSpan(placeholderStyle.fontSize.toInt(), true)
            spannableString.setSpan(span, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            newEditText.hint = spannableString

            val value = params.defaultValue
            // The default value is set before the watcher is attached at the attach call below, so
            // it does not raise a value event.
            newEditText.setText(value)
            setCursorSelection(newEditText, value.length, params.selectionStart, params.selectionEnd, max(params.cursor, 0))

            val newStyle = params.style
            style = newStyle

            // Style values are in dp and converted to pixels for inputLayout's margins and size.
            with(inputLayout.layoutParams as LayoutParams) {
                width = dipToPixel(activity, newStyle.width)
                height = dipToPixel(activity, newStyle.height)
                leftMargin = dipToPixel(activity, newStyle.left)
                topMargin = dipToPixel(activity, newStyle.top)
                bottomMargin = dipToPixel(activity, newStyle.marginBottom)
            }
            setTextColor(newEditText, newStyle.color)
            applyBackgroundStyle(
                newEditText,
                newStyle.backgroundColor,
                newStyle.borderTopLeftRadius.orZero().toFloat(),
                newStyle.borderTopRightRadius.orZero().toFloat(),
                newStyle.borderBottomRightRadius.orZero().toFloat(),
                newStyle.borderBottomLeftRadius.orZero().toFloat()
            )
            applyTextAlign(newEditText, newStyle.textAlign)
            newEditText.textSize = newStyle.fontSize
            newEditText.setPadding(0, 0, 0, 0)

            // attach also detaches the watcher from the previous field, and removeAllViews drops
            // that field from the layout before the new one takes its place.
            textWatcher.attach(newEditText)
            inputLayout.removeAllViews()

            editText = newEditText
            inputLayout.addView(newEditText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            newEditText.isFocusable = true
            newEditText.isFocusableInTouchMode = true
            newEditText.requestFocus()

            newEditText.setHoldKeyboard(params.holdKeyboard)
            pageCore.setHoldKeyboard(params.holdKeyboard)

            // The keyboard is requested 200 ms later, after the new view has been added and has
            // asked for focus.
            Handler().postDelayed({
                showKeyboard(newEditText)
            }, 200)

            val result = JSONObject().apply {
                try {
                    put("inputId", currentInputId)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            pageCore.invokeCallbackHandler(callbackId, result.toString())

            inputLayout.visibility = View.VISIBLE
            onKeyboardShow(currentInputId, 0)
        }
    }

    /**
     * Synchronized on this helper, so concurrent updateInput calls run one at a time. The data is
     * parsed twice: the raw JSONObject tells whether "value" and "style" were actually sent, while
     * Gson supplies typed values. Requests for any id other than the current inputId are ignored.
     */
    @Synchronized
    fun updateInput(data: String?, callbackId: String? = null) {
        FinAppTrace.d(TAG, "updateInput $data, $callbackId")
        if (data.isNullOrEmpty()) {
            return
        }
        val jsonObject = try {
            JSONObject(data)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (jsonObject != null) {
            val params = try {
                gSon.fromJson(data, UpdateInputParams::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            if (params != null) {
                if (inputId != params.inputId) {
                    return
                }

                // 设置输入框弹起模式
                val adjustPosition = params.adjustPosition
                // A missing adjustPosition leaves the current soft-input mode unchanged; the same
                // applies to every other null field below.
                adjustPosition?.let {
                    if (it) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    } else {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                    }
                }

                val placeholderStyle = params.placeholderStyle
                val type = params.type
                val confirmHold = params.confirmHold
                val password = params.password
                val confirmType = params.confirmType

                // 设置提示样式
                placeholderStyle?.run {
                    val color = placeholderStyle.color
                    setHintTextColor(editText, color)
                }

                // Only a value key present in the JSON replaces the text, so an explicit null
                // clears the field while an absent key keeps it.
                if (jsonObject.has("value")) {
                    val value = params.value ?: ""
                    replaceText(value)
                    val cursor = params.cursor
                    val updateValueLen = editText.text.length
                    if (cursor != null) {
                        // The cursor is applied only when strictly inside the new text; for "abc"
                        // a cursor of 1 is set, but 3 or -1 is ignored.
                        if (cursor >= 0 && cursor < updateValueLen) {
                            editText.setSelection(cursor)
                        }
                    }
                }

                if (confirmHold != null) {
                    this.confirmHold = confirmHold
                }

                if (password != null || type != null) {
                    setInputType(editText, password, type)
                }

                if (confirmType != null) {
                    setImeOptions(editText, confirmType)
                }

                val holdKeyboard = params.holdKeyboard
                if (holdKeyboard != null) {
                    editText.setHoldKeyboard(holdKeyboard)
                    pageCore.setHoldKeyboard(holdKeyboard)
                }

                // Gson may fill style even when the key is absent, so the JSONObject check decides
                // whether a style update was actually requested.
                val newStyle = if (jsonObject.has("style")) params.style else null
                if (newStyle != null) {
                    style = newStyle
                    with(inputLayout.layoutParams as LayoutParams) {
                        width = dipToPixel(activity, newStyle.width)
                        height = dipToPixel(activity, newStyle.height)
                        leftMargin = dipToPixel(activity, newStyle.left)
                        topMargin = dipToPixel(activity, newStyle.top)
                        bottomMargin = dipToPixel(activity, newStyle.marginBottom)
                    }
                    setTextColor(editText, newStyle.color)
                    applyBackgroundStyle(editText,
                        newStyle.backgroundColor,
                        newStyle.borderTopLeftRadius.orZero().toFloat(),
                        newStyle.borderTopRightRadius.orZero().toFloat(),
                        newStyle.borderBottomRightRadius.orZero().toFloat(),
                        newStyle.borderBottomLeftRadius.orZero().toFloat()
                    )
                    applyTextAlign(editText, newStyle.textAlign)
                    editText.textSize = newStyle.fontSize
                    editText.requestLayout()
                }

                val result = JSONObject().apply {
                    try {
                        put("inputId", inputId)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                // Unlike showKeyboard, the callback is optional here and skipped when no id is
                // given.
                if (callbackId != null) {
                    pageCore.invokeCallbackHandler(callbackId, result.toString())
                }
            } else {
                return
            }
        }
    }

    /**
     * Returns start and end of the current selection only while the current field is focused;
     * otherwise null.
     */
    fun getSelection(): Pair<Int, Int>? {
        if (editText.hasFocus()) {
            return editText.selectionStart to editText.selectionEnd
        }
        return null
    }
}
