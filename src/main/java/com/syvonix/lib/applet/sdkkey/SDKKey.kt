/*
 * Turns an SDK key string into an SDKKey by decoding it with the core client's license service and
 * splitting the decoded text on '&'. decodeKeyBySMx is tried first, and decodeKey is used only
 * when that result is null or blank. The first two fields, a number and a bundle ID, are required,
 * and up to three optional flags follow.
 */
package com.syvonix.lib.applet.sdkkey

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppTrace

/**
 * A flag is null when the decoded key has too few fields to hold it, which is distinct from false.
 */
data class SDKKey(
    val version: Int?, // 版本号
    val bundleID: String?,
    val apmFlag: Boolean?, // 是否有上报apm的权限
    val offlineFlag: Boolean?, // 是否支持离线小程序
    val getLicenseConfigFlag: Boolean? // 是否支持通过接口动态更新配置
) {
    companion object {
        fun parseSDKKey(sdkKey: String?): SDKKey? {
            FinAppTrace.d("SDKKey", "toSDKKey $sdkKey")
            return if (sdkKey.isNullOrBlank()) {
                null
            } else {
                val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
                val sdkKeyLen = sdkKey.length
                val smDecodeKeyEntity = licenseService
                    .decodeKeyBySMx(sdkKey, sdkKeyLen)
                val decodeKeyEntity = if (smDecodeKeyEntity.isNullOrBlank()) {
                    licenseService.decodeKey(
                        sdkKey, sdkKeyLen
                    )
                } else {
                    smDecodeKeyEntity
                }
                if (decodeKeyEntity.isNullOrBlank()) {
                    return null
                }
                val splitEntities = decodeKeyEntity.split("&")
                // split always returns at least one element, so the size check below is what
                // rejects short keys.
                if (splitEntities.isNullOrEmpty()) {
                    return null
                }
                val splitEntitiesSize = splitEntities.size
                // Needs at least the version and the bundleID.
                if (splitEntitiesSize < 2) {
                    return null
                }
                val version = splitEntities[0].toInt()
                val bundleID = splitEntities[1]
                // Example: "2&com.app&1&0" gives apmFlag true, offlineFlag false and
                // getLicenseConfigFlag null; any value other than "1" reads as false.
                val apmFlag = if (splitEntitiesSize > 2) {
                    splitEntities[2] == "1"
                } else {
                    null
                }
                val offlineFlag = if (splitEntitiesSize > 3) {
                    splitEntities[3] == "1"
                } else {
                    null
                }
                val getLicenseConfigFlag = if (splitEntitiesSize > 4) {
                    splitEntities[4] == "1"
                } else {
                    null
                }
                SDKKey(version, bundleID, apmFlag, offlineFlag, getLicenseConfigFlag).apply {
                    FinAppTrace.d("SDKKey", "toSDKKey : $this")
                }
            }
        }
    }
}
