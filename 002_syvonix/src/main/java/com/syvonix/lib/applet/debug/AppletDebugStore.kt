/*
 * Stores a per-applet debug flag in one shared preferences file, keyed by appId, and reopens that
 * file in multi-process mode on every call.
 */
package com.syvonix.lib.applet.debug

import android.content.Context

class AppletDebugStore(private val context: Context,
                       private val appId: String) {

    companion object {
        private const val AppletDebugPreference = "applet_debug"
    }

    fun setDebugEnabled(boolean: Boolean) {
        with(context.getSharedPreferences(AppletDebugPreference, Context.MODE_MULTI_PROCESS).edit()) {
            putBoolean(appId, boolean)
            apply()
        }
    }

    /**
     * Returns false if no flag was ever stored for this appId.
     */
    fun isDebugEnabled(): Boolean {
        return context.getSharedPreferences(AppletDebugPreference, Context.MODE_MULTI_PROCESS).getBoolean(appId, false)
    }

    /**
     * Clears the flags of every applet in the file, not just this appId.
     */
    fun clearAll() {
        with(context.getSharedPreferences(AppletDebugPreference, Context.MODE_MULTI_PROCESS).edit()) {
            clear()
            apply()
        }
    }
}
