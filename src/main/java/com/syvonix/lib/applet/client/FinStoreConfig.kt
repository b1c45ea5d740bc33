/*
 * Holds the settings for one applet store and normalises them during construction. Each server URL
 * loses one trailing slash, and an empty apmServer takes apiServer's value. The secret loses its
 * spaces, and any cryptType other than MD5 or SM becomes MD5.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.license.SDKKey
import com.syvonix.lib.applet.utils.Md5Utils

data class FinStoreConfig(
    var sdkKey: String,
    var sdkSecret: String,
    var apiServer: String,
    var apmServer: String,
    @Deprecated("unnecessary")
    var apiPrefix: String,
    val fingerprint: String,
    var cryptType: String,
    var encryptServerData: Boolean = false
) {

    /**
     * This is parsed once from the constructor's sdkKey, so assigning sdkKey later does not
     * re-parse it. Serializers that honour transient fields skip it.
     */
    @Transient
    internal val decodedSdkKey: SDKKey? = SDKKey.parse(sdkKey)

    init {
        apiServer = apiServer.removeSuffix("/")
        apmServer = if (apmServer.isNotEmpty()) {
            apmServer.removeSuffix("/")
        } else {
            apiServer
        }
        // One slash is removed from each end before wrapping. So "api/v1/mop" and "/api/v1/mop/"
        // both give "/api/v1/mop/", while an empty prefix gives "//".
        apiPrefix = "/${apiPrefix.removePrefix("/").removeSuffix("/")}/"
        sdkSecret = sdkSecret.replace(" ", "")

        if (cryptType != "MD5" && cryptType != "SM") {
            cryptType = "MD5"
        }
    }

    // Computed from the normalized apiServer, so declared after the init block
    val storeName = Md5Utils.md5(apiServer)

    companion object {

        const val LOCAL_ASSETS_FIN_STORE_NAME = "localAssetsApplets"
        const val API_PREFIX = "/api/v1/mop/"

        // The name hashes are computed once, when the companion object is initialised.
        val LOCAL_ASSETS_FIN_STORE_NAME_MD5: String = Md5Utils.md5(LOCAL_ASSETS_FIN_STORE_NAME)

        const val LOCAL_FIN_STORE_NAME = "localApplets"
        val LOCAL_FIN_STORE_NAME_MD5: String = Md5Utils.md5(LOCAL_FIN_STORE_NAME)
    }
}
