/*
 * Shows one native multi-line EditText inside inputLayout on top of a page and reports its state
 * back through pageCore as JSON events. showTextArea parses the request, builds a fresh EditText,
 * replaces whatever inputLayout held, sizes the layout from the style in dp and opens the
 * keyboard. It also records the new id in pendingInputId. updateTextArea applies partial changes,
 * but only when its id equals pendingInputId. onKeyboardHeightChanged promotes pendingInputId to
 * currentInputId when the keyboard opens and reports completion for currentInputId when it closes.
 * adjustPosition keeps the box above the keyboard plus its accessory toolbar, using the style and
 * keyboardHeight stored along the way.
 */
package com.syvonix.lib.applet.input.keyboard

import android.annotation.SuppressLint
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
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.ext.screen.getFloatScreenWidth
import com.syvonix.lib.applet.ext.screen.getRealScreenHeight
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.ext.screen.getCursorLine
import com.syvonix.lib.applet.ext.screen.pxToDip
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.Style
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.pagecore.KeyboardHeightListener
import com.syvonix.lib.applet.pagecore.PageView
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.hideKeyboard
import com.syvonix.lib.applet.utils.showKeyboard
import com.syvonix.lib.applet.utils.ThemeUtil
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.max

/**
 * The suppression covers deprecated platform calls used below, such as the no-argument Handler
 * constructor.
 */
