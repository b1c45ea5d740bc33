package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord

/**
 * A batch of applet events for the private (APM) report of one store.
 */
internal data class PrivateReportReq(
    val report: PrivateReportRecord,
    val exp: PrivateReportExp
) : BaseReq()
