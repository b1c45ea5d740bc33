/*
 * Keeps the list of keyboard accessory popups for one page and answers the page's insert, remove
 * and update requests against it. Each request parses its JSON into KeyboardAccessoryParams with
 * Gson, acts on the list, and replies through the page's callback handler with sendSuccess or
 * sendFailure. The AccessoryListener hooks for show, hide, lookup and destroy then act on whatever
 * popups the list holds, in insertion order.
 */
package com.syvonix.lib.applet.accessory

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.pagecore.PageView
import com.google.gson.Gson

internal class KeyboardAccessoryManager(
    private val pageCore: PageView,
    private val keyboardAccessoryLayout: AccessoryContainer
) : AccessoryListener {

    /**
     * Popups are kept in insertion order. Remove and update look entries up by params.id and
     * getAccessory by params.inputId, and when ids repeat the first match wins.
     */
    private val keyboardAccessories: MutableList<AccessoryPopup> by lazy { arrayListOf<AccessoryPopup>() }
    private val context: Context by lazy { pageCore.context }
    private val gSon: Gson by lazy { Gson() }

    /**
     * 向键盘上方插入键盘辅助控件
     */
    override fun onInput(cid: Int, params: String?, callbackId: String?) {
        FinAppTrace.d("KeyboardAccessory", "insertKeyboardAccessory $cid, $params, $callbackId")
        if (params.isNullOrBlank()) {
            sendFailure(callbackId, "insertKeyboardAccessory", "Params is $params")
            return
        }
        var accessoryParams: KeyboardAccessoryParams? = null
        try {
            accessoryParams = gSon.fromJson(params, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendFailure(callbackId, "insertKeyboardAccessory", e.localizedMessage)
        }
        // A parse error leaves this null, so the failure already sent is the only reply and
        // nothing is added.
        accessoryParams?.let {
            // No id check is made here, so inserting the same id twice keeps both popups, and
            // later removes and updates reach only the earlier one.
            val accessory = AccessoryPopup(context, keyboardAccessoryLayout, cid, it)
            keyboardAccessories.add(accessory)
            sendSuccess(callbackId, "insertKeyboardAccessory")
        }
    }

    /**
     * 移除指定键盘辅助控件
     */
    override fun onAccessoryUpdate(params: String?, callbackId: String?) {
        FinAppTrace.d("KeyboardAccessory", "removeKeyboardAccessory $params, $callbackId")
        if (params.isNullOrBlank()) {
            sendFailure(callbackId, "removeKeyboardAccessory", "Params is $params")
            return
        }
        var accessoryParams: KeyboardAccessoryParams? = null
        try {
            accessoryParams = gSon.fromJson(params, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendFailure(callbackId, "removeKeyboardAccessory", e.localizedMessage)
        }
        // This handler removes. The first popup whose id matches is dismissed, dropped from the
        // list and acknowledged, and no match sends a not-found failure.
        accessoryParams?.let { acc ->
            keyboardAccessories.firstOrNull { it.params.id == acc.id }?.let {
                it.dismiss()
                keyboardAccessories.remove(it)
                sendSuccess(callbackId, "removeKeyboardAccessory")
            } ?: sendFailure(callbackId, "removeKeyboardAccessory", "The keyboard-accessory was not found")
        }
    }

    /**
     * 更新指定键盘辅助控件
     */
    override fun onAccessoryEvent(params: String?, callbackId: String?) {
        FinAppTrace.d("KeyboardAccessory", "updateKeyboardAccessory $params, $callbackId")
        if (params.isNullOrBlank()) {
            sendFailure(callbackId, "updateKeyboardAccessory", "Params is $params")
            return
        }
        var accessoryParams: KeyboardAccessoryParams? = null
        try {
            accessoryParams = gSon.fromJson(params, KeyboardAccessoryParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            sendFailure(callbackId, "updateKeyboardAccessory", e.localizedMessage)
        }
        accessoryParams?.let { accParams ->
            keyboardAccessories.firstOrNull { it.params.id == accParams.id }?.let {
                it.updateParams(accParams)
                sendSuccess(callbackId, "updateKeyboardAccessory")
            } ?: sendFailure(callbackId, "updateKeyboardAccessory", "The keyboard-accessory was not found")
        }
    }

    fun sendSuccess(callbackId: String?, apiName: String) {
        pageCore.invokeCallbackHandler(callbackId, apiOkString(apiName))
    }

    /**
     * A null errorMsg, such as from an exception with no message, is sent as an empty string.
     */
    fun sendFailure(callbackId: String?, apiName: String, errorMsg: String?) {
        pageCore.invokeCallbackHandler(callbackId, apiFailString(apiName, errorMsg ?: ""))
    }

    override fun showAtInput(inputId: Long, gestureStart: Int) {
        keyboardAccessories.forEach { it.showAtInput(inputId, gestureStart) }
    }

    /**
     * inputId is not used here; every popup in the list is hidden.
     */
    override fun hideAtInput(inputId: Long) {
        keyboardAccessories.forEach { it.hide() }
    }

    /**
     * Popups are searched in insertion order. For each one, the content view's own tag is checked
     * before its descendants with that tag, and the first hit is returned, or null if nothing
     * matches.
     */
    override fun getAccessoryView(tag: String): FrameLayout? {
        keyboardAccessories.forEach {
            it.contentView.let { parent ->
                if (parent.tag == tag) return parent
                val child = parent.findViewWithTag<FrameLayout>(tag)
                if (child != null) return child
            }
        }
        return null
    }

    override fun getAccessory(inputId: Long): AccessoryPopup? {
        keyboardAccessories.forEach {
            if (it.params.inputId == inputId) return it
        }
        return null
    }

    /**
     * Every popup is dismissed before the list is cleared, so none is left showing after the list
     * forgets it.
     */
    override fun onDestroy() {
        keyboardAccessories.forEach { it.dismiss() }
        keyboardAccessories.clear()
    }
}
