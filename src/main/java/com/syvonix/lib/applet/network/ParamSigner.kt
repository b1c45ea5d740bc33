/*
 * Builds request signatures by joining the parameters with '&' and appending the SDK secret as a
 * secret parameter. The string is digested by the license service for crypt type SM, or by MD5
 * otherwise, then uppercased.
 */
package com.syvonix.lib.applet.network

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.Md5Util
import java.util.Locale

object ParamSigner {

    /**
     * 获取参数签名
     */
    fun signConfigParams(finAppStoreConfigJson: String, vararg params: String): String {
        val config = gSon.fromJson(finAppStoreConfigJson, FinStoreConfig::class.java)
        return signParams(config.sdkSecret, config.cryptType, *params)
    }

    fun signParams(sdkSecret: String, encryptionType: String, vararg params: String): String {
        var paramsStr = params.joinToString("&")
        // Only a secret after the first parameter is detected: a=1,secret=x stays as is, but a
        // lone secret=x gets a second secret appended.
        if (!paramsStr.contains("&secret=")) {
            paramsStr += "&secret=" + sdkSecret
        }
        return when (encryptionType) {
            "SM" -> {
                FinoChatSDKCoreClient.getInstance().finoLicenseService().messageDigest(paramsStr)
                        .toUpperCase(Locale.getDefault())
            }
            else -> Md5Util.md5OfString(paramsStr).toUpperCase(Locale.getDefault())
        }
    }
}
