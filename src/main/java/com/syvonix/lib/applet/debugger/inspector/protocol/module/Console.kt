package com.syvonix.lib.applet.debugger.inspector.protocol.module

import com.syvonix.lib.applet.remotedebug.inspector.protocol.InspectorModule
import com.syvonix.lib.applet.remotedebug.server.InspectorPeer
import org.json.JSONObject

/**
 * The Console domain: the native side sends no console messages of its own, so enabling and
 * disabling it are simply acknowledged.
 */
class Console : InspectorModule {

    override val domain: String = "Console"

    override fun handle(peer: InspectorPeer, method: String, params: JSONObject?): JSONObject? {
        return when (method) {
            "enable", "disable" -> JSONObject()
            else -> null
        }
    }
}
