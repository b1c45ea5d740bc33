package com.syvonix.lib.applet.sdk.event.handler

/**
 * Receives the answer to an event sent through EventHelper: the result, or a String with the
 * error message when the event failed.
 */
interface FinEventHandler {
    operator fun invoke(event: String, callbackId: String?, result: Any?)
}
