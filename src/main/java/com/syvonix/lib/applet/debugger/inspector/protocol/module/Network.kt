package com.syvonix.lib.applet.debugger.inspector.protocol.module

import android.app.Application
import com.syvonix.lib.applet.remotedebug.inspector.network.NetworkEventReporterImpl
import com.syvonix.lib.applet.remotedebug.inspector.protocol.InspectorModule
import com.syvonix.lib.applet.remotedebug.server.InspectorPeer
import org.json.JSONObject

/**
 * The Network domain: a peer that enables it receives the network events the reporter sends
 * until it disables it or disconnects.
 */
class Network(application: Application) : InspectorModule {

    private val reporter = NetworkEventReporterImpl.get()

    override val domain: String = "Network"

    override fun handle(peer: InspectorPeer, method: String, params: JSONObject?): JSONObject? {
        return when (method) {
            "enable" -> {
                reporter.addPeer(peer)
                JSONObject()
            }
            "disable" -> {
                reporter.removePeer(peer)
                JSONObject()
            }
            else -> null
        }
    }

    override fun onPeerClosed(peer: InspectorPeer) {
        reporter.removePeer(peer)
    }
}
