/*
 * Each incoming text is parsed and routed by the part of its method before the first dot to that
 * domain's module. When it carries an id, the answer goes back on the same peer. Malformed JSON is
 * only logged and gets no answer.
 */
package com.syvonix.lib.applet.remotedebug.inspector

import android.content.Context
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.remotedebug.inspector.protocol.InspectorModule
import com.syvonix.lib.applet.remotedebug.server.InspectorPeer
import org.json.JSONException
import org.json.JSONObject

/**
 * Answers DevTools protocol requests ({"id","method","params"}) with the module of the method's
 * domain: {"id","result"} on success, {"id","error"} for an unknown method.
 */
class DomainAgent(context: Context, modules: Iterable<InspectorModule>) {

    /**
     * Modules that share a domain keep only the last one.
     */
    private val modules: Map<String, InspectorModule> = modules.associateBy { it.domain }

    fun onOpen(peer: InspectorPeer) {
        FinAppTrace.d(TAG, "peer connected: ${peer.path}")
    }

    fun onMessage(peer: InspectorPeer, message: String) {
        val request = try {
            JSONObject(message)
        } catch (e: JSONException) {
            FinAppTrace.e(TAG, e)
            return
        }
        val id = request.opt("id")
        val method = request.optString("method")
        // "Network.enable" gives domain "Network" and method "enable"; a method with no dot gives
        // the empty domain and passes the whole string on as the method.
        val domain = method.substringBefore('.', "")
        // The module runs even for requests without an id, so their effects still happen.
        val result = modules[domain]?.handle(peer, method.substringAfter('.'), request.optJSONObject("params"))
        // Requests without an id expect no answer.
        if (id == null) {
            return
        }
        val response = JSONObject().put("id", id)
        if (result != null) {
            response.put("result", result)
        } else {
            response.put("error", JSONObject().put("code", -32601).put("message", "'$method' wasn't found"))
        }
        peer.send(response.toString())
    }

    fun onClose(peer: InspectorPeer) {
        // Every module is told, whether or not it served this peer.
        modules.values.forEach { it.onPeerClosed(peer) }
    }

    companion object {
        private const val TAG = "DomainAgent"
    }
}
