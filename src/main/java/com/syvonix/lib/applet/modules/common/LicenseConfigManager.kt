/*
 * Keeps the license configuration for one store and answers whether the store may be used under
 * it. A configuration cached in preferences is loaded at construction. refreshLicenseConfig
 * replaces it asynchronously with one fetched from the server, decoded, stamped with the fetch
 * time and written back to the same preference. isApiUrlValid, isAndroidEnabled and
 * isDeviceAllowed read only the in-memory configuration, so until a refresh completes they see the
 * cached copy, or fail if there is none. When the decoded SDK key does not call for license
 * checks, all three pass and a refresh just clears the configuration.
 */
package com.syvonix.lib.applet.modules.common

import android.app.Application
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.network.api.RequestFactory
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.LicenseConfig
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.utils.PreferenceDelegate

internal class LicenseConfigManager(
    application: Application,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * The preference file name comes from finStoreConfig.storeName, so stores with the same name
     * share one cached configuration.
     */
    private val prefs = PreferenceDelegate(application, finStoreConfig.storeName + "_licenseConfig", "")

    private var licenseConfigPref: String by prefs

    /**
     * Evaluated once, on first use, so later changes to decodedSdkKey are not seen; a null key
     * means no license checking.
     */
    private val needCheckLicenseLazy = lazy {
        finStoreConfig.decodedSdkKey?.isLicensed() ?: false
    }

    private val needCheckLicenseConfig: Boolean by needCheckLicenseLazy

    /**
     * Supplies the device id that is sent only with offline-license requests.
     */
    private val licenseRestClient = DeviceIdProvider(application)

    /**
     * Starts from the cached JSON so the checks have a configuration before the first refresh
     * returns; refresh callbacks overwrite it.
     */
    var licenseConfig: LicenseConfig? = LicenseConfig.fromJson(licenseConfigPref)

    /**
     * Returns null for blank input, for text that neither decoder turns into non-blank JSON, or
     * for JSON that fails to parse; the parse exception is printed, not thrown.
     */
    private fun parseLicenseConfig(data: String?, cacheTime: Long?): LicenseConfig? {
        return if (data.isNullOrBlank()) {
            null
        } else {
            val service = FinoChatSDKCoreClient.getInstance().finoLicenseService()
            // Fall back to the standard decoder when SM decoding yields nothing
            val decodeString = (service.decodeKeyBySMx(data, data.length).takeUnless { it.isNullOrBlank() }
                ?: service.decodeKey(data, data.length))
            if (decodeString.isNullOrBlank()) null else try {
                gSon.fromJson(decodeString, LicenseConfig::class.java).apply {
                    // A non-null cacheTime overrides any cacheTime carried in the decoded JSON;
                    // refresh passes the current time in epoch milliseconds.
                    cacheTime?.let {
                        this.cacheTime = it
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Reports whether the decoded key is an offline license, which makes refreshLicenseConfig
     * choose the request carrying a device id; no key gives false.
     */
    fun isDecodedSdkKeyValid(): Boolean {
        return finStoreConfig.decodedSdkKey?.isOfflineLicense() ?: false
    }

    /**
     * Returns at once and the result lands in the enqueued callback. Both branches handle
     * responses the same way and differ only in whether the device id is sent. HTTP errors and
     * transport failures are only logged, leaving the current licenseConfig and its cache
     * untouched.
     */
    fun refreshLicenseConfig() {
        if (needCheckLicenseConfig) {
            if (isDecodedSdkKeyValid()) {
                RequestFactory.createApi()
                    .getLicenseConfigByDeviceId(gSon.toJson(finStoreConfig), licenseRestClient.getOrCreateDeviceId())
                    .enqueue(object : Callback<ApiResponse<LicenseConfigCipherText>> {

                        override fun onResponse(
                            call: Call<ApiResponse<LicenseConfigCipherText>>,
                            response: Response<ApiResponse<LicenseConfigCipherText>>
                        ) {
                            if (response.isSuccessful()) {
                                val data = (response.body() as ApiResponse<LicenseConfigCipherText>).data?.configCipherText ?: ""
                                // A successful response whose cipher text is missing or
                                // undecodable sets licenseConfig to null and clears the cache to
                                // an empty string, so later checks fail until a good response
                                // arrives.
                                licenseConfig =
                                    parseLicenseConfig(data, System.currentTimeMillis())
                                licenseConfigPref = licenseConfig?.toJson() ?: ""
                            } else {
                                FinAppTrace.d("RestUtil", "response is not successful:$response")
                                val responseBody = response.errorBody()?.string()
                                val errorMsg = responseBody.getResponseError()?.error
                                // Prefers the error field parsed from the error body and falls
                                // back to the raw body text, which may itself be null.
                                val error = if (errorMsg.isNullOrBlank()) {
                                    responseBody
                                } else {
                                    errorMsg
                                }

                                val throwable = Throwable(error)
                                FinAppTrace.e(
                                    "LicenseConfigManager",
                                    "getLicenseConfig : ${throwable.localizedMessage}"
                                )
                            }
                        }

                        override fun onFailure(
                            call: Call<ApiResponse<LicenseConfigCipherText>>,
                            t: Throwable
                        ) {
                            FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)
                            FinAppTrace.e(
                                "LicenseConfigManager",
                                "getLicenseConfig : ${t.localizedMessage}"
                            )
                        }
                    })
            } else {
                RequestFactory.createApi()
                    .getLicenseConfig(gSon.toJson(finStoreConfig))
                    .enqueue(object : Callback<ApiResponse<LicenseConfigCipherText>> {

                        override fun onResponse(
                            call: Call<ApiResponse<LicenseConfigCipherText>>,
                            response: Response<ApiResponse<LicenseConfigCipherText>>
                        ) {
                            if (response.isSuccessful()) {
                                val data = (response.body() as ApiResponse<LicenseConfigCipherText>).data?.configCipherText ?: ""
                                // Same success handling as the device-id branch: a bad payload
                                // clears both memory and cache.
                                licenseConfig =
                                    parseLicenseConfig(data, System.currentTimeMillis())
                                licenseConfigPref = licenseConfig?.toJson() ?: ""
                            } else {
                                FinAppTrace.d("RestUtil", "response is not successful:$response")
                                val responseBody = response.errorBody()?.string()
                                val errorMsg = responseBody.getResponseError()?.error
                                val error = if (errorMsg.isNullOrBlank()) {
                                    responseBody
                                } else {
                                    errorMsg
                                }

                                val throwable = Throwable(error)
                                FinAppTrace.e(
                                    "LicenseConfigManager",
                                    "getLicenseConfig : ${throwable.localizedMessage}"
                                )
                            }
                        }

                        override fun onFailure(
                            call: Call<ApiResponse<LicenseConfigCipherText>>,
                            t: Throwable
                        ) {
                            FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)
                            FinAppTrace.e(
                                "LicenseConfigManager",
                                "getLicenseConfig : ${t.localizedMessage}"
                            )
                        }
                    })
            }
        } else {
            // Drops any configuration loaded from the cache; the preference itself is left as it
            // was, and the checks return true while checking is off.
            licenseConfig = null
        }
    }

    /**
     * With checking on, this is false when there is no config, when its cache has timed out, or
     * when the domain list is blank. Otherwise it is true when any listed pattern matches
     * finStoreConfig.apiServer.
     */
    fun isApiUrlValid(): Boolean {
        return if (needCheckLicenseConfig) {
            FinAppTrace.d("LicenseConfigManager", "isApiUrlValid licenseConfig=$licenseConfig")
            licenseConfig?.let { licenseConfig ->
                if (licenseConfig.isCacheTimeout()) {
                    false
                } else {
                    val domain: String?
                    licenseConfig.config.run {
                        domain = this.domain
                    }
                    if (domain.isNullOrBlank()) {
                        false
                    } else {
                        if (domain == ".*") {
                            true
                        } else {
                            // Allowed domains are regex patterns separated by ASCII or full-width commas
                            domain.split(",", "\uff0c")
                                .firstOrNull { domain ->
                                    if (".*" == domain) true else Regex(domain).matches(
                                        finStoreConfig.apiServer
                                    )
                                } != null
                        }
                    }
                }
            } ?: false
        } else {
            true
        }
    }

    /**
     * With checking on and no config this returns false, so a missing configuration disables the
     * store.
     */
    fun isAndroidEnabled(): Boolean {
        return if (needCheckLicenseConfig) {
            licenseConfig?.config?.isAndroidEnabled() ?: false
        } else {
            true
        }
    }

    /**
     * Like isAndroidEnabled: a missing config or a null deviceAllowed counts as not allowed while
     * checking is on.
     */
    fun isDeviceAllowed(): Boolean {
        return if (needCheckLicenseConfig) {
            licenseConfig?.config?.deviceAllowed ?: false
        } else {
            true
        }
    }

    /**
     * The store may be used: its server is allowed, Android is enabled and this device is allowed.
     */
    fun isValid(): Boolean = isApiUrlValid() && isAndroidEnabled() && isDeviceAllowed()

    companion object
}