@Suppress("DEPRECATION")
class TextAreaController(
    private val activity: Activity,
    private val pageCore: PageView,
    private val inputLayout: FrameLayout
) : KeyboardHeightListener {
    /**
     * Lazy, so the window is read only when a soft input mode is first set.
     */
    private val window by lazy { activity.window }
    /**
     * One Gson instance serves both the show and update parse paths.
     */
    private val gSon by lazy { Gson() }

    /**
     * The field that owned the keyboard when it last opened; on close its text and selection are
     * reported, even if showTextArea has since put a newer EditText into inputEditText.
     */
    private var lastEditText: EditText = EditText(activity)
    /**
     * The EditText currently inside inputLayout; each showTextArea replaces it.
     */
    private var inputEditText: EditText = EditText(activity)
    /**
     * Id of the textarea whose keyboard is open, or -1 when none is; set on keyboard open and
     * cleared on close.
     */
    private var currentInputId: Long = -1
    /**
     * Id from the latest showTextArea, the only place that assigns it; updates carrying any other
     * id are ignored.
     */
    private var pendingInputId: Long = -1
    /**
     * Last seen line count; -1 right after a show, so the first edit always counts as a line
     * change.
     */
    private var lineCount = -1
    /**
     * Last applied style, read later by adjustPosition for its top margin and text alignment.
     */
    private var style: Style? = null
    /**
     * Last keyboard height in px, reused by the text watcher when it repositions the box.
     */
    private var keyboardHeight = 0

    /**
     * Clamps a requested selection onto 0..textLen, e.g. with textLen 5: start 2, end -1 gives
     * (2,5); start 2, end 9 gives (2,5); start -1, cursor 3 places a caret at 3.
     */
    private fun setCursorSelection(text: EditText, textLen: Int, selectionStart: Int, selectionEnd: Int, cursor: Int) {
        when {
            // A start below -1 collapses to a caret at the end position, clamped to textLen.
            selectionStart < -1 -> when {
                // 选区终点，-1 表示最后一个字符后面
                selectionEnd < -1 -> text.setSelection(textLen)
                selectionEnd < 0 -> text.setSelection(textLen)
                selectionEnd > textLen -> text.setSelection(textLen)
                else -> text.setSelection(selectionEnd)
            }
            // A start of exactly -1 means "no selection", so the caret comes from cursor instead.
            selectionStart < 0 -> when {
                cursor < -1 -> text.setSelection(textLen)
                cursor < 0 -> text.setSelection(textLen)
                // A cursor past the end is posted and sets the caret to 0 instead of to the end.
                cursor > textLen -> text.post {
                    text.setSelection(0)
                }
                else -> text.setSelection(cursor)
            }
            // A start past the end is treated like a start below -1: caret only, at the clamped
            // end.
            selectionStart > textLen -> when {
                // 选区终点，-1 表示最后一个字符后面
                selectionEnd < -1 -> text.setSelection(textLen)
                selectionEnd < 0 -> text.setSelection(textLen)
                selectionEnd > textLen -> text.setSelection(textLen)
                else -> text.setSelection(selectionEnd)
            }
            else -> when {
                // 选区终点，-1 表示最后一个字符后面
                selectionEnd < -1 -> text.setSelection(textLen)
                // Valid start with a negative end selects from start to the end of the text.
                selectionEnd < 0 -> text.setSelection(selectionStart, textLen)
                selectionEnd > textLen -> text.setSelection(selectionStart, textLen)
                else -> text.setSelection(selectionStart, selectionEnd)
            }
        }
    }

    /**
     * Builds a rounded solid background; missing radii count as 0 dp and each radius is converted
     * from dp to px.
     */
    private fun setBackgroundWithRadii(
        text: EditText,
        bg: String,
        topLeft: Float?,
        topRight: Float?,
        bottomRight: Float?,
        bottomLeft: Float?
    ) {
        val backgroundColor = ColorUtil.parseColor(bg)

        val topLeftPx = activity.dipToPixel(topLeft.orZero().toFloat()).toFloat()
        val topRightPx = activity.dipToPixel(topRight.orZero().toFloat()).toFloat()
        val bottomLeftPx = activity.dipToPixel(bottomLeft.orZero().toFloat()).toFloat()
        val bottomRightPx = activity.dipToPixel(bottomRight.orZero().toFloat()).toFloat()
        val background = GradientDrawable()
        background.shape = GradientDrawable.RECTANGLE
        // cornerRadii takes four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left; equal x and y give circular corners.
        background.cornerRadii = floatArrayOf(
            topLeftPx, topLeftPx,
            topRightPx, topRightPx,
            bottomRightPx, bottomRightPx,
            bottomLeftPx, bottomLeftPx
        )
        background.setColor(backgroundColor)
        text.background = background
    }

    @SuppressLint("WrongConstant")
    private fun setTextAlignment(text: EditText, textAlign: String?, isStarting: Boolean = true) {
        val vGravity = if (isStarting) Gravity.TOP else Gravity.BOTTOM
        when (textAlign) {
            "left" -> text.gravity = Gravity.START or vGravity
            "right" -> text.gravity = Gravity.END or vGravity
            "center" -> text.gravity = Gravity.CENTER
            else -> text.gravity = Gravity.START or vGravity
        }
    }

    /**
     * Sent on both keyboard open and close, before the show or complete event.
     */
    private fun notifyKeyboardHeightChange(inputId: Long, height: Int, cursor: Int, value: String) {
        sendEvent("custom_event_onkeyboardheightchange", inputId, height, cursor, value)
    }

    /**
     * Reports that the keyboard closed for inputId and hides the layout only if no newer
     * showTextArea has taken over.
     */
    private fun onKeyboardComplete(inputId: Long, height: Int, cursor: Int, value: String) {
        FinAppTrace.d("TextArea", "onKeyboardComplete $currentInputId, $pendingInputId, ${currentInputId == pendingInputId}")
        // 只有收起的键盘属于当前 TextArea 时才隐藏输入布局
        if (currentInputId == pendingInputId) {
            inputLayout.visibility = View.GONE
            pageCore.resetHoldKeyboard()
        }
        sendEvent("custom_event_onKeyboardComplete", inputId, height, cursor, value)
    }

    /**
     * Makes the layout visible and reports the keyboard height in dp.
     */
    private fun onKeyboardShow(inputId: Long, height: Int) {
        inputLayout.visibility = View.VISIBLE
        sendEvent("custom_event_onKeyboardShow", inputId, height)
    }

    /**
     * putOpt skips null values, so a show event carries only inputId and height, e.g.
     * {"inputId":12,"height":300}.
     */
    private fun sendEvent(event: String, inputId: Long, height: Int, cursor: Int? = null, value: String? = null) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("inputId", inputId)
            jsonObject.put("height", height)
            jsonObject.putOpt("cursor", cursor)
            jsonObject.putOpt("value", value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val param = jsonObject.toString()
        FinAppTrace.d("TextArea", "$event : $param")
        dispatchEvent(event, param)
    }

    /**
     * Every event reaches the page through subscribeHandler as a string payload.
     */
    private fun dispatchEvent(event: String, param: String) {
        pageCore.subscribeHandler(event, param)
    }

    private fun isInputFocused(): Boolean {
        // True when either the current field or the field that last owned the keyboard has focus.
        return inputEditText.hasFocus() || lastEditText.hasFocus()
    }

    /**
     * The height is captured at call time; the posted run does not reread keyboardHeight.
     */
    private fun adjustPositionAfterDelay(keyboardHeight: Int, delay: Long) {
        if (delay < 1) {
            adjustPosition(keyboardHeight)
        } else {
            inputLayout.postDelayed({
                adjustPosition(keyboardHeight)
            }, delay)
        }
    }

    /**
     * Picks one of two placements: resolve pins the box at its style top, and reset anchors it to
     * the bottom above the keyboard and toolbar.
     */
    private fun adjustPosition(keyboardHeight: Int) {
        val top = style?.top ?: 0f
        val topPx = activity.dipToPixel(top)
        val params = inputLayout.layoutParams as FrameLayout.LayoutParams
        val resolve = {
            params.gravity = Gravity.TOP
            setTextAlignment(inputEditText, style?.textAlign)
            params.topMargin = topPx
            inputLayout.requestLayout()
        }
        val reset = { toolbarHeight: Int, shouldResetBottom: Boolean ->
            params.gravity = Gravity.BOTTOM
            setTextAlignment(inputEditText, style?.textAlign, false)
            params.topMargin = if (shouldResetBottom) 0 else topPx
            params.bottomMargin = toolbarHeight
            inputLayout.requestLayout()
        }
        if (keyboardHeight <= 0) {
            resolve()
            return
        }

        // With no accessory registered for the pending id, the box stays at its top position.
        val toolbarHeight = pageCore.getKeyboardAccessory(pendingInputId)?.height

        if (toolbarHeight == null) {
            resolve()
            return
        }
        val location = IntArray(2)
        pageCore.getLocationOnScreen(location)
        // Screen y of the page plus the top margin in px gives the box's top on screen.
        val editTextTop = location[1] + topPx
        var cursorLine = inputEditText.getCursorLine()
        // At least one line, so the covered-content check is never zero height.
        if (cursorLine < 1) cursorLine = 1
        val lineHeight = inputEditText.lineHeight
        val editTextContentHeight = lineHeight * cursorLine
        // Counts only the lines up to the cursor, capped at the layout's height when that is fixed
        // and smaller.
        val realContentHeight =
            if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT || editTextContentHeight <= inputLayout.height) {
                editTextContentHeight
            } else {
                inputLayout.height
            }
        val editTextToScreenBottom = activity.getRealScreenHeight() - editTextTop - realContentHeight
        // Example: screen 2000, top 1200, content 100 gives 700 px below; keyboard 600 plus
        // toolbar 150 gives diff 50, so the box moves up.
        val diff = keyboardHeight + toolbarHeight - editTextToScreenBottom
        FinAppTrace.d(
            "TextArea",
            "editTextTop : $editTextTop, editTextToScreenBottom : $editTextToScreenBottom, cursorLine : $cursorLine, editTextContentHeight : $realContentHeight,diff : $diff"
        )

        // 键盘和工具栏会遮挡输入框时，将输入框移到工具栏上方
        if (diff > 0) {
            // For auto-height boxes the top margin is cleared so the box sits fully on the bottom;
            // fixed-height boxes keep it.
            reset(keyboardHeight + toolbarHeight, params.height == ViewGroup.LayoutParams.WRAP_CONTENT)
            return
        }

        resolve()
    }

    @SuppressLint("WrongConstant")
    private fun setTextColor(text: EditText, textColor: String) {
        val setTextColor: (String) -> Unit
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isTrueDarkMode = ThemeUtil.getSystemThemeMode(activity) == "dark"
            val isConfigDarkMode = pageCore.appConfig.darkMode
            setTextColor = { color ->
                //黑暗模式下黑色文字颜色自动调整为#FFFFFF
                if (isTrueDarkMode && isConfigDarkMode && Regex("^#\\w{0,2}0{6}$").matches(color)) {
                    text.setTextColor(ColorUtil.parseColor("#FFFFFF"))
                } else {
                    text.setTextColor(ColorUtil.parseColor(color))
                }
            }
        } else {
            setTextColor = {
                text.setTextColor(ColorUtil.parseColor(it))
            }
        }
        setTextColor(textColor)
    }

    @SuppressLint("WrongConstant")
    private fun setHintTextColor(text: EditText, textColor: String) {
        val setTextColor: (String) -> Unit
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isTrueDarkMode = ThemeUtil.getSystemThemeMode(activity) == "dark"
            val isConfigDarkMode = pageCore.appConfig.darkMode
            setTextColor = { color ->
                if (isTrueDarkMode && isConfigDarkMode && Regex("^#\\w{0,2}0{6}$").matches(color)) {
                    text.setHintTextColor(ColorUtil.parseColor("#FFFFFF"))
                } else {
                    text.setHintTextColor(ColorUtil.parseColor(color))
                }
            }
        } else {
            setTextColor = {
                text.setHintTextColor(ColorUtil.parseColor(it))
            }
        }
        setTextColor(textColor)
    }

    fun showTextArea(paramsJson: String?, cbid: String?) {
        FinAppTrace.d("TextArea", "showTextArea $paramsJson, $cbid")
        FinAppTrace.d("TextArea", "showTextArea : $currentInputId & $pendingInputId")
        // Empty or null input returns without invoking the callback.
        if (paramsJson.isNullOrEmpty()) {
            return
        }
        // A parse failure also returns silently, without a callback.
        val params: ShowTextAreaParams? = try {
            gSon.fromJson(paramsJson, ShowTextAreaParams::class.java)
        } catch (e: Exception) {
            null
        }
        if (params == null) {
            return
        }
        // A textarea that currently owns the keyboard has it hidden first, unless the new one asks
        // to hold it.
        if (currentInputId != -1L && !params.holdKeyboard) {
            hideKeyboard(activity)
        }
        // Without a supplied id, the current time in ms becomes the id and is returned through the
        // callback.
        val inputId = params.inputId ?: System.currentTimeMillis()
        // Set before the keyboard opens, so onKeyboardHeightChanged adopts this id when the height
        // arrives.
        pendingInputId = inputId
        // The soft input mode is window-wide and affects every field in the activity.
        if (params.adjustPosition) {
            window.setSoftInputMode(SOFT_INPUT_ADJUST_PAN)
        } else {
            window.setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING)
        }
        val text = EditText(activity)
        text.typeface = Typeface.SANS_SERIF
        text.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // NO_EXTRACT_UI stops the IME from covering the page with its full-screen extract editor.
        text.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_NONE
        text.isSingleLine = false
        val maxLength = params.maxLength
        // A maxLength of 0 or less means no length limit.
        if (maxLength > 0) {
            text.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }
        var placeholder = params.placeholder
        // A zero-length SpannableString would make the EXCLUSIVE_EXCLUSIVE span below throw, so an
        // empty placeholder becomes one space.
        if (placeholder.isEmpty()) {
            placeholder = " "
        }
        val placeholderStyle = params.placeholderStyle
        setHintTextColor(text, placeholderStyle.color)

        val ssbPlaceholder = SpannableString(placeholder)
        // The second argument true makes fontSize count as dp.
        ssbPlaceholder.setSpan(
            AbsoluteSizeSpan(
                placeholderStyle.fontSize.toInt(), true
            ), 0, ssbPlaceholder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        text.hint = ssbPlaceholder
        val valueStr = params.defaultValue
        // The text is set before the watcher is added, so the default value sends no
        // setKeyboardValue event.
        text.setText(valueStr)
        val selectionEnd = params.selectionEnd
        val selectionStart = params.selectionStart
        val cursor = params.cursor
        // The cursor is clamped to 0 or more, so a cursor of -1 is treated as 0.
        setCursorSelection(text, valueStr.length, selectionStart, selectionEnd, max(cursor, 0))
        val style = params.style
        this.style = style
        val autoHeight = params.autoHeight

        val paramsLayout = inputLayout.layoutParams as FrameLayout.LayoutParams
        paramsLayout.width = activity.dipToPixel(style.width)
        // autoHeight makes the layout WRAP_CONTENT, which adjustPosition and updateTextArea later
        // check.
        paramsLayout.height =
            if (autoHeight) ViewGroup.LayoutParams.WRAP_CONTENT else activity.dipToPixel(style.height)
        paramsLayout.leftMargin = activity.dipToPixel(style.left)
        paramsLayout.topMargin = activity.dipToPixel(style.top)
        paramsLayout.bottomMargin = activity.dipToPixel(style.marginBottom)

        setTextColor(text, style.color)
        setBackgroundWithRadii(
            text,
            style.backgroundColor,
            style.borderTopLeftRadius?.toFloat(),
            style.borderTopRightRadius?.toFloat(),
            style.borderBottomRightRadius?.toFloat(),
            style.borderBottomLeftRadius?.toFloat()
        )
        setTextAlignment(text, style.textAlign)
        text.textSize = style.fontSize
        // Zero padding keeps the text flush with the box size the page supplied.
        text.setPadding(0, 0, 0, 0)
        // Reset so the first edit of this textarea fires a line event.
        lineCount = -1
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Each edit reports the full value and caret position, then checks whether the line
            // count changed.
            override fun afterTextChanged(s: Editable) {
                val jsonObject = JSONObject()
                try {
                    jsonObject.put("inputId", inputId)
                    jsonObject.put("value", s.toString())
                    jsonObject.put("cursor", text.selectionStart)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                dispatchEvent("custom_event_setKeyboardValue", jsonObject.toString())

                val preLineCount = lineCount
                lineCount = text.lineCount

                if (preLineCount != lineCount) {
                    // heightRpx scales px to a 750-wide screen, e.g. 108 px on a 1080 px screen
                    // gives 75.
                    val dispatchTextareaLineChange = {
                        val lineHeight = text.lineHeight
                        val height = text.height
                        val heightRpx = (height * (RPX_REFERENCE_WIDTH / activity.getFloatScreenWidth())).toInt()
                        val param = JSONObject()
                        param.put("inputId", inputId)
                        param.put("height", activity.pxToDip(height).toInt())
                        param.put("heightRpx", heightRpx)
                        param.put("lineCount", lineCount)
                        param.put("lineHeight", activity.pxToDip(lineHeight).toInt())
                        dispatchEvent("custom_event_onTextareaLineChange", param.toString())
                        Log.d("TextArea", "custom_event_onTextareaLineChange:" + param)
                    }

                    // With auto height the view's new height exists only after the next layout, so
                    // the event waits for one layout change and then removes its own listener.
                    if (preLineCount != -1 && autoHeight) {
                        text.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                v: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                v.removeOnLayoutChangeListener(this)
                                dispatchTextareaLineChange()
                            }
                        })
                    } else {
                        dispatchTextareaLineChange()
                    }

                    // A new line can move the cursor line under the keyboard, so the box is
                    // repositioned after 100 ms using the stored height.
                    adjustPositionAfterDelay(keyboardHeight, 100)
                }
            }
        })

        // Only one EditText lives in the layout; the previous one is discarded here.
        inputLayout.removeAllViews()
        inputEditText = text
        // MATCH_PARENT makes the EditText fill the layout sized above.
        inputLayout.addView(text, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        text.isFocusable = true
        text.isFocusableInTouchMode = true
        text.requestFocus()
        text.setHoldKeyboard(params.holdKeyboard)
        pageCore.setHoldKeyboard(params.holdKeyboard)
        // The keyboard is requested 200 ms later through a Handler bound to the calling thread's
        // looper, after the focus request.
        Handler().postDelayed({
            showKeyboard(text)
        }, 200)
        val result = JSONObject()
        try {
            result.put("inputId", inputId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        pageCore.invokeCallbackHandler(cbid, result.toString())
    }

    /**
     * Synchronized, so concurrent updates apply one at a time.
     */
    @Synchronized
    fun updateTextArea(paramsJson: String?, cbid: String?) {
        FinAppTrace.d("TextArea", "updateTextArea $paramsJson, $cbid")
        if (paramsJson.isNullOrEmpty()) {
            return
        }
        // Parsed twice: the raw object shows which keys are present, because Gson yields null both
        // for an absent key and for an explicit null.
        val rawParams = try {
            JSONObject(paramsJson)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return
        val params: UpdateTextAreaParams? = try {
            gSon.fromJson(paramsJson, UpdateTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (params == null) {
            return
        }
        val inputId = params.inputId

        // Updates for any id other than the latest shown one are dropped, and no callback is made.
        if (pendingInputId != inputId) {
            return
        }

        val adjustPosition = params.adjustPosition
        if (adjustPosition != null) {
            if (adjustPosition) {
                window.setSoftInputMode(SOFT_INPUT_ADJUST_PAN)
            } else {
                window.setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING)
            }
        }

        val placeholderStyle = params.placeholderStyle
        val holdKeyboard = params.holdKeyboard
        val autoHeight = params.autoHeight

        // PlaceholderStyle 即时生效
        if (placeholderStyle != null) {
            setHintTextColor(inputEditText, placeholderStyle.color)
        }

        // A present "value" key, even null, replaces the text and moves the caret to the end; this
        // goes through the watcher and sends setKeyboardValue.
        if (rawParams.has("value")) {
            val value = params.value ?: ""
            inputEditText.setText(value)
            inputEditText.setSelection(value.length)
        }

        // 即时生效
        if (holdKeyboard != null) {
            inputEditText.setHoldKeyboard(holdKeyboard)
            pageCore.setHoldKeyboard(holdKeyboard)
        }

        val style = params.style
        // Height changes only when the layout isn't WRAP_CONTENT, so an auto-height box set up by
        // showTextArea stays auto-height.
        if (rawParams.has("style") && style != null) {
            this.style = style
            val paramsLayout = inputLayout.layoutParams as FrameLayout.LayoutParams
            paramsLayout.width = activity.dipToPixel(style.width)
            if (paramsLayout.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                paramsLayout.height = activity.dipToPixel(style.height)
            }
            paramsLayout.leftMargin = activity.dipToPixel(style.left)
            paramsLayout.topMargin = activity.dipToPixel(style.top)
            paramsLayout.bottomMargin = activity.dipToPixel(style.marginBottom)

            setTextColor(inputEditText, style.color)
            setBackgroundWithRadii(
                inputEditText,
                style.backgroundColor,
                style.borderTopLeftRadius?.toFloat(),
                style.borderTopRightRadius?.toFloat(),
                style.borderBottomRightRadius?.toFloat(),
                style.borderBottomLeftRadius?.toFloat()
            )
            setTextAlignment(inputEditText, style.textAlign)
            inputEditText.textSize = style.fontSize
            inputEditText.requestLayout()
        }
        val result = JSONObject()
        try {
            result.put("inputId", inputId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        pageCore.invokeCallbackHandler(cbid, result.toString())
    }

    /**
     * A height below about 1 dp rounds to 0 and counts as closed. Close reports on currentInputId,
     * then clears it and repositions with height 0, which pins the box at its top.
     */
    override fun onKeyboardHeightChanged(height: Int, toolbarHeight: Int) {
        keyboardHeight = height
        val dip = activity.pxToDip(height).toInt()
        if (dip == 0) {
            // 关闭键盘
            if (currentInputId != -1L) {
                val selectionStart = lastEditText.selectionStart
                val value = lastEditText.text?.toString() ?: ""
                notifyKeyboardHeightChange(currentInputId, dip, selectionStart, value)
                onKeyboardComplete(currentInputId, dip, selectionStart, value)
                pageCore.removeKeyboardAccessory(currentInputId)
                currentInputId = -1
                adjustPositionAfterDelay(height, 100)
            }
        } else {
            // 打开键盘
            if (pendingInputId == -1L) {
                return
            }
            if (!isInputFocused()) {
                return
            }

            val selectionStart = inputEditText.selectionStart
            val value = inputEditText.text?.toString() ?: ""
            notifyKeyboardHeightChange(pendingInputId, dip, selectionStart, value)
            onKeyboardShow(pendingInputId, dip)
            pageCore.updateKeyboardAccessory(pendingInputId, height)
            // The field and id are remembered so that the later close reports on this textarea.
            lastEditText = inputEditText
            currentInputId = pendingInputId
            adjustPositionAfterDelay(height, 100)
        }
    }

    fun getSelectionRange(): Pair<Int, Int>? {
        // Null unless the current field has focus.
        if (inputEditText.hasFocus()) {
            return inputEditText.selectionStart to inputEditText.selectionEnd
        }
        return null
    }

    companion object {
        /**
         * Screen width in rpx units, used to convert px heights to rpx.
         */
        private const val RPX_REFERENCE_WIDTH = 750
    }
}
