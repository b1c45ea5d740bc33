package com.syvonix.lib.applet.main.event

/**
 * Carries out a FinAppletApiEvent; returns whether it was handled.
 */
interface ApiEventCallback {

    fun onApiEvent(event: FinAppletApiEvent): Boolean
}
