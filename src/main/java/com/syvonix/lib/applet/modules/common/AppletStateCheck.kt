package com.syvonix.lib.applet.modules.common

object AppletStateCheck {

    /**
     * A loading applet is not brought to the front from the host's main process.
     */
    @JvmStatic
    fun shouldKeepInBackground(): Boolean = ProcessUtil.isMainProcess()
}
