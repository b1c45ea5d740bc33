package com.syvonix.lib.applet.modules.applet_scope.callback

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * Called when a scope's switch is changed on the settings screen.
 */
interface AppletScopeCheckCallback {

    fun onCheckChanged(bean: AppletScopeBean)
}
