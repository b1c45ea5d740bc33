package com.syvonix.lib.applet.remotedebug.server

/**
 * Builds the handler of an inspector server.
 */
interface HandlerFactory {

    fun create(): InspectorHandler
}
