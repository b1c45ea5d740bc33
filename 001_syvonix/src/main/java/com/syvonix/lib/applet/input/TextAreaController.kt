/*
 * Drives a multi-line text area: it parses show and update JSON with gson and keeps the autoHeight
 * and showConfirmBar flags. It configures each TextAreaEditText as multi-line with no IME action
 * and publishes confirm and line-count events to the page, with heights in dip and rpx. shouldShow
 * must succeed before showParams is read, since it is lateinit.
 */
package com.syvonix.lib.applet.input

import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ui.ViewUtils
import com.syvonix.lib.applet.ui.getFloatAppScreenWidth
import com.syvonix.lib.applet.d.screen.pxToDip
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.pagecore.PageCore
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.min

internal class TextAreaController(
    activity: FinAppHomeActivity,
    pageCore: PageCore,
    textEditorLayout: FrameLayout
) : TextEditor<UpdateTextAreaParams, ShowTextAreaParams, TextAreaEditText>(
    activity,
    pageCore,
    textEditorLayout
) {

    /**
     * Starting at -1 means the first resetInput always counts as a change and publishes a
     * line-change event.
     */
    private var lastLineCount = -1
    override lateinit var showParams: ShowTextAreaParams

    private var autoHeight: Boolean = false
    override var showConfirmBar: Boolean = false
        private set

    /**
     * Replies with inputId through the callback only when the parent's result is an
     * UpdateTextAreaParams; otherwise no callback is invoked.
     */
    override fun update(params: String?, callbackId: String?): UpdateTextAreaParams? {
        FinAppTrace.d(TAG_TEXT_AREA, "updateTextArea $params, $callbackId")
        return (super.update(params, callbackId) as? UpdateTextAreaParams)?.also {
            val result = JSONObject()
            try {
                result.put("inputId", it.inputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            pageCore.invokeCallbackHandler(callbackId, result.toString())
        }
    }

    override fun shouldShow(params: String?): Boolean {
        if (params.isNullOrEmpty()) {
            return false
        }
        // Malformed JSON gives null, so false is returned and the earlier showParams and flags are
        // kept.
        val showParams = try {
            gson.fromJson(params, ShowTextAreaParams::class.java)
        } catch (e: Exception) {
            null
        }
        if (showParams != null) {
            this.showParams = showParams
            this.autoHeight = showParams.autoHeight
            this.showConfirmBar = showParams.showConfirmBar
            return true
        }
        return false
    }

    override fun onInputCreated(textAreaEditText: TextAreaEditText) {
        setInputType(textAreaEditText)
    }

    override fun onInputAttached(textAreaEditText: TextAreaEditText) {
        setConfirmType(textAreaEditText)
    }

    override fun isFixedHeight(): Boolean {
        return autoHeight
    }

    override fun applyTextStyle(textAreaEditText: TextAreaEditText, textAlign: String?) {
        // "center" uses Gravity.CENTER and centres on both axes; the other values keep the text
        // top-aligned.
        when (textAlign) {
            "center" -> {
                textAreaEditText.gravity = Gravity.CENTER
            }
            "right" -> {
                textAreaEditText.gravity = Gravity.END or Gravity.TOP
            }
            else -> {
                textAreaEditText.gravity = Gravity.START or Gravity.TOP
            }
        }
    }

    override fun onInputReady(textAreaEditText: TextAreaEditText) {
        // do nothing
    }

    override fun setInputType(editText: TextAreaEditText, lastValue: Boolean?, lastCursor: String?) {
        editText.setSingleLine(false)
    }

    override fun setConfirmType(input: TextAreaEditText, confirmType: String?) {
        // With IME_ACTION_NONE the enter key inserts a newline, and NO_EXTRACT_UI keeps the
        // fullscreen extract editor from appearing.
        input.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_NONE
    }

    fun sendConfirmEvent() {
        // The reported height includes the confirm bar. With 750 rpx as the screen width, 600 px
        // on a 1080 px-wide screen gives 600 × 750 / 1080 = 416.67, truncated to 416.
        val keyboardHeight = this.keyboardHeight + pageCore.textAreaConfirmBar.height
        // 750 rpx 对应屏幕宽度
        val heightRpx =
            (keyboardHeight * (750.0f / getFloatAppScreenWidth(
                activity
            ))).toInt()
        val result = JSONObject()
        try {
            result.put("inputId", inputId)
            result.put("height", pxToDip(activity, keyboardHeight).toInt())
            result.put("heightRpx", heightRpx)
            val input = getCurrentInput()
            result.putOpt("cursor", input.selectionStart)
            result.putOpt("value", input.text.toString())
            result.put("lineCount", input.lineCount)
            result.put("lineHeight", pxToDip(activity, input.lineHeight).toInt())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        publishEvent(EVENT_ON_TEXT_AREA_CONFIRM, result.toString())
    }

    /**
     * 获取当前行数
     */
    override fun getMaxLineCount(): Int {
        // One line or fewer returns 1. Otherwise the max lines from ViewUtils are used, clamped to
        // at least 1.
        val input = getCurrentInput()
        input.lineCount.let {
            if (it <= 1) {
                return 1
            }
        }
        return ViewUtils.getMaxLines(input).let {
            if (it < 1) {
                1
            } else {
                it
            }
        }
    }

    /**
     * Publishes only when the line count differs from the last call. The height is the text
     * layout's height, or lineHeight × lineCount while no layout exists; after that the input is
     * repositioned against the keyboard.
     */
    override fun resetInput() {
        val oldLineCount = lastLineCount
        val input = getCurrentInput()
        lastLineCount = input.lineCount
        if (oldLineCount != lastLineCount) {
            val event = EVENT_ON_TEXT_AREA_LINE_CHANGE
            val lineHeight = input.lineHeight
            val realLineHeight = (input.layout?.height ?: lineHeight * lastLineCount)
            val heightRpx =
                (realLineHeight * (750.0f / getFloatAppScreenWidth(
                    activity
                ))).toInt()
            val result = JSONObject()
            result.put("inputId", inputId)
            result.put("height", pxToDip(activity, realLineHeight).toInt())
            result.put("heightRpx", heightRpx)
            result.put("lineCount", lastLineCount)
            result.put("lineHeight", pxToDip(activity, lineHeight).toInt())
            publishEvent(event, result.toString())
            FinAppTrace.d(TAG_TEXT_AREA, "$event : $result")

            adjustInputPositionDelayed(keyboardHeight)
        }
    }

    override fun parseUpdateParams(params: String?): UpdateParams? {
        if (params.isNullOrEmpty()) {
            return null
        }
        // Fields present in the update overwrite the controller's flags; absent (null) fields
        // leave them as they were.
        return gson.let {
            try {
                it.fromJson(params, UpdateTextAreaParams::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }?.apply {
                showConfirmBar?.let { this@TextAreaController.showConfirmBar = it }
                autoHeight?.let { this@TextAreaController.autoHeight = it }
            }
        }
    }

    override fun getInputHeight(editText: TextAreaEditText): Int {
        // In fixed-height mode the cap is the content view height minus the layout's screen y plus
        // its translationY; for example, 2000 − 1500 + 0 = 500 px. Otherwise it is the editor
        // layout's own height.
        val maxWindowHeight = if (isFixedHeight()) {
            val screen = IntArray(2)
            textEditorLayout.getLocationOnScreen(screen)
            val y = screen[1]
            val window = ((activity as AppCompatActivity).window.decorView
                .findViewById<View>(android.R.id.content).height - y + textEditorLayout.translationY).toInt()
            window
        } else {
            // 输入区高度
            textEditorLayout.height
        }

        // 实际内容高度
        val maxInputHeight =
            editText.layout?.height ?: getMaxLineCount() * editText.lineHeight

        // The result is the smallest of the window cap, the content height and maxHeight, with
        // maxHeight taking part only when it is positive.
        val maxHeightAttr = editText.maxHeight
        return if (maxHeightAttr > 0) {
            min(maxWindowHeight, min(maxInputHeight, maxHeightAttr))
        } else {
            min(maxWindowHeight, maxInputHeight)
        }
    }

    companion object {
        private const val TAG_TEXT_AREA = "TextArea"
        private const val EVENT_ON_TEXT_AREA_CONFIRM = "custom_event_onKeyboardConfirm"
        private const val EVENT_ON_TEXT_AREA_LINE_CHANGE = "custom_event_onTextareaLineChange"
    }
}
