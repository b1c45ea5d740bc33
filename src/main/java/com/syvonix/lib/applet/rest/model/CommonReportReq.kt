package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.CommonReportRecord

/**
 * The common (SDK usage) report sent to runtime/data-report/apm/common.
 */
internal data class CommonReportReq(
    val report: CommonReportRecord
) : BaseReq()
