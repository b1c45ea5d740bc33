package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.network.ParamSigner

/**
 * Asks the store for the applet version meant for this host (its gray-release config).
 */
internal data class GrayAppletVersionReq(
    val appId: String,
    val grayReleaseConfigList: List<GrayAppletVersionConfig>,
    val exp: Exp
) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = ParamSigner.signParams(
            sdkSecret,
            encryptionType,
            "appId=${appId}",
            "timestamp=${timestamp}",
            "uuid=${uuid}"
        )
    }

    /**
     * The signature of the encrypted request also covers the gray-release list and exp.
     */
    fun generateSignV2(sdkSecret: String, encryptionType: String) {
        sign = ParamSigner.signParams(
            sdkSecret,
            encryptionType,
            "appId=${appId}",
            "exp=${gSon.toJson(exp)}",
            "grayReleaseConfigList=${gSon.toJson(grayReleaseConfigList)}",
            "timestamp=${timestamp}",
            "uuid=${uuid}"
        )
    }
}
