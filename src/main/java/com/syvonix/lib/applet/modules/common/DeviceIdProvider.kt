/*
 * Collects device identifiers: a persisted random ID, IMEI or MEID values, and the Wi-Fi MAC
 * address. The public getters choose a strategy by API level. IMEI sources fill a map keyed
 * "imei1", "imei2" and, below O, "meid", which pickImei reduces to one string. The telephony and
 * Wi-Fi managers are looked up lazily from the application context on first use. The random ID is
 * stored in shared preferences through a delegate, so it survives across instances.
 */
package com.syvonix.lib.applet.modules.common

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.utils.SharedPrefDelegate
import java.io.IOException
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.lang.reflect.InvocationTargetException
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.UUID

class DeviceIdProvider(
    private val context: Context
) {

    /**
     * The service lookup runs only when an IMEI path or a WifiManager-based MAC path first touches
     * the manager.
     */
    private val telephonyManagerLazy = lazy {
        context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }
    private val telephonyManager: TelephonyManager by telephonyManagerLazy

    private val wifiManagerLazy = lazy {
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }
    private val wifiManager: WifiManager by wifiManagerLazy

    /**
     * Stored under "deviceId" with a blank default, which getOrCreateDeviceId treats as not yet
     * created.
     */
    private var mDeviceId: String by SharedPrefDelegate(context, KEY_DEVICE_ID, "")

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun readLegacyDeviceId(): String? {
        // Any exception from the telephony call, such as a missing permission, is logged and
        // turned into null.
        return try {
            //noinspection deprecation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                null
            } else {
                telephonyManager.deviceId
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 用于Android版小于Build.VERSION_CODES.O
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint(value = ["PrivateApi", "MissingPermission", "HardwareIds"])
    private fun getImeiMapFromSystemProperties(): Map<String, String?>? {
        // Without READ_PHONE_STATE this returns null, and it requests the permission when the
        // context is an Activity, so the caller gets null on this call.
        if (isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
            val imeiMap = HashMap<String, String?>()

            try {
                // Reflection on SystemProperties.get(key, default); each read falls back to ""
                // when the property is unset.
                val c = Class.forName("android.os.SystemProperties")
                val get = c.getMethod("get", String::class.java, String::class.java)
                val imei = get.invoke(null, "ril.gsm.imei", "") as? String
                val meid = get.invoke(null, "ril.cdma.meid", "") as? String
                imeiMap["meid"] = meid
                if (imei.isNullOrBlank()) {
                    imeiMap["imei1"] = telephonyManager.getDeviceId(SIM_SLOT_1)
                    imeiMap["imei2"] = telephonyManager.getDeviceId(SIM_SLOT_2)
                } else {
                    // The property may hold both slots, as in "111,222", which gives imei1=111 and
                    // imei2=222; a single value "111" leaves imei2 to be read from slot 2.
                    val imeiArray = imei.split(",".toRegex()).toTypedArray()
                    if (imeiArray.isNotEmpty()) {
                        imeiMap["imei1"] = imeiArray[0]
                        if (imeiArray.size > 1) {
                            imeiMap["imei2"] = imeiArray[1]
                        } else {
                            imeiMap["imei2"] = telephonyManager.getDeviceId(SIM_SLOT_2)
                        }
                    } else {
                        imeiMap["imei1"] = telephonyManager.getDeviceId(SIM_SLOT_1)
                        imeiMap["imei2"] = telephonyManager.getDeviceId(SIM_SLOT_2)
                    }
                }
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
            // After one of the caught reflection failures, the map is returned with whatever was
            // filled before the failure, possibly nothing.
            return imeiMap
        } else {
            if (context is Activity) {
                context.checkPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE))
            }
        }
        return null
    }

    /**
     * 用于Android版本大于等于Build.VERSION_CODES.O
     */
    @TargetApi(Build.VERSION_CODES.O)
    @SuppressLint("MissingPermission")
    private fun getImeiMap(): Map<String, String?>? {
        if (isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
            val imeiMap = HashMap<String, String?>()
            try {
                val imei1 = telephonyManager.getImei(SIM_SLOT_1)
                val imei2 = telephonyManager.getImei(SIM_SLOT_2)

                // When both slots are blank, the MEID is stored as imei1 so pickImei still has a
                // value; imei2 stays absent.
                if (imei1.isNullOrBlank() && imei2.isNullOrBlank()) {
                    imeiMap["imei1"] = telephonyManager.meid
                } else {
                    imeiMap["imei1"] = imei1
                    imeiMap["imei2"] = imei2
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // If an exception was caught, the map may be empty, and pickImei then yields null.
            return imeiMap
        } else {
            if (context is Activity) {
                context.checkPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE))
            }
            return null
        }
    }

    /**
     * Examples: both values valid gives "imei1;imei2"; imei2 missing gives imei1; imei1 of 14
     * characters with a valid imei2 gives imei2; neither valid gives imei1 unchanged and
     * untrimmed.
     */
    private fun pickImei(imeiMap: Map<String, String?>?): String? {
        if (imeiMap.isNullOrEmpty()) return null
        val imei1 = imeiMap["imei1"] ?: return null
        if (imei1.isNullOrBlank()) return null
        val imei2 = imeiMap["imei2"] ?: return imei1
        if (isValidImei(imei1) && isValidImei(imei2)) {
            return if (imei1.trimmedLength() > imei2.trimmedLength()) {
                "$imei2;$imei1"
            } else {
                "$imei1;$imei2"
            }
        }
        return if (!isValidImei(imei1) && isValidImei(imei2)) imei2 else imei1
    }

    /**
     * Valid means exactly 15 characters after trimming; the characters themselves are not checked
     * to be digits.
     */
    private fun isValidImei(imei: String?): Boolean {
        if (imei.isNullOrBlank())
            return false
        if (imei.trimmedLength() != 15)
            return false
        return true
    }

    /**
     * Trims characters at or below space; a null receiver gives a null length, which orZero
     * handles.
     */
    private fun String?.trimmedLength(): Int {
        return this?.trim { it <= ' ' }?.length.orZero()
    }

    @SuppressLint("HardwareIds")
    fun getOrCreateDeviceId(): String {
        // The UUID is generated only once; uppercasing uses the default locale because no locale
        // is passed. Later calls return the stored value.
        if (mDeviceId.isBlank()) {
            val id = UUID.randomUUID().toString()
            mDeviceId = id.toUpperCase()
        }
        return mDeviceId
    }

    fun getImei2(): String? {
        // Below M the legacy device ID is used, from M up to below O the system-property map is
        // used, and from O on the getImei API is used.
        return when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> readLegacyDeviceId()
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> pickImei(getImeiMapFromSystemProperties())
            else -> pickImei(getImeiMap())
        }
    }

    fun getMacAddress(): String? {
        // Only API level M itself reads the sysfs file. Failure gives null on the first two paths
        // but an empty string on the NetworkInterface path.
        return when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> getWifiMacAddress()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N -> readWlan0Address()
            else -> getMacFromNetworkInterface()
        }
    }

    @SuppressLint("HardwareIds")
    private fun getWifiMacAddress(): String? {
        return try {
            val connectionInfo = wifiManager.connectionInfo
            connectionInfo?.macAddress?.toUpperCase(Locale.getDefault())
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 该方法只能用于6.0及以上，并且小于7.0的设备
     */
    private fun readWlan0Address(): String? {
        var macAddress: String? = null
        var process: Process? = null
        var input: LineNumberReader? = null
        try {
            // Runs a shell cat of the wlan0 address file; the first line of output, trimmed,
            // becomes the result.
            process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address")
            val ir = InputStreamReader(process.inputStream)
            input = LineNumberReader(ir)
            var str: String? = ""

            // Only the first line that is read is used
            while (str != null) {
                str = input.readLine()
                if (str != null) {
                    macAddress = str.trim { it <= ' ' }
                    break
                }
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        } finally {
            // Runs whether or not reading succeeded, so the reader is closed and the child process
            // destroyed on every path.
            try {
                input?.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            process?.destroy()
        }
        return macAddress
    }

    private fun getMacFromNetworkInterface(): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (ni in interfaces) {
                if (ni.name.equals("wlan0", ignoreCase = true)) {
                    // A wlan0 interface without a hardware address ends the search with "",
                    // without checking other interfaces.
                    val macBytes = ni.hardwareAddress ?: return ""

                    val builder = StringBuilder()
                    for (i in macBytes.indices) {
                        // Each byte becomes two uppercase hex digits plus a colon, for example
                        // 0xAC gives "AC:"; the final trailing colon is removed below.
                        builder.append(String.format("%02X:", macBytes[i]))
                    }
                    if (builder.isNotBlank()) {
                        builder.deleteCharAt(builder.length - 1)
                    }

                    return builder.toString()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached when no interface is named wlan0 or when enumerating the interfaces threw.
        return ""
    }

    companion object {
        private const val KEY_DEVICE_ID = "deviceId"
        /**
         * Slot indices are passed to getDeviceId and getImei; slot 2 is the second SIM.
         */
        private const val SIM_SLOT_1 = 0
        private const val SIM_SLOT_2 = 1
    }
}
