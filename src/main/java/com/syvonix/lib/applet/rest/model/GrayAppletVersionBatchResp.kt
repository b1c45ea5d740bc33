package com.syvonix.lib.applet.rest.model

/**
 * The store's answer to GrayAppletVersionBatchReq.
 */
internal data class GrayAppletVersionBatchResp(
    val appList: List<FinStoreApp>?
)
