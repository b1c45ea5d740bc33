/*
 * Overlays a native text field on a web page inside a FrameLayout, positioned from style values
 * given in dip, and reports its text, cursor and keyboard state back to the page as JSON events.
 * show builds a new TextAreaEditText, registers it with the editor manager, lets the subclass
 * hooks configure it, applies placeholder, default text, selection and style, opens either the
 * custom or the system keyboard, and returns the inputId through the callback. Keyboard height
 * changes arrive through onKeyboardHeightChanged and focus changes through the focus listener, and
 * both lead to adjustInputPositionDelayed. That method measures how far the keyboard and any bar
 * above it overlap the input, then shifts the web view and the layout up by that amount. keyCode,
 * keyboardHeight and mStyle persist between calls, and the text watcher is detached during
 * programmatic text replacement and on completion.
 */
package com.syvonix.lib.applet.input

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.EditText
import android.widget.FrameLayout

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.model.Style
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.d.screen.dipToPixel as dipToPx
import com.syvonix.lib.applet.ui.fullScreenOnBySystemUiFlags as enableFullScreenBySystemUiFlags
import com.syvonix.lib.applet.ui.isFullScreenOn
import com.syvonix.lib.applet.d.screen.isVisible
import com.syvonix.lib.applet.d.screen.orZero
import com.syvonix.lib.applet.d.screen.pxToDip
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.pagecore.PageCore
import com.syvonix.lib.applet.pagecore.components.keyboard.KeyboardView
import com.syvonix.lib.applet.utils.ColorUtils
import com.syvonix.lib.applet.utils.hideKeyboard
import com.syvonix.lib.applet.utils.showKeyboard
import com.syvonix.lib.applet.utils.ThemeUtil
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses supply parameter parsing, input and confirm types, the confirm-bar rule and height
 * rules, while this base class runs the lifecycle. currentInput and inputId are read from the
 * manager on every access, so they always refer to the field registered by the latest show.
 */
