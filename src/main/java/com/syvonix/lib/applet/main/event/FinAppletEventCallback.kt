package com.syvonix.lib.applet.main.event

/**
 * Launch events of an applet, also the ones that belong to one sub-package (packName).
 */
interface FinAppletEventCallback : IFinAppletEventCallback {

    fun onEvent(packName: String, eventName: String, touchable: Boolean)
}
