package com.syvonix.lib.applet.remotedebug.server

/**
 * Builds the server's handler on first use, so the modules are created only once a client
 * connects, and keeps it for every later connection.
 */
class FactoryHolder(private val factory: HandlerFactory) {

    private var handler: InspectorHandler? = null

    @Synchronized
    fun get(): InspectorHandler {
        return handler ?: factory.create().also { handler = it }
    }
}
