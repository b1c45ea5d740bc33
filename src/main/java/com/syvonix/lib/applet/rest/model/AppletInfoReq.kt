package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.network.ParamSigner

/**
 * 获取小程序信息
 *
 * @param apiServer 服务端地址
 * @param codeId appId or originId
 * @param confList 小程序页面配置
 * @param extList 外展属性
 * @param type 查询方式类型
 */
internal data class AppletInfoReq(
    val apiServer: String,
    val codeId: String,
    val confList: List<AppletInfoReqConf>,
    val extList: List<AppletInfoReqExt>,
    val type: String
) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // Keys are signed in alphabetical order. The lists are signed as their Gson JSON text, so
        // the signature depends on that exact serialization.
        sign = ParamSigner.signParams(
            sdkSecret,
            encryptionType,
            "apiServer=${apiServer}",
            "codeId=${codeId}",
            "confList=${gSon.toJson(confList)}",
            "extList=${gSon.toJson(extList)}",
            "timestamp=${timestamp}",
            "type=${type}",
            "uuid=${uuid}"
        )
    }
}
