/*
 * Callback contract for reporting a boolean state change of the applet with the given id.
 */
package com.syvonix.lib.applet.main.event

interface StateListener {
    fun onStateChanged(appId: String, state: Boolean)
}
