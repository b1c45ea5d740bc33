/*
 * Request body holding an organ id and optional per-domain certificate values, which it signs
 * itself.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.network.ParamSigner

internal data class DomainCrtReq(
    val organId: String,
    val validateDomainCrt: Map<String, ValidateDomainCrtValue>? = null
) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // Only organId, timestamp and uuid go into the signature, so validateDomainCrt is sent
        // unsigned.
        sign = ParamSigner.signParams(
            sdkSecret, encryptionType,
            "organId=" + organId,
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
