/*
 * Parses a license key into a version, a bundle ID, optional APM and offline flags, and a license
 * config flag, then answers license checks from that flag. parse decodes the key through the core
 * client's license service, trying decodeKeyBySMx first and falling back to decodeKey.
 */
package com.syvonix.lib.applet.license

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppTrace

data class SDKKey(
    val version: Int?,
    val bundleID: String?,
    val apmFlag: Boolean?,
    val offlineFlag: Boolean?,
    val getLicenseConfigFlag: Int?
) {
    companion object {
        /**
         * 版本（number） & 包名（string） & 是否含有apm（string类型的0/1，0代表不含有,1代表含有) & 是否离线（同apm） & 授权配置标记（number）
         *
         * 其中第3至5部分是可以不存在的，存在时必须按顺序放置，不存在时，默认其后各部分不存在。
         */
        fun parse(key: String?): SDKKey? {
            if (key.isNullOrBlank()) {
                return null
            }
            val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
            var decodeResult = licenseService.decodeKeyBySMx(key, key.length)
            if (decodeResult.isNullOrBlank()) {
                decodeResult = licenseService.decodeKey(key, key.length)
            }
            if (decodeResult.isNullOrBlank()) {
                return null
            }
            // Example: a decoded value of "3&pkg&1&0&2" yields version 3, bundle "pkg", apm true,
            // offline false and config flag 2. With only "3&pkg", all three optional fields are
            // null.
            val licenseInfo = decodeResult.split("&")
            if (licenseInfo.isEmpty()) {
                return null
            }
            val size = licenseInfo.size
            if (size < 2) {
                return null
            }
            // A non-numeric first or fifth part makes toInt throw rather than return null. Any
            // flag value other than "1" is read as false.
            val sdkKey = SDKKey(
                licenseInfo[0].toInt(),
                licenseInfo[1],
                if (size > 2) licenseInfo[2] == "1" else null,
                if (size > 3) licenseInfo[3] == "1" else null,
                if (size > 4) licenseInfo[4].toInt() else null,
            )
            FinAppTrace.d("SDKKey", "toSDKKey : $sdkKey")
            return sdkKey
        }
    }

    /**
     * Config flag 1 or 2 counts as licensed, and only 2 counts as offline. A null or any other
     * value counts as neither.
     */
    fun isLicensed(): Boolean {
        return getLicenseConfigFlag == 1 || getLicenseConfigFlag == 2
    }

    fun isOfflineLicense(): Boolean {
        return getLicenseConfigFlag == 2
    }
}
