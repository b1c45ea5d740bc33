package com.syvonix.lib.applet.modules.applet_scope.callback

/**
 * Answer to a scope request: allow is true when the user granted the scope.
 */
interface AppletScopeRequestCallback {

    fun allow(allow: Boolean)
}
