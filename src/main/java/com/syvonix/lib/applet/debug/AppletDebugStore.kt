/*
 * Persists one boolean debug flag per applet id in a multi-process shared preferences file; an id
 * that was never set reads as false.
 */
package com.syvonix.lib.applet.debug

import android.content.Context

class AppletDebugStore(private val context: Context, private val appId: String) {

    companion object {
        private const val PREF_NAME = "applet_debug"
    }

    fun setEnabled(enabled: Boolean) {
        val editor = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS).edit()
        editor.putBoolean(appId, enabled)
        editor.apply()
    }

    fun isEnabled(): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS)
        return prefs.getBoolean(appId, false)
    }

    /**
     * Wipes the flags of every applet in the file, not only this instance's appId.
     */
    fun clear() {
        context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS).edit().clear().apply()
    }

}
