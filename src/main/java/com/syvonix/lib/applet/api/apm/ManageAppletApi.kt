/*
 * Serves two bridge events: one lists the applets a user can manage, and one lists the versions of
 * a given applet. Each event becomes a signed JSON POST to the configured apiServer. invoke routes
 * by event name to a request builder. That builder reads the shared FinAppDataSource config, fails
 * fast when a required id is missing, builds and signs a request model, and enqueues it through
 * OkHttpUtil. Each enqueued Call stays in pendingCalls until its callback finishes, and onDestroy
 * cancels any that remain. The callbacks run on OkHttp threads, then post the outcome to HANDLER,
 * wrapping the parsed body under "data".
 */
package com.syvonix.lib.applet.api.apm

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.addCommonHeaders
import com.syvonix.lib.applet.ext.screen.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.GetAppletVersionListReq
import com.syvonix.lib.applet.rest.model.GetUserManageAppletListReq
import com.syvonix.lib.applet.utils.OkHttpUtil
import org.json.JSONObject
import java.io.IOException
import java.util.Vector

internal class ManageAppletApi(context: Context) : BaseApi(context) {

    // Requests still in flight; cancelled when the api is destroyed
    private val pendingCalls = Vector<Call>()

    companion object {
        private const val API_MANAGE_APPLET_GETLIST = "manageAppletGetList"
        private const val API_MANAGE_APPLET_GETVERSIONS = "manageAppletGetVersions"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            API_MANAGE_APPLET_GETLIST,
            API_MANAGE_APPLET_GETVERSIONS
        )
    }

    /**
     * An event name that is not listed in apis() matches no branch, so the callback is never
     * called for it.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_MANAGE_APPLET_GETLIST -> {
                getAppletList(param, callback)
            }
            API_MANAGE_APPLET_GETVERSIONS -> {
                getAppletVersions(param, callback)
            }
        }
    }

    /**
     * param is only logged here. The request is built entirely from the global config.
     */
    private fun getAppletList(param: JSONObject?, callback: ICallback) {
        FinAppTrace.d(
            ManageAppletApi::class.java.simpleName,
            String.format("invoke event:%s, param:%s", API_MANAGE_APPLET_GETLIST, param ?: "")
        )
        val finAppInfo = FinAppDataSource.finAppInfo
        val finStoreConfig = finAppInfo.finStoreConfig
        val finAppConfig = FinAppDataSource.finAppConfig
        val companyId = finAppInfo.appId
        // The applet appId is sent as the company id. If it or userId is null or empty, onFail is
        // called synchronously and no request is sent.
        if (companyId.isNullOrEmpty()) {
            callback.onFail()
            return
        }
        val userId = finAppConfig.userId
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val appletInfoExt = mutableListOf<AppletInfoReqExt>()
        // The ext list always carries apiServer and userId, in that order, alongside the signed
        // fields.
        appletInfoExt.add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
        appletInfoExt.add(AppletInfoReqExt("userId", userId))

        val getUserManageAppletListReq = GetUserManageAppletListReq(companyId, appletInfoExt)
        // The request is signed before the toJson call below, so anything generateSign sets on the
        // model is part of the serialized body.
        getUserManageAppletListReq.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

        // The URL is plain concatenation: apiServer + "/api/v1/mop/runtime/manage/app-list". A
        // trailing slash on apiServer therefore yields a double slash.
        val url = StringBuilder()
        url.append(finStoreConfig.apiServer)
        url.append("/api/v1/mop/")
        url.append("runtime/manage/app-list")

        val request = Request.Builder()
            .url(url.toString())
            .addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .post(
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    gSon.toJson(getUserManageAppletListReq)
                )
            )
            .build()

        val call = OkHttpUtil.newCall(request)
        // The call is tracked before enqueue so that the callback's remove always finds it, even
        // if the response arrives quickly.
        pendingCalls.add(call)
        call.enqueue(ListCallback(callback))
    }

    private fun getAppletVersions(param: JSONObject, callback: ICallback) {
        FinAppTrace.d(
            ManageAppletApi::class.java.simpleName,
            String.format("invoke event:%s, param:%s", API_MANAGE_APPLET_GETVERSIONS, param)
        )
        val finStoreConfig = FinAppDataSource.finAppInfo.finStoreConfig
        val finAppConfig = FinAppDataSource.finAppConfig
        // optString yields "" when "appId" is absent. The value is not validated, and only userId
        // is checked before sending.
        val targetAppId = param.optString("appId")
        val userId = finAppConfig.userId
        if (userId.isNullOrEmpty()) {
            callback.onFail()
            return
        }

        val appletInfoExt = mutableListOf<AppletInfoReqExt>()
        appletInfoExt.add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
        appletInfoExt.add(AppletInfoReqExt("userId", userId))

        val getAppletVersionListReq = GetAppletVersionListReq(targetAppId, appletInfoExt)
        getAppletVersionListReq.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

        val url = StringBuilder()
        url.append(finStoreConfig.apiServer)
        url.append("/api/v1/mop/")
        url.append("runtime/manage/ver-list")

        val request = Request.Builder()
            .url(url.toString())
            .addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .post(
                RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    gSon.toJson(getAppletVersionListReq)
                )
            )
            .build()

        val call = OkHttpUtil.newCall(request)
        pendingCalls.add(call)
        call.enqueue(VersionCallback(callback))
    }

    private inner class ListCallback constructor(private val callback: ICallback): Callback {
        override fun onFailure(call: Call, e: IOException) {
            // The callback is posted to HANDLER rather than called on the OkHttp thread. A cancel
            // from onDestroy also arrives here as an IOException.
            HANDLER.post {
                callback.onFail()
            }
            pendingCalls.remove(call)
        }

        override fun onResponse(call: Call, response: Response) {
            // result gains its "data" key only if the body parses as a JSON object. Any exception
            // leaves it empty, which becomes onFail below.
            val result = JSONObject()
            try {
                val responseBody = response.body()
                // A missing body becomes "", which the JSONObject constructor rejects, so the
                // request ends as a failure.
                val responseStr = responseBody?.string() ?: ""
                val responseObject = JSONObject(responseStr)
                result.put("data", responseObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            HANDLER.post {
                // The HTTP status code is not checked. Any response whose body parses as a JSON
                // object is reported as success, wrapped as {"data": body}.
                if (result.isEmpty()) {
                    callback.onFail()
                } else {
                    callback.onSuccess(result)
                }
            }
            pendingCalls.remove(call)
        }
    }

    /**
     * Handles version-list responses exactly as ListCallback handles list responses, including the
     * "data" wrapping and the empty-result failure.
     */
    private inner class VersionCallback constructor(private val callback: ICallback): Callback {
        override fun onFailure(call: Call, e: IOException) {
            HANDLER.post {
                callback.onFail()
            }
            pendingCalls.remove(call)
        }

        override fun onResponse(call: Call, response: Response) {
            val result = JSONObject()
            try {
                val responseBody = response.body()
                val responseStr = responseBody?.string() ?: ""
                val responseObject = JSONObject(responseStr)
                result.put("data", responseObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            HANDLER.post {
                if (result.isEmpty()) {
                    callback.onFail()
                } else {
                    callback.onSuccess(result)
                }
            }
            pendingCalls.remove(call)
        }
    }

    override fun onDestroy() {
        // The calls are copied to an array first, so removals made by concurrent callbacks cannot
        // disturb the iteration. clear() then drops any calls that are left.
        pendingCalls.toTypedArray().forEach {
            it.cancel()
        }
        pendingCalls.clear()
    }
}
