package com.syvonix.lib.applet.modules.common

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.utils.ProcessUtils

object ProcessUtil {

    /**
     * False while the client holds no application yet.
     */
    @JvmStatic
    fun isMainProcess(): Boolean {
        val application = FinAppClient.application ?: return false
        return ProcessUtils.isMainProcess(application)
    }
}
