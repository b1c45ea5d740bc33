/*
 * Produces a fresh empty task list when invoked, for lazy initialization.
 */
package com.syvonix.lib.applet.api.websocket

internal object ClientListFactory : () -> MutableList<WebSocketTask> {
    override fun invoke(): MutableList<WebSocketTask> {
        return mutableListOf()
    }
}
