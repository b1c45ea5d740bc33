package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import java.util.UUID

/**
 * A batch of applet events for the private (APM) report of one store.
 */
internal data class PrivateReportReq(
    val report: PrivateReportRecord,
    val exp: PrivateReportExp
) : BaseReq() {

    /**
     * Gives a retried request a fresh timestamp and uuid and signs it again.
     */
    fun resetData(sdkSecret: String, encryptionType: String) {
        timestamp = System.currentTimeMillis() / 1000
        uuid = UUID.randomUUID().toString()
        generateSign(sdkSecret, encryptionType)
    }
}
