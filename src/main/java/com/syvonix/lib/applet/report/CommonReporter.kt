/*
 * Sends a snapshot of app, device and environment info to a reporting endpoint taken from the
 * license config, but only when that snapshot has changed. reportIfChanged checks the config
 * switch, the URL and license validity, then builds a record and serializes it with gSon. It
 * compares that JSON with the last accepted JSON, which is kept in shared preferences, and calls
 * reportCommonInfo only when they differ. The request is tagged with its record, so the shared
 * callback stores exactly what was sent once the server answers 200. A new report cancels any call
 * still pending.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import android.os.Build
import android.util.Log
import android.webkit.URLUtil
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.addCommonHeaders
import com.syvonix.lib.applet.ext.screen.setCookieJar
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.CommonAppInfo
import com.syvonix.lib.applet.modules.report.model.CommonDeviceInfo
import com.syvonix.lib.applet.modules.report.model.CommonReportRecord
import com.syvonix.lib.applet.modules.report.model.EnvInfo
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.network.ParamSigner
import com.syvonix.lib.applet.rest.model.CommonReportReq
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.SharedPrefDelegate
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

/**
 * 小程序通用基础信息上报
 */
internal class CommonReporter(
    private val application: Application,
    finAppConfig: FinAppConfig,
    private val finStore: FinStore
) {

    companion object {

    }

    private val finStoreConfig by lazy {
        finStore.getFinStoreConfig()
    }

    /**
     * JSON of the last record the server accepted; the key includes apiServer, so each server
     * keeps its own copy, and reading it forces finStoreConfig to load.
     */
    private var lastCommonReportData: String by SharedPrefDelegate(
        application,
        "${finStoreConfig.apiServer}_lastCommonReportData",
        ""
    )

    /**
     * Both timeouts are 10 seconds; a failed or timed-out report is only logged and is retried on
     * the next reportIfChanged.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .setCookieJar()
        .build()

    private val mediaTypeJson: MediaType? by lazy {
        MediaType.parse("application/json; charset=utf-8")
    }

    /**
     * Holds only the newest call; reportCommonInfo cancels it before enqueuing another, so of
     * overlapping reports only the latest can update lastCommonReportData.
     */
    private var currentCall: Call? = null

    fun reportIfChanged() {
        val finStoreApi = finStore.getLicenseProvider()

        val finAppletUpdateInfo = finStoreApi.licenseConfig
        val finAppletUpdateInfoConfig = finAppletUpdateInfo?.config

        // Only an explicit false stops here; a missing config or flag falls through to the URL
        // check.
        if (finAppletUpdateInfoConfig?.openCommonAPM == false) return

        val apiServer = finAppletUpdateInfoConfig?.commonAPMUrl
        if (!URLUtil.isNetworkUrl(apiServer)) return

        val isPassedCondition = finStoreApi.isValid()
        if (!isPassedCondition) return

        // isNetworkUrl has already accepted apiServer, so the fallback only satisfies the non-null
        // type.
        val reportUrl = apiServer ?: ""

        val record = buildRecord(reportUrl)
        val newData = gSon.toJson(record)
        // onResponse stores the same gSon serialization of the record, so unchanged app name,
        // device id, model, OS version and domain give identical JSON and skip the request.
        if (newData == lastCommonReportData) {
            FinAppTrace.d(
                "CommonReporter",
                "common info does not change"
            )
            return
        }

        reportCommonInfo(record)
    }

    fun reportCommonInfo(commonReportRecord: CommonReportRecord) {
        FinAppTrace.d("CommonReporter", "report commonInfo : $commonReportRecord")
        currentCall?.cancel()

        val keysPair = getSdkKeys()

        val key = keysPair["key"]
        // A missing secret becomes empty, and the signature below is still computed with it.
        val secret = keysPair["secret"] ?: ""
        // The endpoint is built from the record's domain, which buildRecord cut down to scheme and
        // host, so any path in commonAPMUrl is not used.
        val builder = Request.Builder().addCommonHeaders(
            finStoreConfig.sdkKey,
            finStoreConfig.fingerprint,
            finStoreConfig.cryptType
        ).url(
            "${commonReportRecord.env_info.domain}/api/v1/mop/runtime/data-report/apm/common"
        )

        val body = RequestBody.create(
            mediaTypeJson,
            gSon.toJson(
                CommonReportReq(commonReportRecord).apply {
                    // The signature covers this request's timestamp and uuid plus the secret,
                    // using the algorithm named by cryptType.
                    sign = ParamSigner.signParams(
                        secret,
                        finStoreConfig.cryptType,
                        "timestamp=${timestamp}",
                        "uuid=${uuid}",
                        "secret=${secret}"
                    )
                }
            )
        )
        // The record rides along as the tag so the shared callback can recover what this call
        // sent.
        val request = builder.post(body).tag(commonReportRecord).build()

        currentCall = httpClient.newCall(request)

        currentCall?.enqueue(reportCallback)

    }

    /**
     * One callback instance serves every call; each request carries its own record as its tag.
     */
    private val reportCallback = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            FinAppTrace.e(
                "CommonReporter",
                "okHttpCallback : ${e.localizedMessage}"
            )
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                // Any code other than 200 leaves lastCommonReportData unchanged, so the same data
                // is sent again next time.
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    Log.e("CommonReporter", response.toString())
                } else {
                    FinAppTrace.d(
                        "CommonReporter",
                        "report succeed"
                    )
                    lastCommonReportData = gSon.toJson(call.request().tag())
                }
            } finally {
                // Closing in finally releases the connection on both branches.
                response.close()
            }
        }
    }

    private fun getSdkKeys(): Map<String, String> {
        val finoLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        // Only the exact value "SM" selects the sdkKeyBySMx set; every other value uses sdkKey.
        return when (finStoreConfig.cryptType) {
            "SM" -> finoLicenseService.sdkKeyBySMx
            else -> finoLicenseService.sdkKey
        }
    }

    private fun buildRecord(url: String): CommonReportRecord {
        val baseReq = url.let {
            when {
                it.startsWith("http://") -> {
                    "http://${it.removePrefix("http://").substringBefore("/")}"
                }
                it.startsWith("https://") -> {
                    "https://${it.removePrefix("https://").substringBefore("/")}"
                }
                else -> it
            }
        }
        val appInfo =
            CommonAppInfo(
                AppUtils.getAppName(application) ?: "",
                "2.36.3"
            )
        // The brand field is filled with Build.MODEL; the device id comes from getOrCreateDeviceId
        // on a new provider for each record.
        val deviceInfo =
            CommonDeviceInfo(
                DeviceIdProvider(application).getOrCreateDeviceId(),
                brand = android.os.Build.MODEL,
                os = "Android",
                osVersion = android.os.Build.VERSION.RELEASE
            )
        val envInfo = EnvInfo(
            domain = baseReq
        )

        val record =
            CommonReportRecord(
                appInfo,
                deviceInfo,
                envInfo
            )

        return record
    }
}
