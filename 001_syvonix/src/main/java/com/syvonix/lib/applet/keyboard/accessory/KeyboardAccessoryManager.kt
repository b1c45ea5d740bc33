/*
 * Keeps at most one toolbar view per input id inside a shared layout, and answers each page
 * request through pageCore's callback handler. Insert, remove and update all parse the same JSON
 * params, report failure or success by callback id, and keep the map and the layout's children in
 * step. Show and hide switch both the shared layout and a single view, and getVisibleHeight reads
 * that state back. onDestroy empties both the layout and the map.
 */
package com.syvonix.lib.applet.keyboard.accessory

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.d.screen.getScreenOrientation
import com.syvonix.lib.applet.d.screen.orZero
import com.syvonix.lib.applet.pagecore.PageCore
import com.google.gson.Gson

internal class KeyboardAccessoryManager(
    private val pageCore: PageCore,
    private val keyboardAccessoryLayout: KeyboardAccessoryLayout
) : KeyboardAccessoryHandler {

  /**
   * Keyed by params.inputId, with at most one view per input. Each entry is also a child of
   * keyboardAccessoryLayout until it is removed.
   */
  private val keyboardAccessories by lazy { mutableMapOf<Long, KeyboardAccessoryView>() }
  /**
   * Read from pageCore on first use, which is the first view creation or orientation check.
   */
  private val context: Context by lazy { pageCore.context }
  private val gSon: Gson by lazy { Gson() }

  /**
   * 插入键盘上方工具条
   */
  override fun insertKeyboardAccessory(bottomMargin: Int, paramsJson: String?, callbackId: String?) {
    FinAppTrace.d(TAG, "insertKeyboardAccessory $bottomMargin, $paramsJson, $callbackId")
    // A null or blank string fails before parsing, and the message embeds the raw value, for
    // example "Params is null".
    if (paramsJson.isNullOrBlank()) {
      sendFailure(callbackId, "insertKeyboardAccessory", "Params is $paramsJson")
      return
    }

    // A parse exception is reported through the callback with the exception's message.
    val params: KeyboardAccessoryParams = try {
      gSon.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
    } catch (e: Exception) {
      e.printStackTrace()
      sendFailure(callbackId, "insertKeyboardAccessory", e.localizedMessage)
      return
    } ?: return

    // Re-inserting the same inputId replaces the old view instead of stacking a second one.
    val existedKeyboardAccessory = keyboardAccessories[params.inputId]
    if (existedKeyboardAccessory != null) {
      keyboardAccessoryLayout.removeView(existedKeyboardAccessory)
      keyboardAccessories.remove(params.inputId)
    }

    val keyboardAccessory = KeyboardAccessoryView(context, params)
    val viewParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
    )
    // Pinned to the layout's bottom, so the margin that show sets lifts the view by that much
    // above the bottom edge.
    viewParams.gravity = Gravity.BOTTOM
    keyboardAccessoryLayout.addView(keyboardAccessory, viewParams)
    val inputId = params.inputId
    keyboardAccessories[inputId] = keyboardAccessory
    // Success is sent before any show, so the result does not depend on orientation or margin.
    sendSuccess(callbackId, "insertKeyboardAccessory")

    // A margin of zero or less only adds the view. The layout's visibility stays as it was until
    // showKeyboardAccessory is called.
    if (bottomMargin > 0) {
      showKeyboardAccessory(inputId, bottomMargin)
    }
  }

  /**
   * 删除键盘上方工具条
   */
  override fun removeKeyboardAccessory(paramsJson: String?, callbackId: String?) {
    FinAppTrace.d(TAG, "removeKeyboardAccessory $paramsJson, $callbackId")
    if (paramsJson.isNullOrBlank()) {
      sendFailure(callbackId, "removeKeyboardAccessory", "Params is $paramsJson")
      return
    }

    val params: KeyboardAccessoryParams = try {
      gSon.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
    } catch (e: Exception) {
      e.printStackTrace()
      sendFailure(callbackId, "removeKeyboardAccessory", e.localizedMessage)
      return
    } ?: return

    // Both inputId and id must match. If inputId 5 is stored with id "a", a request for inputId 5
    // with id "b" is reported as not found.
    val keyboardAccessory = findKeyboardAccessory(params)
    if (keyboardAccessory == null) {
      sendFailure(callbackId, "removeKeyboardAccessory", "The keyboard-accessory was not found")
      return
    }

    keyboardAccessoryLayout.removeView(keyboardAccessory)
    keyboardAccessories.remove(params.inputId)
    // The shared layout is hidden once its last toolbar is gone.
    if (keyboardAccessories.isEmpty()) {
      keyboardAccessoryLayout.visibility = View.GONE
    }
    sendSuccess(callbackId, "removeKeyboardAccessory")
  }

  /**
   * 更新键盘上方工具条
   */
  override fun updateKeyboardAccessory(paramsJson: String?, callbackId: String?) {
    FinAppTrace.d(TAG, "updateKeyboardAccessory $paramsJson, $callbackId")
    if (paramsJson.isNullOrBlank()) {
      sendFailure(callbackId, "updateKeyboardAccessory", "Params is $paramsJson")
      return
    }

    val params: KeyboardAccessoryParams = try {
      gSon.fromJson(paramsJson, KeyboardAccessoryParams::class.java)
    } catch (e: Exception) {
      e.printStackTrace()
      sendFailure(callbackId, "updateKeyboardAccessory", e.localizedMessage)
      return
    } ?: return

    val keyboardAccessory = findKeyboardAccessory(params)
    if (keyboardAccessory == null) {
      sendFailure(callbackId, "updateKeyboardAccessory", "The keyboard-accessory was not found")
      return
    }

    // Only a changed, non-null style takes effect; see KeyboardAccessoryView.update.
    keyboardAccessory.update(params)
    sendSuccess(callbackId, "updateKeyboardAccessory")
  }

  fun sendSuccess(callbackId: String?, apiName: String) {
    pageCore.invokeCallbackHandler(callbackId, apiOkString(apiName))
  }

  fun sendFailure(callbackId: String?, apiName: String, errorMessage: String?) {
    // A null message is sent as an empty string.
    pageCore.invokeCallbackHandler(callbackId, apiFailString(apiName, errorMessage ?: ""))
  }

  override fun showKeyboardAccessory(inputId: Long, bottomMargin: Int): Boolean {
    val keyboardAccessory = keyboardAccessories[inputId] ?: return false
    // Any orientation other than portrait returns false and changes no visibility, and so does an
    // unknown inputId.
    if (context.getScreenOrientation() != Configuration.ORIENTATION_PORTRAIT) {
      return false
    }

    keyboardAccessoryLayout.visibility = View.VISIBLE
    keyboardAccessory.show(bottomMargin)
    return true
  }
  override fun hideKeyboardAccessory(inputId: Long) {
    // Hides the whole shared layout, and every toolbar in it, even when inputId has no entry.
    keyboardAccessoryLayout.visibility = View.GONE
    keyboardAccessories[inputId]?.hide()
  }

  override fun getKeyboardAccessory(inputId: Long): KeyboardAccessoryView? {
    return keyboardAccessories[inputId]
  }

  fun findKeyboardAccessory(params: KeyboardAccessoryParams): KeyboardAccessoryView? {
    val existedKeyboardAccessory = getKeyboardAccessory(params.inputId) ?: return null
    if (existedKeyboardAccessory.params.id != params.id) return null

    return existedKeyboardAccessory
  }

  override fun getVisibleHeight(): Int {
    if (keyboardAccessoryLayout.visibility != View.VISIBLE) {
      return 0
    }
    if (keyboardAccessories.isEmpty()) return 0

    // Hidden views rank as 0, so the tallest visible view wins. With heights 120 (visible) and 80
    // (gone), the result is 120.
    val keyboardAccessory = keyboardAccessories.maxBy {
      if (it.value.visibility == View.VISIBLE) {
        it.value.height
      } else {
        0
      }
    }?.value
    return keyboardAccessory?.height.orZero()
  }

  override fun onDestroy() {
    keyboardAccessoryLayout.visibility = View.GONE
    // Clearing views and map together keeps them in step, so later inserts start from nothing.
    keyboardAccessoryLayout.removeAllViews()
    keyboardAccessories.clear()
  }

  companion object {
    private const val TAG = "KeyboardAccessory"
  }

}
