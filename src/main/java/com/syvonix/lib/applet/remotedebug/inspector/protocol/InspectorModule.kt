package com.syvonix.lib.applet.remotedebug.inspector.protocol

import com.syvonix.lib.applet.remotedebug.server.InspectorPeer
import org.json.JSONObject

/**
 * One DevTools protocol domain served by the inspector (for example "Network").
 */
interface InspectorModule {

    val domain: String

    /**
     * Handles "<domain>.<method>" from a peer and returns its result, or null when the method is
     * not one of this domain's.
     */
    fun handle(peer: InspectorPeer, method: String, params: JSONObject?): JSONObject?

    fun onPeerClosed(peer: InspectorPeer) {
    }
}
