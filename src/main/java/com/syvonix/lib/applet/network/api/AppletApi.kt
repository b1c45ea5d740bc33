@file:JvmName("AppletApiKt")

package com.syvonix.lib.applet.network.api

import com.syvonix.lib.applet.network.MopServiceProvider
import com.syvonix.lib.applet.network.ParamSigner
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.rest.model.PrivacyDoc
import com.syvonix.lib.applet.rest.model.PrivacySetting
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.UUID

/**
 * The store endpoints for an applet's privacy texts and the licence configuration. Every call
 * names its store in the fin-applet-store-config-json header and is signed like FinStoreApi's.
 */
internal interface AppletApi {

    @GET("runtime/app/{appId}/privacy-setting")
    fun getAppletPrivacySetting(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Path("appId") appId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ParamSigner.signConfigParams(
            finStoreConfigJson, "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<PrivacySetting>>

    @GET("runtime/app/{appId}/privacy-doc")
    fun getPrivacyDoc(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Path("appId") appId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ParamSigner.signConfigParams(
            finStoreConfigJson, "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<PrivacyDoc>>

    /**
     * The same privacy guide as getPrivacyDoc, under the name the about screen uses.
     */
    @GET("runtime/app/{appId}/privacy-doc")
    fun getPrivacyProtectGuide(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Path("appId") appId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ParamSigner.signConfigParams(
            finStoreConfigJson, "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<PrivacyDoc>>

    @GET("runtime/control/config-info")
    fun getLicenseConfig(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Query("isSign") isSign: Int = 0,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ParamSigner.signConfigParams(
            finStoreConfigJson, "isSign=$isSign", "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<LicenseConfigCipherText>>

    @GET("runtime/control/config-info")
    fun getLicenseConfigByDeviceId(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Query("deviceId") deviceId: String,
        @Query("isSign") isSign: Int = 0,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ParamSigner.signConfigParams(
            finStoreConfigJson, "deviceId=$deviceId", "isSign=$isSign", "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<LicenseConfigCipherText>>
}

internal fun appletApi(): AppletApi = MopServiceProvider.mopServiceV1.create(AppletApi::class.java)

internal fun getAppletApi(): AppletApi = appletApi()

/**
 * Hands out the store clients under the names the callers use.
 */
internal object RequestFactory {

    fun createApi(): AppletApi = appletApi()

    fun getRequestSender(): AppletApi = appletApi()
}
