package com.syvonix.lib.applet.remotedebug.server

/**
 * What an inspector server serves: its name (for its thread), the local socket it listens on and
 * the holder of its handler.
 */
class ServerConfig(val name: String, val ids: DebugSessionIds, val factoryHolder: FactoryHolder)
