/*
 * Declares the link between keyboard accessory popups and their host: forwarding input and
 * accessory events, showing or hiding popups by input id, looking up views and popups, and
 * teardown.
 */
package com.syvonix.lib.applet.accessory

import android.widget.FrameLayout

interface AccessoryListener {

    fun onInput(type: Int, text: String?, value: String?)

    fun onAccessoryUpdate(accessoryId: String?, params: String?)

    fun onAccessoryEvent(accessoryId: String?, event: String?)

    fun showAtInput(inputId: Long, offsetY: Int)

    fun hideAtInput(inputId: Long)

    fun getAccessoryView(id: String): FrameLayout?

    fun getAccessory(inputId: Long): AccessoryPopup?

    fun onDestroy()
}
