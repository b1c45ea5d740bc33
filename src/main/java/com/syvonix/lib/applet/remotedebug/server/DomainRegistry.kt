package com.syvonix.lib.applet.remotedebug.server

import android.content.Context
import com.syvonix.lib.applet.remotedebug.inspector.DomainAgent

/**
 * Hands each connection to the first registered agent whose matcher accepts the connection's
 * request path; connections no agent accepts are left unanswered.
 */
class DomainRegistry(context: Context) : InspectorHandler {

    interface Matcher {
        fun matches(path: String): Boolean
    }

    /**
     * Accepts every path.
     */
    class Default : Matcher {
        override fun matches(path: String): Boolean = true
    }

    private val agents = ArrayList<Pair<Matcher, DomainAgent>>()

    @Synchronized
    fun register(matcher: Matcher, agent: DomainAgent) {
        agents.add(matcher to agent)
    }

    @Synchronized
    private fun agentFor(peer: InspectorPeer): DomainAgent? {
        return agents.firstOrNull { it.first.matches(peer.path) }?.second
    }

    override fun onOpen(peer: InspectorPeer) {
        agentFor(peer)?.onOpen(peer)
    }

    override fun onMessage(peer: InspectorPeer, message: String) {
        agentFor(peer)?.onMessage(peer, message)
    }

    override fun onClose(peer: InspectorPeer) {
        agentFor(peer)?.onClose(peer)
    }
}
