/*
 * Tracks whether the device has a network connection and tells registered listeners when that
 * changes. The state is read from connectivity broadcasts or from an explicit checkNetwork call.
 * onReceive passes along the NetworkInfo carried in the intent extra, if there is one; otherwise
 * checkNetworkConnection queries ConnectivityManager for the active network. In both cases the
 * same method updates networkType and the connected flag. Listeners are called synchronously, in
 * the order they were added, and only when the connected flag flips.
 */
package com.syvonix.lib.applet.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ui.StringUtils
import com.syvonix.lib.applet.modules.common.getNetworkTypeFromInfo
class NetworkReceiver : BroadcastReceiver() {
    companion object

    /**
     * Plain list with no duplicate check, so a listener added twice is notified twice.
     * clearListeners is the only way to remove listeners.
     */
    private val listeners by lazy { ArrayList<NetworkListener>() }

    /**
     * Starts false, so a first check that finds no connection notifies nobody, while a first check
     * that finds one notifies every listener.
     */
    private var connected = false
    private var networkType = "unknown"

    private fun checkNetworkConnection(context: Context, networkInfo: NetworkInfo?) {
        try {
            val info = networkInfo
                    ?: (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            // Overwritten on every check, even when no listener is notified. So getNetworkType can
            // report a new type, for example after a switch between two connected networks, that
            // listeners never heard about.
            networkType = StringUtils.getOrDefault(getNetworkTypeFromInfo(info), "none")
            // A network that is still connecting counts as connected, and a null info counts as
            // disconnected.
            val connected = info?.isConnectedOrConnecting == true
            if (connected) {
                Log.d("NetworkConnectivity", "## checkNetworkConnection() : Connected to $info")
            } else {
                if (info != null) {
                    Log.d(
                            "NetworkConnectivity",
                            "## checkNetworkConnection() : there is a default connection but it is not connected $info"
                    )
                } else {
                    Log.d(
                            "NetworkConnectivity",
                            "## checkNetworkConnection() : there is no connection"
                    )
                }
            }
            if (this.connected != connected) {
                Log.d(
                        "NetworkConnectivity",
                        "## checkNetworkConnection() : Warn there is a connection update"
                )
                this.connected = connected
                notifyListeners()
            } else {
                Log.d("NetworkConnectivity", "## checkNetworkConnection() : No network update")
            }
        } catch (e: Exception) {
            // Any exception, including one thrown by a listener, is logged and not rethrown.
            Log.e("NetworkConnectivity", "Failed to report :" + e.message, e)
        }
    }

    private fun notifyListeners() {
        for (l in listeners) l.onNetworkChanged(connected, networkType)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        FinAppTrace.d("NetworkConnectivity", "onReceive")

        var info: NetworkInfo? = null
        // The extra is used only when it is present and is a NetworkInfo. Otherwise info stays
        // null and the active network is queried instead.
        intent?.extras?.takeIf { it.containsKey(ConnectivityManager.EXTRA_NETWORK_INFO) }?.also {
            val extraNetworkInfo = it[ConnectivityManager.EXTRA_NETWORK_INFO]
            if (extraNetworkInfo is NetworkInfo) {
                info = extraNetworkInfo
                FinAppTrace.d(
                        "NetworkConnectivity",
                        "networkInfo : $info"
                )
            }
        }

        checkNetworkConnection(context, info)
    }

    /**
     * Reads the current connection now, as a broadcast would.
     */
    fun checkNetwork(context: Context) {
        checkNetworkConnection(context, null)
    }

    fun getNetworkType(): String = networkType

    fun addListener(listener: NetworkListener) {
        listeners.add(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }
}
