/*
 * Receives the connected flag and a network type name on each reported change.
 */
package com.syvonix.lib.applet.utils

interface NetworkListener {
    fun onNetworkChanged(connected: Boolean, networkType: String)
}
