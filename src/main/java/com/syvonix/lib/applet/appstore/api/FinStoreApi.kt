/*
 * Declares the Retrofit endpoints the applet runtime calls on the store server. Every call sends
 * the store config JSON as a header and returns an unexecuted Call for the caller to run. GET
 * endpoints build their signing parameters from Kotlin default arguments, which are evaluated in
 * declaration order, so the sign default uses the timestamp and uuid already chosen for that call.
 * POST endpoints send a request object as the body and carry extra values in headers instead.
 * Several paths are declared twice, once with a plain response and once wrapped in EncryptInfo,
 * and the caller picks the variant by the method it invokes.
 */
package com.syvonix.lib.applet.appstore.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import com.syvonix.lib.applet.network.ParamSigner
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import java.util.UUID

/**
 * Applet store endpoints. Signed GET requests default their timestamp, uuid and
 * sign query parameters; the sign covers the other query parameters.
 */
internal interface FinStoreApi {

    /**
     * Only timestamp and uuid feed the sign; the path values appId and the version bound from
     * apiServer are not passed to the signer. The timestamp is in seconds, so 12_345_678 ms
     * becomes 12_345. A caller that overrides timestamp or uuid but not sign still gets a sign
     * that matches the overridden values, and passing sign skips the computation.
     */
    @GET("runtime/app/{appId}/{version}")
    fun getAppletInfo(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Path("appId") appId: String,
        @Path("version") apiServer: Int,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ParamSigner.signConfigParams(
            finStoreConfigJson,
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    ): Call<ApiResponse<FinStoreApp>>

    @POST("runtime/app/version/info")
    fun postAppletInfoVersion(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Body body: AppletInfoVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * A null hashCode makes Retrofit leave the hashcode header out rather than send an empty one.
     */
    @POST("runtime/gray-release/app")
    fun getGrayAppletVersion(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Header("mop-device-id") deviceUuid: String,
        @Header("hashcode") hashCode: String?,
        @Body body: GrayAppletVersionReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * This has the same path and arguments as getGrayAppletVersion; only the declared response
     * type differs, so the body is read as EncryptInfo wrapping FinStoreApp.
     */
    @POST("runtime/gray-release/app")
    fun getGrayAppletVersionEncrypted(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Header("mop-device-id") deviceUuid: String,
        @Header("hashcode") hashCode: String?,
        @Body body: GrayAppletVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * Both hashCode and sign (sent as mop-qrcode-sign) may be null and are then omitted; neither
     * is computed here.
     */
    @POST("runtime/build/app-info")
    fun getAppletBuildInfo(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Header("hashcode") hashCode: String?,
        @Header("mop-qrcode-sign") sign: String?,
        @Body body: AppletInfoReq
    ): Call<ApiResponse<FinStoreApp>>

    @POST("runtime/build/app-info")
    fun getAppletBuildInfoEncrypted(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Header("hashcode") hashCode: String?,
        @Header("mop-qrcode-sign") sign: String?,
        @Body body: AppletInfoReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    @POST("runtime/gray-release/batch/app")
    fun getGrayAppletVersionBatch(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Body body: GrayAppletVersionBatchReq
    ): Call<ApiResponse<GrayAppletVersionBatchResp>>

    @POST("runtime/gray-release/batch/app")
    fun getGrayAppletVersionBatchEncrypted(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Body body: GrayAppletVersionBatchReq
    ): Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>

    /**
     * isSign defaults to 0 and is the first signed part, so changing it without recomputing sign
     * yields a sign that no longer matches the query.
     */
    @GET("runtime/control/config-info")
    fun getLicenseConfig(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Query("isSign") isSign: Int = 0,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ParamSigner.signConfigParams(
            finStoreConfigJson,
            "isSign=$isSign",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    ): Call<ApiResponse<LicenseConfigCipherText>>

    /**
     * Unlike the other POST endpoints, the caller must supply Content-Encoding; Retrofit binds
     * headers by annotation, so placing it after the body does not change the request.
     */
    @POST("runtime/data-report/apm/private")
    fun getPrivateReportConfig(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Body body: PrivateReportReq,
        @Header("Content-Encoding") contentEncoding: String
    ): Call<ApiResponse<ReportConfig>>

    /**
     * deviceUuid is both a query value and the first signed part, whereas getGrayAppletVersion
     * sends the device id as the mop-device-id header.
     */
    @GET("runtime/data-report/config")
    fun getReportConfig(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Query("deviceUuid") deviceUuid: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ParamSigner.signConfigParams(
            finStoreConfigJson,
            "deviceUuid=$deviceUuid",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    ): Call<ApiResponse<ReportConfig>>

    /**
     * The headers basicPackVersion and organId are not signed. sdkPlat defaults to Android and
     * comes before the required sdkVer, so callers who want to keep that default must pass sdkVer
     * by name.
     */
    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfo(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Header("mop-basic-pack-version") basicPackVersion: String,
        @Header("organId") organId: String,
        @Query("sdkPlat") sdkPlat: String = "Android",
        @Query("sdkVer") sdkVer: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ParamSigner.signConfigParams(
            finStoreConfigJson,
            "sdkPlat=$sdkPlat",
            "sdkVer=$sdkVer",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * The request is identical to getLatestFrameworkInfo; only the response is read as
     * FrameworkInfo wrapped in EncryptInfo.
     */
    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfoV2(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Header("mop-basic-pack-version") basicPackVersion: String,
        @Header("organId") organId: String,
        @Query("sdkPlat") sdkPlat: String = "Android",
        @Query("sdkVer") sdkVer: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ParamSigner.signConfigParams(
            finStoreConfigJson,
            "sdkPlat=$sdkPlat",
            "sdkVer=$sdkVer",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    @POST("runtime/domain/crt")
    fun getDomainCertificate(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Body body: DomainCrtReq
    ): Call<ApiResponse<String>>

    /**
     * The signer receives searchText as given, while Retrofit URL-encodes the query value, so text
     * with spaces or non-ASCII characters is signed in its unencoded form.
     */
    @GET("runtime/search/app")
    fun searchApplets(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Query("searchText") searchText: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ParamSigner.signConfigParams(
            finStoreConfigJson,
            "searchText=$searchText",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    ): Call<ApiResponse<SearchAppletResponse>>

    /**
     * This follows the same signing pattern as searchApplets, with the raw qrcode text as the
     * first signed part.
     */
    @GET("runtime/qrcode/app")
    fun parseAppletInfoFromWXQrCode(
        @Header("fin-applet-store-config-json") finStoreConfigJson: String,
        @Query("qrcode") qrcode: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = ParamSigner.signConfigParams(
            finStoreConfigJson,
            "qrcode=$qrcode",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    ): Call<ApiResponse<ParsedAppletInfo>>

}
