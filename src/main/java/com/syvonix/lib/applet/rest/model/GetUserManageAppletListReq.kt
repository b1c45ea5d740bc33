/*
 * Request for the applets a user manages. It is signed over the same four values, in the same
 * order, as the version-list request.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.network.ParamSigner

data class GetUserManageAppletListReq(
    val appId: String,
    val extList: List<AppletInfoReqExt>
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        val sign = ParamSigner.signParams(
            sdkSecret, encryptionType,
            "appId=$appId",
            "extList=${gSon.toJson(extList)}",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
        this.sign = sign
    }
}
