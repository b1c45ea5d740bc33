/*
 * Defines the operations the page uses on keyboard toolbars. Insert, remove and update take JSON
 * params and a callback id. Show, hide, lookup and height work by input id, and onDestroy tears
 * everything down.
 */
package com.syvonix.lib.applet.keyboard.accessory

interface KeyboardAccessoryHandler {

    /**
     * 插入键盘上方工具条
     */
    fun insertKeyboardAccessory(bottomMargin: Int, paramsJson: String?, callbackId: String?)

    /**
     * 删除键盘上方工具条
     */
    fun removeKeyboardAccessory(paramsJson: String?, callbackId: String?)

    /**
     * 更新键盘上方工具条
     */
    fun updateKeyboardAccessory(paramsJson: String?, callbackId: String?)

    fun showKeyboardAccessory(inputId: Long, bottomMargin: Int): Boolean

    fun hideKeyboardAccessory(inputId: Long)

    fun getKeyboardAccessory(inputId: Long): KeyboardAccessoryView?

    fun getVisibleHeight(): Int

    fun onDestroy()
}
