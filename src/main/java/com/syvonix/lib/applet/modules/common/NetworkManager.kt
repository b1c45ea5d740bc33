/*
 * Reports the device's network state from the active connection and from the local interfaces.
 * getNetworkType asks ConnectivityManager for the active network, and getNetworkTypeFromInfo maps
 * it to a label: "wifi", a mobile generation from "2g" to "5g", "unknown", or null when nothing is
 * connected. isWifi compares against that label. isNetworkAvailable reads the same active network
 * but tests availability rather than connection, while getLocalIpAddress walks the network
 * interfaces instead. @file:JvmName lets Java callers reach these functions as static methods of
 * NetworkManager.
 */
@file:JvmName("NetworkManager")

package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.syvonix.lib.applet.client.FinAppTrace
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

/**
 * Reading the active network needs the ACCESS_NETWORK_STATE permission; NetworkInfo has been
 * deprecated since API 29.
 */
fun getNetworkType(context: Context): String? {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    return getNetworkTypeFromInfo(activeNetworkInfo)
}

/**
 * A network that is still connecting is reported by its type as if connected. Types other than
 * Wi-Fi and mobile, such as Ethernet, give "unknown", while a null input or a disconnected network
 * gives null, and both cases are logged.
 */
fun getNetworkTypeFromInfo(activeNetworkInfo: NetworkInfo?): String? {
    return activeNetworkInfo?.let {
        if (activeNetworkInfo.isConnectedOrConnecting) {
            val activeNetworkInfoType = activeNetworkInfo.type
            FinAppTrace.d("NetworkManager", "activeNetworkInfoType : $activeNetworkInfoType")
            when (activeNetworkInfoType) {
                ConnectivityManager.TYPE_WIFI -> {
                    "wifi"
                }

                ConnectivityManager.TYPE_MOBILE -> {
                    val activeNetworkInfoSubtype = activeNetworkInfo.subtype
                    FinAppTrace.d(
                        "NetworkManager",
                        "activeNetworkInfoSubtype : $activeNetworkInfoSubtype"
                    )
                    // The subtype is a TelephonyManager network type. For example
                    // NETWORK_TYPE_HSPAP maps to "3g", and any subtype not listed, including
                    // NETWORK_TYPE_UNKNOWN, maps to "unknown".
                    when (activeNetworkInfoSubtype) {
                        // 2G
                        TelephonyManager.NETWORK_TYPE_GPRS, // 2.5G GPRS
                        TelephonyManager.NETWORK_TYPE_EDGE, // 2.75G EDGE
                        TelephonyManager.NETWORK_TYPE_CDMA, // 2G CDMA
                        TelephonyManager.NETWORK_TYPE_1xRTT, // 2G CDMA2000
                        TelephonyManager.NETWORK_TYPE_IDEN -> { // 2.5G iDen
                            "2g"
                        }
                        // 3G
                        TelephonyManager.NETWORK_TYPE_UMTS, // 3G UMTS
                        TelephonyManager.NETWORK_TYPE_EVDO_0, // 3G EV-DO
                        TelephonyManager.NETWORK_TYPE_EVDO_A, // 3G EV-DO
                        TelephonyManager.NETWORK_TYPE_HSDPA, // 3.5G
                        TelephonyManager.NETWORK_TYPE_HSUPA, // 3.5G
                        TelephonyManager.NETWORK_TYPE_HSPA, // 3G HSDPA,HSUPA
                        TelephonyManager.NETWORK_TYPE_EVDO_B, // 3G EV-DO
                        TelephonyManager.NETWORK_TYPE_EHRPD, // 3G HRPD
                        TelephonyManager.NETWORK_TYPE_HSPAP -> { // 3G HSPAP
                            "3g"
                        }
                        // 4G
                        TelephonyManager.NETWORK_TYPE_LTE -> { // 4G
                            "4g"
                        }
                        // NETWORK_TYPE_NR was added in API 29, so older platform versions never
                        // report this subtype.
                        TelephonyManager.NETWORK_TYPE_NR -> {
                            "5g"
                        }
                        else -> {
                            "unknown"
                        }
                    }
                }

                else -> {
                    "unknown"
                }
            }
        } else {
            FinAppTrace.d("NetworkManager", "activeNetworkInfo is not connected or Connecting")
            null
        }
    } ?: run {
        FinAppTrace.d("NetworkManager", "activeNetworkInfo is null")
        null
    }
}

/**
 * Returns the first non-loopback IPv4 address in interface enumeration order, which need not
 * belong to the active network, and skips IPv6 addresses. It returns null when there is no such
 * address or when enumeration throws SocketException.
 */
fun getLocalIpAddress(): String? {
    try {
        val interfaces = NetworkInterface.getNetworkInterfaces()
        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement()
            val inetAddresses = networkInterface.inetAddresses
            while (inetAddresses.hasMoreElements()) {
                val address =
                    inetAddresses.nextElement() as? Inet4Address ?: continue
                if (!address.isLoopbackAddress) {
                    return address.hostAddress.toString()
                }
            }
        }
    } catch (e: SocketException) {
        e.printStackTrace()
    }
    return null
}

/**
 * A Wi-Fi network that is only connecting also counts as Wi-Fi here.
 */
fun isWifi(context: Context): Boolean {
    return getNetworkType(context) == "wifi"
}

/**
 * Tests isAvailable rather than connection, so this can be true while getNetworkType returns null;
 * with no active network it returns false.
 */
fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    return activeNetworkInfo?.isAvailable ?: false
}