internal abstract class TextEditor(
    val activity: FinAppHomeActivity,
    val pageCore: PageCore,
    val textEditorLayout: FrameLayout
) {
    /**
     * When false, adjustForKeyboard never moves content up for a positive overlap, though it still
     * resets the translation to zero. show sets it, and update changes it only when the parameter
     * is present.
     */
    var adjustPosition: Boolean = false
        private set
    val gson: Gson by lazy {
        Gson()
    }
    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }
    private val textWatcher: EditTextWatcher by lazy {
        EditTextWatcher(this)
    }

    /**
     * Read once from the provider at construction and afterwards written only by
     * onKeyboardHeightChanged, which compares it with the new height to detect a change from one
     * positive height to another.
     */
    private var keyboardHeight: Int =
        pageCore.keyboardHeightProvider.keyboardHeight

    private val editorManager: TextEditorManager
        get() = pageCore.textEditorManager

    private val pageWebView: FinPageWebView
        get() = pageCore.pageWebView

    /**
     * First assigned in applyStyleTo during show. adjustForKeyboard reads offsetTop, scrollY and
     * marginBottom from it, so a position adjustment before any show would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var mStyle: Style

    val currentInput: TextAreaEditText
        get() = editorManager.getEditText()

    val inputId: Long
        get() = currentInput.inputId

    val idKeyboard: KeyboardView
        get() = pageCore.idKeyboard

    /**
     * -1 means no pending key. The key listener records the code on ACTION_DOWN, and
     * sendKeyboardValue reads it and resets it, so a delete press marks only the next value send
     * with keyCode 8.
     */
    private var keyCode = -1

    var isFocused: Boolean = false

    abstract val showParams: ShowParams

    abstract fun setInputType(editText: TextAreaEditText, password: Boolean? = null, type: String? = null)

    abstract fun setConfirmType(editText: TextAreaEditText, type: String? = null)

    abstract fun hasConfirmBar(): Boolean

    abstract fun parseUpdateParams(params: String?): UpdateParams?

    abstract fun onReset()

    abstract fun onViewAttached(target: TextAreaEditText)

    abstract fun onCreate(target: TextAreaEditText)

    abstract fun onSetup(target: TextAreaEditText)

    /**
     * confirmType 2 clears the input through the manager. Any other value resets the translation
     * to zero and sends the current text as a non-delete value, then schedules a new position
     * calculation.
     */
    fun onConfirmAction(inputId: Int, confirmType: Int) {
        if (confirmType == 2) {
            editorManager.clearInput()
        } else {
            setContentTranslationY(0)
            sendKeyboardValue(currentInput, (currentInput.text?.toString() ?: ""), false)

            // The recalculation runs 200 ms later and then posts a further 20 ms through the
            // handler, so it uses the keyboard height read at that moment, not the height at the
            // time of the confirm.
            pageCore.postDelayed({
                adjustInputPositionDelayed(getCurrentKeyboardHeight(), 20)
            }, 200)
        }
    }

    abstract fun shouldShow(params: String?): Boolean

    open fun show(type: TextAreaEditText.InputType, paramsJson: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "show $paramsJson, $callbackId, $inputId")
        if (!shouldShow(paramsJson)) {
            return
        }

        // Without an inputId in the params, the current time in milliseconds becomes the id.
        val inputId = showParams.inputId ?: System.currentTimeMillis()

        val textAreaEditText =
            TextAreaEditText(activity, inputId, type)

        val editText = textAreaEditText

        editorManager.setEditText(editText)
        // The layout stays hidden until the keyboard is reported, when onKeyboardShow or a
        // positive height change makes it visible.
        textEditorLayout.visibility = View.GONE
        adjustPosition = showParams.adjustPosition

        // prepareWindow sets SOFT_INPUT_ADJUST_NOTHING, so the window does not resize for the
        // keyboard, and the overlap is handled by the translation in setContentTranslationY
        // instead.
        prepareWindow()

        editText.typeface = Typeface.SANS_SERIF
        // Both hooks run before the filters, hint, text and style are applied below, so any of
        // those settings made by a subclass here can be overwritten.
        onCreate(editText)
        onViewAttached(editText)

        val maxLength = showParams.maxLength
        // A maxLength of zero or less means no limit: no LengthFilter is installed, and the commit
        // callback returns at once.
        val withMaxLength = (maxLength > 0)
        if (withMaxLength) {
            editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }

        var placeholder = showParams.placeholder
        // The span below uses SPAN_EXCLUSIVE_EXCLUSIVE, which Android rejects on a zero-length
        // range, so an empty placeholder becomes a single space.
        if (placeholder.isEmpty()) {
            placeholder = " "
        }
        val placeholderStyle = showParams.placeholderStyle
        setHintColorSafe(editText, placeholderStyle.color)

        // fontSize is truncated by toInt, so 14.8 becomes 14.
        val ssb = SpannableString(placeholder)
        // font size is given in dip
        ssb.setSpan(
            AbsoluteSizeSpan(placeholderStyle.fontSize.toInt(), true), 0, ssb.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        editText.hint = ssb

        val text = showParams.defaultValue
        editText.setText(text)
        // cursor is the length of the default text and serves as the upper clamp in
        // SelectionSetter. For a default value of "hello", cursor is 5, selectionEnd falls back to
        // the text length 5, and a showParams.cursor below -1 is raised to -1.
        val cursor = text.length
        // Posting the selection to the view's queue applies it after the current message, once the
        // text set above is in place.
        scheduleSelection(
            editText, cursor, showParams.selectionStart,
            showParams.selectionEnd ?: editText.text.length, max(showParams.cursor, -1)
        )

        // With isUpdate false, a fixed-height editor gets WRAP_CONTENT height, and no position
        // adjustment is started yet.
        applyStyleTo(editText, showParams.style, false)

        editText.setPadding(0, 0, 0, 0)
        editText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            onFocusChange(editText, hasFocus)
        }
        // A delete on empty text, or with the caret at position 0, changes nothing in the text, so
        // the unchanged value is sent explicitly with isDelete true and therefore keyCode 8.
        editText.setOnKeyListener { _, keyCode, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                this.keyCode = keyCode
                if (this.keyCode == KeyEvent.KEYCODE_DEL) {
                    val editable = editText.text
                    if (editable.isEmpty() || editText.selectionStart == 0) {
                        sendKeyboardValue(editText, editable.toString(), true)
                    }
                }
            }
            //是否继续响应系统键盘事件(不包括软键盘)
            false
        }

        // Sends the full text only when a limit is set and the text has reached it. With maxLength
        // 4, "abcd" is sent and "abc" is not.
        editText.addCommitCallback(object : BaseEditText.ConnectionWrapper.CommitCallback {
            override fun onTextCommitted(text: CharSequence?, keyCode: Int) {
                if (!withMaxLength) {
                    return
                }
                val newText = editText.text
                if (newText == null || newText.length < maxLength) {
                    return
                }
                sendKeyboardValue(editText, newText.toString(), false)
            }
        })

        onSetup(editText)

        textWatcher.watch(editText)

        // Removing all views first keeps at most one editor inside the layout.
        textEditorLayout.removeAllViews()
        // -1 is MATCH_PARENT for both dimensions, so the field fills the layout, and the layout's
        // own margins and size set its position.
        textEditorLayout.addView(editText, FrameLayout.LayoutParams(-1, -1))

        // Sets the flag on both the field and pageCore; onFocusChange reads the field's flag to
        // decide whether to close the keyboard on blur.
        setHoldKeyboard(editText, showParams.holdKeyboard)

        FinAppTrace.d(TAG, "openSoftKeyboard $inputId")
        // A pending close that was scheduled by an earlier blur may be cancelled here before the
        // keyboard opens.
        updateKeyboardState(editText)

        // The callback receives {"inputId": id}. If the put fails, the error is printed and an
        // empty object is sent.
        val result = JSONObject()
        try {
            result.put("inputId", inputId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        pageCore.invokeCallbackHandler(callbackId, result.toString())
    }

    /**
     * Returns null both for unparsable params and for params whose inputId does not match the
     * current field, so updates aimed at an earlier field are dropped. Only non-null fields are
     * applied. The cursor is applied last, so it is checked against the length of any new value.
     */
    @Synchronized
    open fun update(paramsJson: String?, callbackId: String? = null): UpdateParams? {
        val params = parseUpdateParams(paramsJson) ?: return null

        if (inputId != params.inputId) {
            return null
        }

        params.adjustPosition?.let {
            adjustPosition = it
        }

        prepareWindow()

        params.placeholderStyle?.let {
            val color = it.color
            setHintColorSafe(currentInput, color)
        }

        params.holdKeyboard?.let {
            setHoldKeyboard(currentInput, it)
        }

        params.style?.let {
            applyStyle(it)
        }

        params.value?.let {
            // replaceText detaches the watcher while the text changes, so the watcher does not see
            // this replacement.
            replaceText(it)
        }

        params.cursor?.let {
            val editText = currentInput
            val textLen = editText.text.length
            // A cursor is applied only when 0 <= cursor <= length; for "abc", a cursor of 3 puts
            // the caret at the end.
            if (it >= 0 && textLen >= it) {
                editText.setSelection(it)
            }
        }

        return params
    }

    /**
     * Null radii count as 0. GradientDrawable.cornerRadii takes eight values, an x/y pair per
     * corner in the order top-left, top-right, bottom-right, bottom-left; each radius is repeated
     * so every corner is circular.
     */
    fun setBackground(editText: EditText, backgroundColor: String, leftTop: Float?, rightTop: Float?, rightBottom: Float?, leftBottom: Float?) {
        val colorInt: Int = ColorUtils.parseColor(backgroundColor)
        val leftTopf = activity.dipToPx(leftTop.orZero()).toFloat()
        val rightTopf = activity.dipToPx(rightTop.orZero()).toFloat()
        val rightBottomf = activity.dipToPx(rightBottom.orZero()).toFloat()
        val leftBottomf = activity.dipToPx(leftBottom.orZero()).toFloat()

        val gd = GradientDrawable()
        gd.shape = GradientDrawable.RECTANGLE
        gd.cornerRadii = floatArrayOf(leftTopf, leftTopf, rightTopf, rightTopf, rightBottomf, rightBottomf, leftBottomf, leftBottomf)
        gd.setColor(colorInt)
        editText.background = gd
    }
    /**
     * Stores the style in mStyle for later offset calculations and places the layout through
     * FrameLayout margins and a width converted from dip to px. On update, the height is kept for
     * fixed-height editors, the field re-lays out, and the position is recalculated after 20 ms.
     */
    private fun applyStyleTo(target: TextAreaEditText, params: Style, isUpdate: Boolean) {
        this.mStyle = params

        val textInput = target
        setTextColorSafe(textInput, params.color)
        setBackground(
            textInput, params.backgroundColor, params.borderTopLeftRadius.orZero(), params.borderTopRightRadius.orZero(),
            params.borderBottomRightRadius.orZero(), params.borderBottomLeftRadius.orZero()
        )

        applyTextStyle(target, params.textAlign)
        textInput.textSize = params.fontSize

        val lp = textEditorLayout.layoutParams as FrameLayout.LayoutParams
        lp.leftMargin = activity.dipToPx(params.left)
        val top = activity.dipToPx(params.top)
        lp.width = activity.dipToPx(params.width)

        val height = activity.dipToPx(params.height)
        // maxHeight is applied only when positive; null or zero leaves the field's previous
        // maximum in place.
        params.maxHeight?.let {
            if (it > 0) {
                textInput.maxHeight = activity.dipToPx(it)
            }
        }

        if (isUpdate) {
            if (!isFixedHeight()) {
                lp.height = height
            }
            lp.topMargin = top
            textInput.requestLayout()
            adjustInputPositionDelayed(getCurrentKeyboardHeight(), 20)
        } else {
            if (isFixedHeight()) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                lp.height = height
            }
            lp.topMargin = top
        }
    }
    abstract fun isFixedHeight(): Boolean

    abstract fun applyTextStyle(editText: TextAreaEditText, align: String?)

    private fun applyStyle(style: Style) {
        applyStyleTo(currentInput, style, true)
    }

    abstract fun getInputHeight(targetInput: TextAreaEditText): Int

    /**
     * With a positive height, the bar above the keyboard is chosen in this order: a visible
     * accessory bar for this input, else the confirm bar when the subclass has one, else none. A
     * height of zero or less only resets the translation.
     */
    private fun adjustForKeyboard(keyboardHeight: Int) {
        // calculateOffset never passes a negative diff. A positive diff moves content only when
        // adjustPosition is set, and zero always resets to the resting position.
        fun translateContent(diff: Int) {
            if (diff > 0) {
                if (adjustPosition) {
                    setContentTranslationY(diff)
                }
            } else {
                setContentTranslationY(0)
            }
        }
        fun calculateOffset(barHeight: Int) {
            // The content view's height is the reference for the bottom edge of the visible area.
            val windowHeight = activity.window.decorView.findViewById<View>(android.R.id.content).height

            val arr = intArrayOf(0, 0)
            pageWebView.getLocationOnScreen(arr)// 获取元素的坐标
            // Subtracting the current translationY gives the web view's untranslated screen top,
            // so repeated calls measure from the same base.
            val top = arr[1] - pageWebView.translationY.toInt()

            // 得到输入框高度
            val height1 = getInputHeight(currentInput)

            val params = textEditorLayout.layoutParams as FrameLayout.LayoutParams
            var inputTop = params.topMargin

            val inputOffsetTop = mStyle.offsetTop
            val inputScrollY = mStyle.scrollY
            // Both values are in dip. The input's top within the visible page is offsetTop minus
            // scrollY, and srcOffTopY is the visible height below the web view's top. Example:
            // window 2000, top 200 gives srcOffTopY 1800. With offsetTop 2100 px, scrollY 0 and a
            // height of 100, the real top 2100 exceeds 1800, so the page scrolls by 400 and
            // inputTop becomes 1700.
            if(inputOffsetTop != null && inputScrollY != null){
                val inputOffsetTopPx = activity.dipToPx(inputOffsetTop)
                val inputScrollYPx = activity.dipToPx(inputScrollY)
                val deviationY = inputScrollYPx
                val srcOffTopY = windowHeight - top
                val inputRealTopOffset = inputOffsetTopPx - deviationY
                val inputRealBottomOffset = inputRealTopOffset + height1
                // The input lies wholly above the visible area. The page scrolls back by scrollY,
                // or by just enough to bring the input's bottom into view, whichever is smaller.
                if(inputRealBottomOffset < 0) {
                    val offBottomTopY = srcOffTopY + -inputRealBottomOffset
                    if(inputScrollYPx < offBottomTopY) {
                        pageWebView.scrollBy(0, -inputScrollYPx)
                        inputTop = inputRealTopOffset + inputScrollYPx
                    } else {
                        pageWebView.scrollBy(0, -offBottomTopY)
                        inputTop = srcOffTopY - height1
                    }
                    params.topMargin = inputTop
                } else if(inputRealTopOffset > srcOffTopY) {
                    pageWebView.scrollBy(0, inputRealTopOffset - srcOffTopY + height1)
                    inputTop = srcOffTopY - height1
                    params.topMargin = inputTop
                }
            }

            val cursorSpacing = activity.dipToPx(mStyle.marginBottom)

            val inputTopToContentViewTop = top + inputTop
            val inputBottomToContentViewBottom = windowHeight - inputTopToContentViewTop - height1
            // The spacing is clamped to the range from 0 to the gap actually left below the input.
            val cursorSpacingToKeyboardArea = max(0, min(cursorSpacing, inputBottomToContentViewBottom))
            // Example: window 2000, top 200, inputTop 1500 and height 100 leave a gap of 200
            // below. A marginBottom of 50 px gives a spacing of 50; with a keyboard of 800 and no
            // bar, the area is 850, so diff is 650.
            val keyboardAreaHeight = keyboardHeight + barHeight + cursorSpacingToKeyboardArea

            val diff = max(keyboardAreaHeight - inputBottomToContentViewBottom, 0)
            FinAppTrace.d(TAG, "inputTopToContentViewTop: $inputTopToContentViewTop, inputContentHeight: $height1,"
                    + "inputBottomToContentViewBottom: $inputBottomToContentViewBottom, cursorSpacing: $cursorSpacing, "
                    + "cursorSpacingToKeyboardArea: $cursorSpacingToKeyboardArea, keyboardAreaHeight: $keyboardAreaHeight, diff: $diff")

            translateContent(diff)

        }
        if (keyboardHeight > 0) {
            val keyboardAccessoryBar = pageCore.getKeyboardAccessoryBar(inputId)
            if (keyboardAccessoryBar != null && keyboardAccessoryBar.isVisible()) {
                calculateOffset(keyboardAccessoryBar.height)
            } else if (hasConfirmBar()) {
                calculateOffset(pageCore.textAreaConfirmBar.height)
            } else {
                calculateOffset(0)
            }
        } else {
            translateContent(0)
        }
    }

    /**
     * A delay below 1, including the default -1, runs the adjustment synchronously. Otherwise it
     * is posted on the main-looper handler, and the height is the value passed in, not one read
     * again when the post runs.
     */
    fun adjustInputPositionDelayed(keyboardHeightPx: Int, delayMillis: Long = -1L /* ms */) {
        if (delayMillis < 1) {
            adjustForKeyboard(keyboardHeightPx)
        } else {
            handler.postDelayed(object : Runnable {
                override fun run() {
                    adjustForKeyboard(keyboardHeightPx)
                }
            }, delayMillis)
        }
    }
    /**
     * Converts the height from px to dp, truncating it, and sends it together with the current
     * caret and text.
     */
    private fun notifyKeyboardHeight(editText: TextAreaEditText, heightPx: Int) {
        val inputId = editText.inputId
        val heightDp = activity.pxToDip(heightPx).toInt()
        val cursor = editText.selectionStart
        val value = editText.text?.toString() ?: ""
        sendKeyboardHeightEvent(inputId, heightDp, cursor, value)
    }

    /**
     * Marking the field as shown makes later reportKeyboardHeight calls return early, and it lets
     * handleBlur act.
     */
    private fun onKeyboardShow(editText: TextAreaEditText, inputId: Long, heightDp: Int) {
        editText.markShown()
        sendKeyboardEvent("custom_event_onKeyboardShow", inputId, heightDp)
        textEditorLayout.visibility = View.VISIBLE
    }
    /**
     * Events for an invalid field are ignored. Gaining focus reports the keyboard only if it
     * already has a height. Losing focus schedules a keyboard close after 200 ms unless the
     * keyboard is held, then sends the blur events.
     */
    private fun onFocusChange(editText: TextAreaEditText, focused: Boolean) {
        val inputId = editText.inputId
        val valid = editText.isValid
        FinAppTrace.d(TAG, "onFocusChange $inputId, $valid, $focused")
        if (!valid) {
            return
        }
        if (focused) {
            val h = getCurrentKeyboardHeight()
            if (h > 0) {
                reportKeyboardHeight(editText, h)
                adjustInputPositionDelayed(h, 20)
            }
            return
        }

        if (!editText.isHoldKeyboard) {
            scheduleBlurCheck(editText)
        }

        handleBlur(editText)
    }
    /**
     * Runs at most once while the field is shown: it sends a height event and then the show event,
     * both in dp.
     */
    private fun reportKeyboardHeight(editText: TextAreaEditText, heightPx: Int) {
        if (editText.isShowing) {
            return
        }
        val inputId = editText.inputId
        val cursor = editText.selectionStart
        val value = editText.text?.toString() ?: ""
        val heightDp = activity.pxToDip(heightPx).toInt()
        sendKeyboardHeightEvent(inputId, heightDp, cursor, value)
        onKeyboardShow(editText, editText.inputId, heightDp)
    }

    /**
     * Acts only when the field is shown or about to show; it then sends a height of 0 followed by
     * the complete event.
     */
    private fun handleBlur(editText: TextAreaEditText) {
        if (!editText.isShowing && !editText.isPreShow) {
            return
        }
        val heightDp = 0

        val inputId = editText.inputId
        val cursor = editText.selectionStart
        val value = editText.text?.toString() ?: ""
        sendKeyboardHeightEvent(inputId, heightDp, cursor, value)

        onKeyboardComplete(editText, inputId, cursor, value)
    }

    /**
     * A positive height sends an extra height event only when the previous known height was also
     * positive and differs, for example 700 to 760 but not 0 to 760. A zero height on a
     * custom-keyboard field keeps the layout visible while the custom keyboard is visible and
     * bound to this field.
     */
    fun onKeyboardHeightChanged(heightPx: Int) {
        val editText = currentInput
        val inputId = editText.inputId

        FinAppTrace.d(TAG, "onKeyboardHeightChanged $inputId, $heightPx")

        if (heightPx > 0) {
            val h = keyboardHeight
            if (h > 0 && h != heightPx) {
                notifyKeyboardHeight(editText, heightPx)
            }

            if (editText.isValid && editText.isPreShow) {
                reportKeyboardHeight(editText, heightPx)
            }
            keyboardHeight = heightPx
            textEditorLayout.visibility = View.VISIBLE
            pageCore.updateTextAreaConfirmBar(inputId, heightPx, hasConfirmBar())
            adjustInputPositionDelayed(heightPx, 20)
        } else {
            keyboardHeight = 0
            if (editText.isCustomKeyboard) {
                if (this.idKeyboard.editText != editText || this.idKeyboard.visibility != View.VISIBLE) {
                    textEditorLayout.visibility = View.GONE
                    pageCore.dismissKeyboardAccessory(inputId)
                    adjustInputPositionDelayed(heightPx, 20)
                }
            } else {
                textEditorLayout.visibility = View.GONE
                pageCore.dismissKeyboardAccessory(inputId)
                adjustInputPositionDelayed(heightPx, 20)
            }
        }
    }

    private fun sendKeyboardHeightEvent(inputId: Long, height: Int, cursor: Int, value: String) {
        sendKeyboardEvent("custom_event_onkeyboardheightchange", inputId, height, cursor, value)
    }

    /**
     * Detaching the watcher here means later text changes on this field are no longer reported.
     * The complete event always carries height 0.
     */
    private fun onKeyboardComplete(editText: TextAreaEditText, inputId: Long, cursor: Int, value: String) {
        editText.markComplete()
        textEditorLayout.visibility = View.GONE
        pageCore.onKeyboardComplete()
        textWatcher.unwatch()
        sendKeyboardEvent("custom_event_onKeyboardComplete", inputId, 0, cursor, value)
    }
    /**
     * The same JSON goes both to the activity subscription and to pageCore. keyCode is reset to -1
     * after each send, so a recorded delete affects only one message.
     */
    public fun sendKeyboardValue(editText: TextAreaEditText, value: String, isDelete: Boolean) {
        val json = JSONObject()
        try {
            json.put("inputId", editText.inputId)
            json.put("value", value)
            json.put("cursor", editText.selectionStart)
            json.put("isTongceng", false)
            json.put("data", showParams.data)
            // 8 is the backspace key code on the JS side
            if (isDelete) {
                json.put("keyCode", 8)
            } else {
                if(keyCode == KeyEvent.KEYCODE_DEL) {
                    json.put("keyCode", 8)
                }
            }
            keyCode = -1
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val valueStr = json.toString()
        subscribeEvent("custom_event_setKeyboardValue", valueStr, null)
        publishEvent("custom_event_setKeyboardValue", valueStr)
    }

    private fun replaceText(newText: String) {
        textWatcher.unwatch()
        currentInput.text.clear()
        currentInput.append(newText)
        textWatcher.watch(currentInput)
    }

    private fun scheduleSelection(editText: EditText, cursor: Int, selectionStart: Int, selectionEnd: Int, legacyMode: Int) {
        editText.post(SelectionSetter(selectionStart, selectionEnd, editText, cursor, legacyMode))
    }
    /**
     * Events called without a cursor or value, such as the show event, carry only inputId and
     * height. A failed put is printed, and whatever was built is still published.
     */
    private fun sendKeyboardEvent(eventType: String, inputId: Long, height: Int, cursor: Int? = null,  value: String? = null  ) {
        val json = JSONObject()
        try {
            json.put("inputId", inputId)
            json.put("height", height)
            json.putOpt("cursor", cursor)//if cursor is null,delete this field from json.
            json.putOpt("value", value)//if the value is null,delete this field from json.
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val jsonStr = json.toString()
        FinAppTrace.d(TAG, "$eventType : $jsonStr")
        publishEvent(eventType, jsonStr)
    }


    fun publishEvent(event: String?, params: String?) {
        pageCore.subscribeWebViewHandler(event, params)
    }

    /**
     * The event is tagged with the page web view's viewId.
     */
    fun subscribeEvent(event: String?, params: String?, callback: ValueCallback<String>?) {
        activity.subscribeHandler(
            event,
            params,
            pageWebView.viewId,
            callback
        )
    }

    /**
     * Returns null whenever the field lacks focus, even if it holds a selection.
     */
    fun getSelectionRange(): Pair<Int, Int>? {
        if (currentInput.hasFocus()) {
            return currentInput.selectionStart to currentInput.selectionEnd
        }
        return null
    }

    /**
     * Both views move by the same amount, so the overlaid field stays aligned with the web
     * content; a positive diff moves them up.
     */
    private fun setContentTranslationY(diffY: Int) {
        if (diffY > 0) {
            textEditorLayout.translationY = -diffY.toFloat()
            pageWebView.translationY = -diffY.toFloat()
        } else {
            textEditorLayout.translationY = 0f
            pageWebView.translationY = 0f
        }
    }

    /**
     * Called by both show and every successful update, so the soft-input mode is set again on each
     * call.
     */
    private fun prepareWindow() {
        pageCore.adjustActivityForNative()

        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        if (activity.isFullScreenOn()) {
            activity.enableFullScreenBySystemUiFlags()
        }
    }

    /**
     * The pageCore flag is set even when editText is null.
     */
    private fun setHoldKeyboard(editText: TextAreaEditText?, value: Boolean) {
        if (editText != null) {
            editText.isHoldKeyboard = value
        }
        pageCore.isHoldKeyboard = value
    }
    /**
     * On API levels above 28, with a dark system theme and darkMode enabled, a color of six zero
     * hex digits with an optional two-character prefix, such as "#000000" or "#FF000000", is drawn
     * white; "#000001" keeps its color.
     */
    private fun setTextColorSafe(view: EditText, color: String) {
        if (Build.VERSION.SDK_INT > 28) {
            val isDarkTheme = ThemeUtil.getSystemThemeMode(activity) == "dark"
            val darkMode = pageCore.appConfig.darkMode
            val match = Regex("^#\\w{0,2}0{6}$").matches(color)
            if (isDarkTheme && darkMode && match) {
                view.setTextColor(ColorUtils.parseColor("#FFFFFF"))
            } else {
                view.setTextColor(ColorUtils.parseColor(color))
            }
        } else {
            view.setTextColor(ColorUtils.parseColor(color))
        }
    }

    /**
     * Applies the same rule as setTextColorSafe to the hint color.
     */
    private fun setHintColorSafe(view: EditText, color: String) {
        if (Build.VERSION.SDK_INT > 28) {
            val isDarkTheme = ThemeUtil.getSystemThemeMode(activity) == "dark"
            val darkMode = pageCore.appConfig.darkMode
            val match = Regex("^#\\w{0,2}0{6}$").matches(color)
            if (isDarkTheme && darkMode && match) {
                view.setHintTextColor(ColorUtils.parseColor("#FFFFFF"))
            } else {
                view.setHintTextColor(ColorUtils.parseColor(color))
            }
        } else {
            view.setHintTextColor(ColorUtils.parseColor(color))
        }
    }

    /**
     * A pending close is cancelled only when its target uses the same kind of keyboard as the new
     * field, so a pending close of the other kind still runs. Then either the custom keyboard is
     * shown, or it is hidden and the system keyboard is opened.
     */
    private fun updateKeyboardState(editText: TextAreaEditText) {
        val useCustomKeyboard = editText.isCustomKeyboard
        val target = closeSoftKeyboardRunnable.target
        if (target != null && useCustomKeyboard == target.isCustomKeyboard) {
            handler.removeCallbacks(closeSoftKeyboardRunnable)
        }
        if (editText.isCustomKeyboard) {
            idKeyboard.showKeyboard()
        } else {
            idKeyboard.hideKeyboard()
            showKeyboard(editText)
        }
    }
    /**
     * The shared runnable's target is overwritten, so the close acts on the field that blurred
     * most recently.
     */
    private fun scheduleBlurCheck(editText: TextAreaEditText) {
        closeSoftKeyboardRunnable.target = editText
        handler.postDelayed(closeSoftKeyboardRunnable, 200)
    }

    companion object {
        private const val TAG = "TextEditor"
    }

    /**
     * Hides the kind of keyboard that the target uses. If the height is then 0, the position is
     * reset after 20 ms.
     */
    private inner class CloseSoftKeyboardRunnable : Runnable {

        var target: TextAreaEditText? = null

        override fun run() {
            if (target?.isCustomKeyboard == true) {
                idKeyboard.hideKeyboard()
            } else {
                hideKeyboard(activity, target)
            }

            if (getCurrentKeyboardHeight() == 0) {
                adjustInputPositionDelayed(0, 20)
            }
        }
    }

    /**
     * A custom-keyboard field reports the custom keyboard's height only while that keyboard is
     * visible, and 0 otherwise; any other field uses the provider's height.
     */
    fun getCurrentKeyboardHeight(): Int {
        return if (currentInput.isCustomKeyboard) {
            if (idKeyboard.visibility == View.VISIBLE) {
                idKeyboard.keyboardHeight
            } else {
                0
            }
        } else {
            pageCore.keyboardHeightProvider.keyboardHeight
        }
    }
    /**
     * A single lazy instance is shared by scheduleBlurCheck and updateKeyboardState, so
     * removeCallbacks can cancel exactly the runnable that was posted.
     */
    private val closeSoftKeyboardRunnable: CloseSoftKeyboardRunnable by lazy { CloseSoftKeyboardRunnable() }
}
