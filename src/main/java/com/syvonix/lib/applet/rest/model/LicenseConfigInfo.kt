/*
 * Models license settings for the SDK: APM reporting switch and URL, optional domain, a
 * device-allowed flag and the client types the license covers.
 */
package com.syvonix.lib.applet.rest.model

data class LicenseConfigInfo(
    val openCommonAPM: Boolean,
    val commonAPMUrl: String,
    val domain: String?,
    /**
     * 设备可用标记, false则不允许设备使用
     */
    val deviceAllowed: Boolean,
    /**
     * 支持的客户端
     */
    val clients: Array<String>
) {
    /**
     * 判断当前Android端是否支持
     */
    fun isAndroidEnabled(): Boolean {
        // Compares without regard to case, so ["iOS", "ISANDROID"] returns true; an empty clients
        // array returns false.
        clients.forEach {
            if (it.equals("isAndroid", true)) {
                return true
            }
        }
        return false
    }

    // clients is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only instances of exactly this class can be equal; a null other also fails here.
        if (javaClass != other?.javaClass) return false

        other as LicenseConfigInfo

        if (openCommonAPM != other.openCommonAPM) return false
        if (commonAPMUrl != other.commonAPMUrl) return false
        if (domain != other.domain) return false
        if (deviceAllowed != other.deviceAllowed) return false
        if (!clients.contentEquals(other.clients)) return false

        return true
    }

    /**
     * Mirrors equals field by field, so equal instances hash alike; a null domain adds 0, and
     * clients hashes its elements, not the array reference.
     */
    override fun hashCode(): Int {
        var result = openCommonAPM.hashCode()
        result = 31 * result + commonAPMUrl.hashCode()
        result = 31 * result + (domain?.hashCode() ?: 0)
        result = 31 * result + deviceAllowed.hashCode()
        result = 31 * result + clients.contentHashCode()
        return result
    }
}
