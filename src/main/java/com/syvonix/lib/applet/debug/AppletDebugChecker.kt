/*
 * Decides whether applet debugging is on: a true config flag enables it for every applet,
 * otherwise the stored per-applet flag decides, and a null appId means off.
 */
package com.syvonix.lib.applet.debug

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig

object AppletDebugChecker {

    @JvmStatic
    fun isDebugEnabled(context: Context, finAppConfig: FinAppConfig, appId: String?): Boolean {
        return when {
            finAppConfig.enableAppletDebug == true -> true
            appId != null -> AppletDebugStore(context, appId).isEnabled()
            else -> false
        }
    }

}
