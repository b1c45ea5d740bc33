/*
 * Gives each request a timestamp in seconds and a random UUID, and generateSign signs them with
 * ParamSigner, so call it again after changing either value.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.network.ParamSigner
import java.util.UUID

open class BaseReq(
    var timestamp: Long = System.currentTimeMillis() / 1000,
    var uuid: String = UUID.randomUUID().toString(),
    var sign: String
) {
    /**
     * sign starts empty until generateSign is called.
     */
    constructor() : this(sign = "")

    open fun generateSign(sdkSecret: String, encryptionType: String) {
        // Only timestamp and uuid are signed, as "key=value" strings, so subclass fields are left
        // out unless a subclass overrides this.
        sign = ParamSigner.signParams(
            sdkSecret,
            encryptionType,
            "timestamp=${timestamp}",
            "uuid=${uuid}"
        )
    }
}
