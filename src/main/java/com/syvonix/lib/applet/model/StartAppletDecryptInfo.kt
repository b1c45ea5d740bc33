/*
 * Holds server, app, code, sequence, type, uuid and sign values together with nested start
 * parameters, and converts those parameters into a FinAppInfo.StartParams only when they carry a
 * usable path or query.
 */
package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.client.FinAppInfo

data class StartAppletDecryptInfo constructor(
    val apiServer: String?,
    var appId: String?,
    val codeId: String?,
    val sequence: Int?,
    val type: String?,
    val uuid: String?,
    @JvmField val startParams: StartParams?,
    var mopQrCodeSign: String?,
    var isFromManager: Boolean = false
) {

    /**
     * 过滤分离的数据，去掉参数不存在的空对象
     */
    fun getStartParams(): FinAppInfo.StartParams? {
        val startParams = startParams ?: return null
        val path = startParams.path
        val query = startParams.query
        // Blank counts as absent, so a path of "" with a null query gives null, while a path of
        // "pages/a" with a null query still builds params.
        return if (path.isNullOrBlank() && query.isNullOrBlank()) {
            null
        } else {
            FinAppInfo.StartParams(path, query)
        }
    }
}
