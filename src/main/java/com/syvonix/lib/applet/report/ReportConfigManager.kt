/*
 * Keeps the reporting configuration as a shared-preferences JSON string and refreshes it from the
 * store API when it is missing or more than a day old. checkReportConfigCache is the entry point:
 * it either hands the parsed cache straight to the callback or starts an asynchronous request. On
 * success, HTTP error or network failure, the request writes the cache through
 * updateReportConfigCache and reads it back through loadReportConfigCache before calling
 * onCacheReady, so the callback receives a cache on each path. The server sends seconds and
 * kilobytes, and the cache stores milliseconds and bytes.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import com.syvonix.lib.applet.appstore.api.StoreApiHolder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.utils.SharedPrefDelegate

internal class ReportConfigManager(
    private val application: Application,
    private val finStore: FinStore,
) {

    private val finStoreConfig by lazy { finStore.finStoreConfig }

    private val deviceManager by lazy { DeviceIdProvider(application) }

    /**
     * Persisted JSON for ReportConfigCache; the key includes the configured apiServer, so each
     * server's config is stored under its own key.
     */
    private var reportConfigCacheString by SharedPrefDelegate(
        application,
        "${finStore.finStoreConfig.apiServer}_reportConfigCache",
        "",
    )

    private fun fetchReportConfig(callback: ReportConfigCallback) {
        StoreApiHolder.storeApi.getReportConfig(
            gSon.toJson(finStoreConfig),
            deviceManager.getOrCreateDeviceId()
        ).enqueue(object : Callback<ApiResponse<ReportConfig>> {
            override fun onResponse(
                call: Call<ApiResponse<ReportConfig>>,
                response: Response<ApiResponse<ReportConfig>>
            ) {
                // The body may be null; updateReportConfigCache ignores null data, so the
                // previously stored cache, or a default, is what gets returned.
                if (response.isSuccessful) {
                    val reportConfig = response.body()
                    FinAppTrace.d(
                        "PrivateReportConfig",
                        "getReportConfig success"
                    )
                    updateReportConfigCache(reportConfig?.data)
                    callback.onCacheReady(loadReportConfigCache())
                } else {
                    FinAppTrace.d("RestUtil", "response is not successful:$response")
                    val errorBodyString = response.errorBody()?.string()
                    val responseError = getResponseError(errorBodyString)
                    // Uses the parsed error message, or the raw error body when that message is
                    // null or blank; the Throwable is only used for the log line.
                    val error = Throwable(responseError?.error.let {
                        if (it.isNullOrBlank()) {
                            errorBodyString
                        } else {
                            it
                        }
                    })
                    FinAppTrace.e(
                        "PrivateReportConfig",
                        "getReportConfig error : ${error.localizedMessage}"
                    )
                    // Storing the default stamps cacheTime with the current time, so checks within
                    // the next 24 hours reuse it instead of requesting again.
                    updateReportConfigCache(createDefaultReportConfig())
                    callback.onCacheReady(loadReportConfigCache())
                }
            }

            override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                FinAppTrace.e(
                    "PrivateReportConfig",
                    "getReportConfig error : ${t.localizedMessage}"
                )
                updateReportConfigCache(createDefaultReportConfig())
                callback.onCacheReady(loadReportConfigCache())
            }
        })
    }

    /**
     * Reads back what was just stored; if it cannot be parsed, a default with cacheTime -1 is
     * written instead, so the next check finds it older than a day and fetches again.
     */
    private fun loadReportConfigCache(): ReportConfigCache {
        val reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FinAppTrace.d(
            "PrivateReportConfig",
            "getReportConfigCache reportConfigCache : $reportConfigCache"
        )
        return (reportConfigCache ?: createDefaultCache()).also {
            reportConfigCacheString = it.toJson()
            FinAppTrace.d(
                "PrivateReportConfig",
                "getReportConfigCache reportConfigCacheString : $reportConfigCacheString"
            )
        }
    }

    /**
     * Values are already in stored units: 12 hours as 43,200,000 ms and 10 KB as 10,240 bytes.
     */
    private fun createDefaultCache(): ReportConfigCache {
        return ReportConfigCache(
            reportable = true,
            reportCountThreshold = 100,
            reportInterval = 12 * 3600 * 1000,
            reportMsgSizeThreshold = 10 * 1024, // 10kb
            reportMsgTypes = listOf("applet_start"),
            cacheTime = -1L
        )
    }

    /**
     * The same defaults in server units; updateReportConfigCache turns 43,200 s into 43,200,000 ms
     * and 10 KB into 10,240 bytes.
     */
    private fun createDefaultReportConfig(): ReportConfig {
        return ReportConfig(
            reportable = true,
            reportCountThreshold = 100,
            reportInterval = 12 * 3600, // seconds
            reportMsgSizeThreshold = 10, // kb
            reportMsgTypes = listOf("applet_start")
        )
    }

    fun checkReportConfigCache(callback: ReportConfigCallback) {
        val reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FinAppTrace.d(
            "PrivateReportConfig",
            "checkReportConfigCache reportConfigCache : $reportConfigCache"
        )
        // Fetches when nothing parseable is stored or the cache is more than 86,400,000 ms old; a
        // cacheTime of -1 always counts as expired.
        when {
            reportConfigCache == null -> {
                fetchReportConfig(callback)
            }
            (System.currentTimeMillis() - reportConfigCache.cacheTime) > 24 * 3600 * 1000 -> {
                // 缓存超过1天重新请求存储配置
                fetchReportConfig(callback)
            }
            else -> {
                callback.onCacheReady(reportConfigCache)
            }
        }
    }

    /**
     * Null input is ignored, so a success with no body keeps the old cache. Each missing field
     * falls back to its default, and reportable is true only when the server sent true. Example:
     * reportInterval 3600 becomes 3,600,000 ms, and reportMsgSizeThreshold 20 becomes 20,480
     * bytes; null entries in reportMsgTypes are dropped.
     */
    fun updateReportConfigCache(reportConfig: ReportConfig?) {
        FinAppTrace.d(
            "PrivateReportConfig",
            "updateReportConfigCache reportConfig : $reportConfig"
        )
        if (reportConfig == null) {
            return
        }
        val config = ReportConfigCache(
            reportable = reportConfig.reportable == true,
            reportCountThreshold = reportConfig.reportCountThreshold ?: 100,
            reportInterval = reportConfig.reportInterval?.times(1000) ?: (12 * 3600 * 1000),
            reportMsgSizeThreshold = reportConfig.reportMsgSizeThreshold?.times(1024)
                ?: (10 * 1024),
            reportMsgTypes = reportConfig.reportMsgTypes?.filterNotNull()
                ?: listOf("applet_start"),
            cacheTime = System.currentTimeMillis()
        )
        val string = config.toJson()
        FinAppTrace.d("PrivateReportConfig", "updateReportConfigCache reportConfigCacheString : $string")
        reportConfigCacheString = string
    }

    /**
     * Called synchronously from checkReportConfigCache when the cache is fresh, otherwise from the
     * Retrofit callback.
     */
    interface ReportConfigCallback {

        fun onCacheReady(cache: ReportConfigCache)

    }

}
