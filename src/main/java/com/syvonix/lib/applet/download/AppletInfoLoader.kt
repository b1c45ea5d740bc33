/*
 * Fetches applet metadata from the app-store server and turns it into a FinApplet for the caller.
 * The three public entry points each choose a request: a versioned request for "review" applets
 * with a usable apiVersionCode, or a gray-release request otherwise. Each also chooses an
 * encrypted API (storeApiV2, a per-call uuid, and response decryption) or a plain one (storeApi),
 * based on encryptServerData. The call then goes to one of four private helpers. The fetch*
 * helpers block on execute, while the enqueue* helpers use Retrofit enqueue and finish the work
 * inside doAsync. Every outcome ends in onSuccess or onError, and HTTP errors and transport
 * failures are also passed to recordLaunchEvent.
 */
package com.syvonix.lib.applet.download

import android.annotation.SuppressLint
import android.app.Application
import com.syvonix.lib.applet.appstore.api.StoreApiHolder
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.ui.doAsync
import com.syvonix.lib.applet.ext.screen.isNullOrLessThan
import com.syvonix.lib.applet.ext.screen.orDefault
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.main.loader.LoadResult
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.uniplugins_mopsdk.R
import java.net.SocketTimeoutException
import java.util.UUID

/**
 * Holds only configuration and two lazily built helpers, so the same instance can serve any number
 * of requests; all per-request state lives in locals and callbacks.
 */
