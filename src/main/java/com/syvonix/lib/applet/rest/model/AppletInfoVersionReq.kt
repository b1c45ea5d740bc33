/*
 * Request for applet info at a given version, signed over its fields plus the inherited timestamp
 * and uuid.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.network.ParamSigner

/**
 * 按版本获取小程序信息
 *
 * @param appId 小程序id
 * @param version 版本
 * @param userId 用户Id
 */
internal data class AppletInfoVersionReq(
    val appId: String,
    val version: Int,
    val userId: String
) : BaseReq() {
    /**
     * The key=value pairs are passed in alphabetical key order.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = ParamSigner.signParams(
            sdkSecret,
            encryptionType,
            "appId=${appId}",
            "timestamp=${timestamp}",
            "userId=${userId}",
            "uuid=${uuid}",
            "version=${version}"
        )
    }
}
