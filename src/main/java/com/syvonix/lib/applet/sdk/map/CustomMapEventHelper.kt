package com.syvonix.lib.applet.sdk.map

/**
 * Holds the host's map handler, if it set one.
 */
object CustomMapEventHelper {

    private var eventHandler: CustomMapEventHandler? = null

    @JvmStatic
    fun getEventHandler(): CustomMapEventHandler? = eventHandler

    @JvmStatic
    fun setEventHandler(handler: CustomMapEventHandler?) {
        eventHandler = handler
    }
}