internal class AppletInfoLoader(
        private val application: Application,
        private val finAppConfig: FinAppConfig,
        private val finStoreConfig: FinStoreConfig
) {

    companion object

    /**
     * Its appletStore is handed to FinStoreApp.toFinApplet in every helper when the server
     * response is converted.
     */
    private val storeManager: StoreManager by lazy {
        StoreManager.getInstance(application)
    }

    /**
     * Built on first use; only the gray-release requests send it, so versioned review lookups
     * never trigger its creation.
     */
    private val deviceId: String by lazy {
        DeviceIdProvider(application).getOrCreateDeviceId()
    }

    /**
     * Resolves an applet from a scanned code. It always hits the gray-release endpoint and always
     * completes asynchronously through an enqueue helper. It passes null for apiVersionCode, so
     * any launch event it logs gets the orDefault(-1) value.
     */
    fun loadApplet(
            codeId: String,
            appType: String,
            mopQrCodeSign: String,
            currentApplet: FinApplet?,
            onSuccess: (FinApplet) -> Unit,
            onError: (ApiError) -> Unit
    ) {
        // Unique per call. It is attached to the request only in the encrypted branch, and the
        // decrypted response must echo it back before its data is accepted.
        val uuid = UUID.randomUUID().toString()

        val call: Call<*>
        if (finStoreConfig.encryptServerData) {
            // Only used to build the fallback URL for launch events; the endpoint actually called
            // is fixed by the Retrofit interface method.
            val path = "runtime/gray-release/app"
            call = StoreApiHolder.storeApiV2.getAppletBuildInfoEncrypted(
                    gSon.toJson(finStoreConfig),
                    currentApplet?.hashcode,
                    mopQrCodeSign,
                    AppletInfoReq(finStoreConfig.apiServer, codeId, emptyList(),
                            listOf(AppletInfoReqExt("userId", finAppConfig.userId)), appType).apply {
                        this.uuid = uuid
                        // uuid is assigned just above inside the same apply, so generateSign
                        // already sees it set when it runs.
                        generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    }
            )
            // The helper needs the typed call, so the Call<*> declared above is cast back to the
            // encrypted response type here.
            enqueueEncryptedApplet(codeId, appType, null, currentApplet, path, call as Call<ApiResponse<EncryptInfo<FinStoreApp>>>, uuid, onSuccess, onError)
        } else {
            val path = "runtime/gray-release/app"
            call = StoreApiHolder.storeApi.getAppletBuildInfo(
                    gSon.toJson(finStoreConfig),
                    currentApplet?.hashcode,
                    mopQrCodeSign,
                    AppletInfoReq(finStoreConfig.apiServer, codeId, emptyList(),
                            listOf(AppletInfoReqExt("userId", finAppConfig.userId)), appType).apply {
                        // The plain request sets no uuid, since no decrypted uuid is checked on
                        // this path.
                        generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    }
            )
            enqueueApplet(codeId, appType, null, currentApplet, path, call as Call<ApiResponse<FinStoreApp>>, onSuccess, onError)
        }
    }

    /**
     * Blocking variant: both helpers it uses call execute, so it must run off the main thread. On
     * Android's main thread the network I/O throws, and the catch block reports that as the
     * generic network error.
     */
    fun queryApplet(
            appId: String,
            appType: String,
            apiVersionCode: Int?,
            currentApplet: FinApplet?,
            grayReleaseConfigList: List<GrayAppletVersionConfig>?
    ): LoadResult<FinApplet?, ApiError?> {
        val uuid = UUID.randomUUID().toString()
        // The requests below run synchronously, so the callbacks fill these before returning
        var applet: FinApplet? = null
        var apiError: ApiError? = null
        // Capturing callbacks turn the helpers' callback style into a return value; the last call
        // made on each wins.
        val onSuccess: (FinApplet) -> Unit = { app ->
            applet = app
        }
        val onError: (ApiError) -> Unit = { error ->
            apiError = error
        }
        // Example: appType "review" with apiVersionCode 3 and appId "a1" takes the versioned
        // branch with path "runtime/app/a1/3"; "release", or "review" with a null code, falls
        // through to gray-release. The branch dereferences apiVersionCode with !!, so the
        // isNullOrLessThan(0) test must exclude null here.
        if (appType == "review" && apiVersionCode.isNullOrLessThan(0).not()) {
            val call: Call<*>
            if (finStoreConfig.encryptServerData) {
                val path = "runtime/app/${appId}/${apiVersionCode}"
                // The encrypted versioned lookup is a signed request body that also carries
                // userId, while the plain one below sends only appId and version as arguments.
                call = StoreApiHolder.storeApiV2.postAppletInfoVersion(
                        gSon.toJson(finStoreConfig),
                        AppletInfoVersionReq(appId, apiVersionCode!!, finAppConfig.userId).apply {
                            this.uuid = uuid
                            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                )
                fetchEncryptedApplet(appId, appType, apiVersionCode, currentApplet, path, call as Call<ApiResponse<EncryptInfo<FinStoreApp>>>, uuid, onSuccess, onError)
            } else {
                val path = "runtime/app/${appId}/${apiVersionCode}"
                call = StoreApiHolder.storeApi.getAppletInfo(
                        gSon.toJson(finStoreConfig),
                        appId, apiVersionCode!!)
                fetchApplet(appId, appType, apiVersionCode, currentApplet, path, call as Call<ApiResponse<FinStoreApp>>, onSuccess, onError)
            }
        } else {
            val call: Call<*>
            if (finStoreConfig.encryptServerData) {
                val path = "runtime/gray-release/app"
                // Gray-release requests identify the device and send the cached applet's hashcode,
                // which is null when there is no current applet.
                call = StoreApiHolder.storeApiV2.getGrayAppletVersionEncrypted(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        currentApplet?.hashcode,
                        GrayAppletVersionReq(
                                appId,
                                grayReleaseConfigList ?: emptyList(),
                                Exp()
                        ).apply {
                            this.uuid = uuid
                            // The encrypted gray request is signed with generateSignV2, while the
                            // plain gray request uses generateSign.
                            generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                )
                fetchEncryptedApplet(appId, appType, apiVersionCode, currentApplet, path, call as Call<ApiResponse<EncryptInfo<FinStoreApp>>>, uuid, onSuccess, onError)
            } else {
                val path = "runtime/gray-release/app"
                call = StoreApiHolder.storeApi.getGrayAppletVersion(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        currentApplet?.hashcode,
                        GrayAppletVersionReq(
                                appId,
                                grayReleaseConfigList ?: emptyList(),
                                Exp()
                        ).apply {
                            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                )
                fetchApplet(appId, appType, apiVersionCode, currentApplet, path, call as Call<ApiResponse<FinStoreApp>>, onSuccess, onError)
            }
        }

        // Both fields are null only if neither callback ran. On a normal path exactly one of them
        // is set.
        return LoadResult(applet, apiError)
    }

    /**
     * Same request selection as queryApplet, but it returns at once; results arrive later through
     * the callbacks via the enqueue helpers, so nothing here blocks.
     */
    fun queryAppletAsync(
            appId: String,
            appType: String,
            apiVersionCode: Int?,
            currentApplet: FinApplet?,
            grayReleaseConfigList: List<GrayAppletVersionConfig>?,
            onSuccess: (FinApplet) -> Unit,
            onError: (ApiError) -> Unit
    ) {
        val uuid = UUID.randomUUID().toString()
        if (appType == "review" && apiVersionCode.isNullOrLessThan(0).not()) {
            if (finStoreConfig.encryptServerData) {
                val path = "runtime/app/${appId}/${apiVersionCode}"
                val call = StoreApiHolder.storeApiV2.postAppletInfoVersion(
                        gSon.toJson(finStoreConfig),
                        AppletInfoVersionReq(appId, apiVersionCode!!, finAppConfig.userId).apply {
                            this.uuid = uuid
                            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                )
                enqueueEncryptedApplet(appId, appType, apiVersionCode, currentApplet, path, call, uuid, onSuccess, onError)
            } else {
                val path = "runtime/app/${appId}/${apiVersionCode}"
                val call = StoreApiHolder.storeApi.getAppletInfo(
                        gSon.toJson(finStoreConfig),
                        appId, apiVersionCode!!)
                enqueueApplet(appId, appType, apiVersionCode, currentApplet, path, call, onSuccess, onError)
            }
        } else {
            if (finStoreConfig.encryptServerData) {
                val path = "runtime/gray-release/app"
                val call = StoreApiHolder.storeApiV2.getGrayAppletVersionEncrypted(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        currentApplet?.hashcode,
                        GrayAppletVersionReq(
                                appId,
                                grayReleaseConfigList ?: emptyList(),
                                Exp()
                        ).apply {
                            this.uuid = uuid
                            generateSignV2(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                )
                enqueueEncryptedApplet(appId, appType, apiVersionCode, currentApplet, path, call, uuid, onSuccess, onError)
            } else {
                val path = "runtime/gray-release/app"
                val call = StoreApiHolder.storeApi.getGrayAppletVersion(
                        gSon.toJson(finStoreConfig),
                        deviceId,
                        currentApplet?.hashcode,
                        GrayAppletVersionReq(
                                appId,
                                grayReleaseConfigList ?: emptyList(),
                                Exp()
                        ).apply {
                            generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                        }
                )
                enqueueApplet(appId, appType, apiVersionCode, currentApplet, path, call, onSuccess, onError)
            }
        }
    }

    /**
     * Synchronous handling of a plain response. A 2xx with usable data yields a new applet. A 2xx
     * with null data, or data that toFinApplet cannot convert, falls back to currentApplet. The
     * response hashcode is then written onto whichever applet is returned, which may be the
     * caller's own object.
     */
    private fun fetchApplet(
            appId: String,
            appType: String,
            apiVersionCode: Int?,
            currentApplet: FinApplet?,
            path: String?,
            call: Call<ApiResponse<FinStoreApp>>,
            onSuccess: (FinApplet) -> Unit,
            onError: (ApiError) -> Unit
    ) {
        // apiServer plus path gives the URL reported when no HTTP response exists, e.g. after a
        // timeout; an HTTP error replaces it with the real request URL.
        var localUrl = finStoreConfig.apiServer
        localUrl += path

        var url = localUrl
        var errorMsg = ""
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                // A successful Retrofit response is expected to have a body here; if it does not,
                // the resulting exception is caught below and reported as the network error.
                val body = response.body()!!
                val data = body.data
                var finApplet = currentApplet
                if (data != null) {
                    val newFinApplet = data.toFinApplet(storeManager.appletStore, appType, finStoreConfig.apiServer, body.hashcode)
                    if (newFinApplet != null) {
                        finApplet = newFinApplet
                    }
                }
                // Runs before the null check, so a fallback currentApplet is also stamped with the
                // new hashcode.
                finApplet?.hashcode = body.hashcode
                if (finApplet != null) {
                    onSuccess(finApplet)
                } else {
                    // With no applet to return, it parses the error body the same way as the
                    // failure branch and attaches the HTTP status.
                    val errorResponse = response.errorBody()?.string()
                    val apiError = gSon.fromJson(errorResponse, ApiError::class.java)
                    apiError.httpStatusCode = response.code()
                    onError(apiError)
                }
            } else {
                // Non-2xx: the server's JSON error body becomes the ApiError, and its status code
                // is kept for the caller.
                val code = response.code()
                val errorResponse = response.errorBody()?.string()
                val apiError = gSon.fromJson(errorResponse, ApiError::class.java)
                apiError.httpStatusCode = code
                onError(apiError)
                url = response.raw()?.request()?.url()?.toString() ?: ""
                errorMsg = errorResponse ?: ""
                // The launch event is posted to the main thread after onError has already run on
                // the calling thread, so the caller sees the error before the event is recorded.
                MainHandler.instance.post {
                    recordLaunchEvent(appId, "", apiVersionCode.orDefault(-1), appType, false, "", "", finStoreConfig.apiServer, url, errorMsg, System.currentTimeMillis())
                }
            }
        } catch (t: Throwable) {
            // Both branches send the same localized network-error ApiError; they differ only in
            // the message logged, and a timeout with a blank message is logged as "Socket
            // timeout".
            if (t is SocketTimeoutException) {
                errorMsg = t.localizedMessage.ifBlank { "Socket timeout" }
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            } else {
                errorMsg = t.localizedMessage ?: ""
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            }
            MainHandler.instance.post {
                recordLaunchEvent(appId, "", apiVersionCode.orDefault(-1), appType, false, "", "", finStoreConfig.apiServer, url, errorMsg, System.currentTimeMillis())
            }
        }
    }

    /**
     * Asynchronous counterpart of fetchApplet. One difference: a 2xx response that yields no
     * applet reports the generic network error instead of parsing an error body. Launch events are
     * recorded directly instead of being posted to MainHandler.
     */
    private fun enqueueApplet(
            appId: String,
            appType: String,
            apiVersionCode: Int?,
            currentApplet: FinApplet?,
            path: String?,
            call: Call<ApiResponse<FinStoreApp>>,
            onSuccess: (FinApplet) -> Unit,
            onError: (ApiError) -> Unit
    ) {
        var localUrl = finStoreConfig.apiServer
        localUrl += path

        // These locals are captured and overwritten by the callbacks below, so each call gets its
        // own copy.
        var url = localUrl
        var errorMsg = ""
        call.enqueue(object : Callback<ApiResponse<FinStoreApp>> {
            @SuppressLint("StaticFieldLeak")
            override fun onResponse(call: Call<ApiResponse<FinStoreApp>>,
                                    response: Response<ApiResponse<FinStoreApp>>) {
                // The success handling, including applet conversion, runs inside doAsync rather
                // than directly in Retrofit's callback.
                doAsync {
                    if (response.isSuccessful) {
                        val body = response.body()!!
                        val data = body.data
                        var finApplet = currentApplet
                        if (data != null) {
                            val newFinApplet = data.toFinApplet(storeManager.appletStore, appType, finStoreConfig.apiServer, body.hashcode)
                            if (newFinApplet != null) {
                                finApplet = newFinApplet
                            }
                        }
                        finApplet?.hashcode = body.hashcode
                        if (finApplet != null) {
                            onSuccess(finApplet)
                        } else {
                            onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                        }
                    } else {
                        val code = response.code()
                        val errorResponse = response.errorBody()?.string()
                        val apiError = gSon.fromJson(errorResponse, ApiError::class.java)
                        apiError.httpStatusCode = code
                        onError(apiError)
                        url = response.raw()?.request()?.url()?.toString() ?: ""
                        errorMsg = errorResponse ?: ""
                        // Only non-2xx responses are logged; a 2xx that produced no applet reports
                        // an error but records no event.
                        recordLaunchEvent(appId, "", apiVersionCode.orDefault(-1), appType, false, "", "", finStoreConfig.apiServer, url, errorMsg, System.currentTimeMillis())
                    }
                }
            }

            // Transport-level failures, such as timeouts or no connection, arrive here without any
            // HTTP status and are logged with the apiServer-plus-path URL.
            override fun onFailure(call: Call<ApiResponse<FinStoreApp>>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    errorMsg = t.localizedMessage.ifBlank { "Socket timeout" }
                    onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                } else {
                    errorMsg = t.localizedMessage ?: ""
                    onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                }
                recordLaunchEvent(appId, "", apiVersionCode.orDefault(-1), appType, false, "", "", finStoreConfig.apiServer, url, errorMsg, System.currentTimeMillis())
            }
        })
    }

    /**
     * Synchronous handling of an encrypted response. The payload is decrypted with sdkSecret, and
     * it is accepted only if its uuid matches the one sent. If decryption throws, the catch block
     * reports the generic network error and logs a launch event.
     */
    private fun fetchEncryptedApplet(
            appId: String,
            appType: String,
            apiVersionCode: Int?,
            currentApplet: FinApplet?,
            path: String?,
            call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
            uuid: String,
            onSuccess: (FinApplet) -> Unit,
            onError: (ApiError) -> Unit
    ) {
        var localUrl = finStoreConfig.apiServer
        localUrl += path

        var url = localUrl
        var errorMsg = ""
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                val body = response.body()!!
                val data = body.data
                var finApplet: FinApplet? = currentApplet
                if (data != null) {
                    val decryptData = data.decryptInfo(finStoreConfig.sdkSecret, FinStoreApp::class.java)
                    // 校验uuid 避免使用错响应包
                    if (decryptData.uuid == uuid) {
                        // Unlike the plain path, this assigns the conversion result even when it
                        // is null, so an unconvertible payload goes to the error branch below
                        // instead of falling back to currentApplet.
                        finApplet = decryptData.data!!.toFinApplet(storeManager.appletStore, appType, finStoreConfig.apiServer, body.hashcode)
                    } else {
                        // A uuid mismatch is reported with the response's own status code and
                        // returns at once, so no hashcode is written and no launch event is
                        // recorded.
                        val decryptError = application.getString(R.string.fin_applet_data_decrypt_failure)
                        val apiError = ApiError("DECRYPT_DATA_ERROR", decryptError)
                        apiError.httpStatusCode = response.code()
                        onError(apiError)
                        finApplet = null
                        return
                    }
                }
                // Reached with the decrypted applet, or with currentApplet when the body carried
                // no encrypted data.
                finApplet?.hashcode = body.hashcode
                if (finApplet != null) {
                    onSuccess(finApplet)
                } else {
                    val errorResponse = response.errorBody()?.string()
                    val apiError = gSon.fromJson(errorResponse, ApiError::class.java)
                    apiError.httpStatusCode = response.code()
                    onError(apiError)
                }
            } else {
                val code = response.code()
                val errorResponse = response.errorBody()?.string()
                val apiError = gSon.fromJson(errorResponse, ApiError::class.java)
                apiError.httpStatusCode = code
                onError(apiError)
                url = response.raw()?.request()?.url()?.toString() ?: ""
                errorMsg = errorResponse ?: ""
                MainHandler.instance.post {
                    recordLaunchEvent(appId, "", apiVersionCode.orDefault(-1), appType, false, "", "", finStoreConfig.apiServer, url, errorMsg, System.currentTimeMillis())
                }
            }
        } catch (t: Throwable) {
            if (t is SocketTimeoutException) {
                errorMsg = t.localizedMessage.ifBlank { "Socket timeout" }
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            } else {
                errorMsg = t.localizedMessage ?: ""
                onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
            }
            // The same error reporting as fetchApplet: onError runs first, and the event carries
            // the locally built URL because no response exists.
            MainHandler.instance.post {
                recordLaunchEvent(appId, "", apiVersionCode.orDefault(-1), appType, false, "", "", finStoreConfig.apiServer, url, errorMsg, System.currentTimeMillis())
            }
        }
    }

    /**
     * Asynchronous counterpart of fetchEncryptedApplet. It follows the same uuid check and
     * hashcode rules, but a 2xx with no applet yields the generic network error, and events are
     * recorded directly from the callback.
     */
    @SuppressLint("CheckResult")
    private fun enqueueEncryptedApplet(
            appId: String,
            appType: String,
            apiVersionCode: Int?,
            currentApplet: FinApplet?,
            path: String?,
            call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
            uuid: String,
            onSuccess: (FinApplet) -> Unit,
            onError: (ApiError) -> Unit
    ) {
        var localUrl = finStoreConfig.apiServer
        localUrl += path

        var url = localUrl
        var errorMsg = ""
        call.enqueue(object : Callback<ApiResponse<EncryptInfo<FinStoreApp>>> {
            @SuppressLint("StaticFieldLeak")
            override fun onResponse(call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
                                    response: Response<ApiResponse<EncryptInfo<FinStoreApp>>>) {
                doAsync {
                    if (response.isSuccessful) {
                        val body = response.body()!!
                        val data = body.data
                        var finApplet: FinApplet? = currentApplet
                        if (data != null) {
                            val decryptData = data.decryptInfo(finStoreConfig.sdkSecret, FinStoreApp::class.java)
                            // 校验uuid 避免使用错响应包
                            if (decryptData.uuid == uuid) {
                                // As in the synchronous path, a null conversion result replaces
                                // currentApplet and leads to the network-error branch.
                                finApplet = decryptData.data!!.toFinApplet(storeManager.appletStore, appType, finStoreConfig.apiServer, body.hashcode)
                            } else {
                                // A mismatch here uses a fixed literal message with status 500
                                // instead of the string resource and real status used by
                                // fetchEncryptedApplet; callers that match on error code see
                                // different values on the two paths.
                                val apiError = ApiError("数据解密失败", "数据解密失败")
                                apiError.httpStatusCode = 500
                                onError(apiError)
                                finApplet = null
                                // Leaves only the doAsync block, skipping the hashcode write and
                                // onSuccess; no launch event is recorded for a mismatch.
                                return@doAsync
                            }
                        }
                        finApplet?.hashcode = body.hashcode
                        if (finApplet != null) {
                            onSuccess(finApplet)
                        } else {
                            onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                        }
                    } else {
                        val code = response.code()
                        val errorResponse = response.errorBody()?.string()
                        val apiError = gSon.fromJson(errorResponse, ApiError::class.java)
                        apiError.httpStatusCode = code
                        getResponseError(errorResponse)
                        onError(apiError)
                        url = response.raw()?.request()?.url()?.toString() ?: ""
                        errorMsg = errorResponse ?: ""
                        recordLaunchEvent(appId, "", apiVersionCode.orDefault(-1), appType, false, "", "", finStoreConfig.apiServer, url, errorMsg, System.currentTimeMillis())
                    }
                }
            }

            // Called by Retrofit without a response, so url keeps its apiServer-plus-path default
            // when the event is recorded.
            override fun onFailure(call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    errorMsg = t.localizedMessage.ifBlank { "Socket timeout" }
                    onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                } else {
                    errorMsg = t.localizedMessage ?: ""
                    onError(ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception)))
                }
                recordLaunchEvent(appId, "", apiVersionCode.orDefault(-1), appType, false, "", "", finStoreConfig.apiServer, url, errorMsg, System.currentTimeMillis())
            }
        })
    }

    /**
     * Every caller in this class passes an empty appletVersion, frameworkVersion and organId, with
     * asyncLaunch false. Because of the type filter, versioned "review" lookups never produce an
     * event, even when their request fails.
     */
    fun recordLaunchEvent(
            appletId: String,
            appletVersion: String,
            apiVersion: Int,
            appletType: String,
            asyncLaunch: Boolean,
            frameworkVersion: String,
            organId: String,
            apiUrl: String,
            url: String,
            desc: String,
            timestamp: Long
    ) {
        // Only release applets are recorded
        if (appletType != "release") return
        // appletType is used only for the filter above and is not forwarded; every other argument
        // is passed through in order.
        eventRecorder.recordAccessException(
                appletId, appletVersion, apiVersion, asyncLaunch, frameworkVersion,
                organId, apiUrl, url, desc, timestamp)
    }
}
