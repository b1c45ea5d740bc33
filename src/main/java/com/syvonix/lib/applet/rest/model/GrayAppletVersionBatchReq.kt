package com.syvonix.lib.applet.rest.model

/**
 * Asks the store for the versions meant for this host of several applets at once.
 */
internal data class GrayAppletVersionBatchReq(
    val appIdList: List<String>,
    val grayReleaseConfigList: List<GrayAppletVersionConfig>
) : BaseReq()
