/*
 * Collects recorded events whose apiUrl matches the store's API server and reports them, with app
 * and device info, to that server. Single large events can be sent at once through confirmUpload.
 * Otherwise onEventRecorded triggers checkReport, which sends a batch once the count threshold or
 * the time interval from the cached report config is reached. Each send is signed, delayed by a
 * random time, posted only when the config says reporting is on, and its response updates that
 * config cache. lastReportTime is shared between the batch check and sendBatch and is stored in
 * shared preferences.
 */
package com.syvonix.lib.applet.report

import android.annotation.SuppressLint
import android.app.Application
import android.os.AsyncTask
import android.os.Build
import android.os.SystemClock
import com.syvonix.lib.applet.appstore.api.StoreApiHolder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.getScreenHeight
import com.syvonix.lib.applet.ext.screen.getScreenWidth
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.getEventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.AppInfo
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.report.model.toEvent
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivateReportExp
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.SharedPrefDelegate

/**
 * 私有数据上报
 */
internal class PrivateReporter(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStore: FinStore
) : EventRecorder.RecordCallback {

    companion object {
        private const val TAG = "PrivateReporter"
    }

    /**
     * Keyed by the API server URL, so each store server keeps its own persisted last report time.
     */
    private val lastReportTimeStore =
        SharedPrefDelegate(application, finStore.getStoreConfig().apiServer + "_lastReportTime", 0L)
    private var lastReportTime by lastReportTimeStore

    /**
     * Lazy, so getStoreConfig is read once on first use; lastReportTimeStore above calls it
     * separately during construction.
     */
    private val finStoreConfig by lazy { finStore.getStoreConfig() }
    private val deviceManager by lazy { DeviceIdProvider(application) }
    private val reportConfigManager by lazy { ReportConfigManager(application, finStore) }
    /**
     * Picked once at construction and passed with every request, so changing the config's
     * compression flag later has no effect on this instance.
     */
    private val compressionType = if (finAppConfig.isEnableApmDataCompression) "gzip" else ""

    /**
     * A stored value of 0 is replaced with the current time, so a new install waits a full
     * reportInterval before its first time-based batch unless the count threshold is met first.
     */
    init {
        if (lastReportTime == 0L) {
            lastReportTime = System.currentTimeMillis()
        }
    }

    /**
     * Must be called before any of the callbacks below are delivered; the recorder routes events
     * to this instance only after registration.
     */
    fun register() {
        getEventRecorder().registerCallback(this)
    }

    /**
     * Claims only events aimed at this store's API server; the methods below repeat this check.
     */
    override fun accepts(event: ReportEvent): Boolean {
        return event.apiUrl == finStoreConfig.apiServer
    }

    /**
     * Decides asynchronously: result is called only when the config cache is ready, with true if
     * the event type is among reportMsgTypes.
     */
    override fun uploadEvent(event: ReportEvent, result: (accept: Boolean) -> Unit) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            result(false)
            return
        }
        reportConfigManager.checkReportConfigCache(object :
            ReportConfigManager.ReportConfigCallback {
            override fun onCacheReady(reportConfigCache: ReportConfigCache) {
                val reportMsgTypes = reportConfigCache.reportMsgTypes
                FinAppTrace.d(TAG, "onCheckEventType ${event.eventType}, $reportMsgTypes")
                val check = reportMsgTypes.contains(event.eventType)
                result(check)
            }
        })
    }

    /**
     * Builds and signs a one-event request, then sends it at once only if its JSON is larger than
     * reportMsgSizeThreshold. For example, with a threshold of 1024 and a request of 1500 bytes,
     * sendSingle runs and result(true) is passed; a 900-byte request gives result(false).
     */
    override fun confirmUpload(event: ReportEvent, result: (accept: Boolean) -> Unit) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            result(false)
            return
        }
        val appInfo = buildAppInfo()
        val deviceInfo = buildDeviceInfo()
        val events = listOf(event.toEvent())
        val eventsTimestamp = System.currentTimeMillis()
        val apmExtendInfo = finAppConfig.apmExtendInfo ?: emptyMap()
        val report =
            PrivateReportRecord(appInfo, deviceInfo, events, eventsTimestamp, apmExtendInfo)
        val exp = PrivateReportExp(deviceManager.getOrCreateDeviceId())

        val req = PrivateReportReq(report, exp)
        // Signing happens before the size check, so the measured size is that of the signed
        // request.
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
        reportConfigManager.checkReportConfigCache(object :
            ReportConfigManager.ReportConfigCallback {
            override fun onCacheReady(reportConfigCache: ReportConfigCache) {
                // Size is counted in bytes of the UTF-8 JSON, not in characters.
                val reqSize = gSon.toJson(req).toByteArray().size
                FinAppTrace.d(
                    TAG,
                    "onCheckSingleReport reqSize : $reqSize, event : $event, reportConfigCache : $reportConfigCache"
                )
                val check = reqSize > reportConfigCache.reportMsgSizeThreshold
                if (check) {
                    sendSingle(req)
                    result(true)
                } else {
                    result(false)
                }
            }
        })
    }

    /**
     * Every matching recorded event re-runs the batch check.
     */
    override fun onEventRecorded(event: ReportEvent) {
        if (event.apiUrl != finStoreConfig.apiServer) {
            return
        }
        checkReport()
    }

    /**
     * Sends a batch when either the event count reaches reportCountThreshold or reportInterval has
     * passed since lastReportTime. For example, with a threshold of 50, 10 pending events, an
     * interval of 300000 ms and a last report 60000 ms ago, it returns without sending.
     */
    private fun checkReport() {
        FinAppTrace.d(TAG, "checkReport events lastReportTime : $lastReportTime")
        val events = getEventRecorder().getReportEvents(finStoreConfig.apiServer, 300)
        val size = events?.size
        FinAppTrace.d(TAG, "checkReport events : $size, $events")
        // Returns early when there are no pending events, so an empty batch is never built.
        if (events == null || size == null || size < 1) {
            return
        }

        reportConfigManager.checkReportConfigCache(object : ReportConfigManager.ReportConfigCallback {
            override fun onCacheReady(reportConfigCache: ReportConfigCache) {
                FinAppTrace.d(TAG, "checkReport reportConfigCache : $reportConfigCache")
                // Reaching the count threshold skips the interval check entirely.
                val countCheck = size >= reportConfigCache.reportCountThreshold
                if (!countCheck) {
                    FinAppTrace.d(TAG, "checkReport lastReportTime : $lastReportTime")
                    // A last report time of 0 counts as never reported, so the interval check is
                    // skipped and the batch is sent.
                    if (lastReportTime > 0) {
                        val interval = System.currentTimeMillis() - lastReportTime
                        FinAppTrace.d(TAG, "checkReport interval : $interval")
                        if (interval < reportConfigCache.reportInterval) {
                            FinAppTrace.d(TAG, "checkReport interval : $interval, ${reportConfigCache.reportInterval}")
                            return
                        }
                    }
                }
                // The same events list is kept alongside its converted form so that sendBatch can
                // hand the originals back to the recorder.
                val eventsPair =
                    events.map { it.toEvent() }
                reportEvents(events, eventsPair)
            }
        })
    }

    /**
     * One shared timestamp and one snapshot of app and device info cover every event in the batch.
     */
    private fun reportEvents(
        events: List<ReportEvent>,
        eventsPair: List<Event<Any>>
    ) {
        val appInfo = buildAppInfo()
        val deviceInfo = buildDeviceInfo()
        val timestamp = System.currentTimeMillis()
        val apmExtendInfo = finAppConfig.apmExtendInfo ?: emptyMap()
        val report = PrivateReportRecord(appInfo, deviceInfo, eventsPair, timestamp, apmExtendInfo)
        signRecord(events, report)
    }

    /**
     * Attaches the device id and signs with the store secret and crypt type before handing off to
     * sendBatch.
     */
    @SuppressLint("CheckResult")
    private fun signRecord(
        events: List<ReportEvent>,
        report: PrivateReportRecord
    ) {
        FinAppTrace.d(TAG, "report : $report")

        val exp = PrivateReportExp(deviceManager.getOrCreateDeviceId())
        val req = PrivateReportReq(report, exp)
        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

        sendBatch(events, req)
    }

    /**
     * Runs the whole send on background pool threads: a random delay, an async Retrofit call, and
     * on error a 30-second wait before onRetry.
     */
    @SuppressLint("StaticFieldLeak")
    private fun sendBatch(events: List<ReportEvent>, req: PrivateReportReq) {
        // Both updates run before the reportable check below, so lastReportTime moves forward and
        // the events go to saveReportEvents even when reporting turns out to be disabled.
        lastReportTime = System.currentTimeMillis()
        getEventRecorder().saveReportEvents(finStoreConfig.apiServer, events)

        val logLastReportTime = {
            FinAppTrace.d(TAG, "report lastReportTime : $lastReportTime")
        }

        // Counter that gates onRetry. Starting at 0 with the check below being below zero, onRetry
        // in this path only logs lastReportTime.
        var retryCount = 0
        fun delayedReport() {
            // When the counter allows it, calls resetData with the secret and crypt type, then
            // schedules a new delayed send.
            val onRetry = {
                if (retryCount < 0) {
                    FinAppTrace.d(TAG, "report onRetry")
                    req.resetData(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    delayedReport()
                    retryCount++
                } else {
                    logLastReportTime()
                }
                Unit
            }
            // The store config is sent as JSON next to the signed request, and the server's reply
            // carries a ReportConfig.
            val sendAction = {
                FinAppTrace.d(TAG, "server : ${finStoreConfig.apiServer}\r\nreq : $req")
                val call = StoreApiHolder.getStoreApi()
                    .getPrivateReportConfig(gSon.toJson(finStoreConfig), req, compressionType)
                call.enqueue(object : Callback<ApiResponse<ReportConfig>> {
                    override fun onResponse(
                        call: Call<ApiResponse<ReportConfig>>,
                        response: Response<ApiResponse<ReportConfig>>
                    ) {
                        if (response.isSuccessful) {
                            val responseData = response.body() as ApiResponse<ReportConfig?>
                            FinAppTrace.d(TAG, "report success")
                            // A successful reply refreshes the report config cache, so new
                            // thresholds and reportMsgTypes take effect on the next check.
                            reportConfigManager.updateReportConfigCache(responseData.data)
                            logLastReportTime()
                        } else {
                            FinAppTrace.d("RestUtil", "response is not successful:$response")
                            // Prefers the error field parsed from the error body; if that is null
                            // or blank, the raw body text is used as the message.
                            val errorBody = response.errorBody()?.string()
                            val errorMessage = errorBody.getResponseError()?.error
                            val throwable =
                                Throwable(if (errorMessage.isNullOrBlank()) errorBody else errorMessage)
                            FinAppTrace.e(TAG, "report error : ${throwable.localizedMessage}")
                            // Blocks a pool thread for 30 seconds before onRetry runs; nothing is
                            // resent unless onRetry allows it.
                            object : AsyncTask<Any, Any, Any?>() {
                                override fun doInBackground(vararg params: Any?): Any? {
                                    SystemClock.sleep(30 * 1000)
                                    onRetry()
                                    return null
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                        FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        FinAppTrace.e(TAG, "report error : ${t.localizedMessage}")
                        object : AsyncTask<Any, Any, Any?>() {
                            override fun doInBackground(vararg params: Any?): Any? {
                                SystemClock.sleep(30 * 1000)
                                onRetry()
                                return null
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                })
            }
            // 随机延迟 0~100 秒后发送
            val delay = (0L..100000L).random()
            FinAppTrace.d(TAG, "report delay : $delay")
            // The sleep runs on THREAD_POOL_EXECUTOR, so the random wait blocks a pool thread
            // rather than the caller.
            object : AsyncTask<Any, Any, Any?>() {
                override fun doInBackground(vararg params: Any?): Any? {
                    SystemClock.sleep(delay)
                    sendAction()
                    return null
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        // delayedReport is scheduled only when the cached config marks reporting as allowed.
        reportConfigManager.checkReportConfigCache(object : ReportConfigManager.ReportConfigCallback {
            override fun onCacheReady(reportConfigCache: ReportConfigCache) {
                if (reportConfigCache.reportable) {
                    delayedReport()
                }
            }
        })
    }

    /**
     * Same send flow as sendBatch, but it does not touch lastReportTime or the recorder's saved
     * events, and on success it does not log the last report time.
     */
    @SuppressLint("StaticFieldLeak")
    private fun sendSingle(req: PrivateReportReq) {
        var retryCount = 0
        fun singleReport() {
            // Unlike the batch path, when the counter check fails it does nothing at all.
            val onRetry = {
                if (retryCount < 0) {
                    FinAppTrace.d(TAG, "singleReport onRetry")
                    req.resetData(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                    singleReport()
                    retryCount++
                }
                Unit
            }
            val sendAction = {
                val call = StoreApiHolder.getStoreApi()
                    .getPrivateReportConfig(gSon.toJson(finStoreConfig), req, compressionType)
                call.enqueue(object : Callback<ApiResponse<ReportConfig>> {
                    override fun onResponse(
                        call: Call<ApiResponse<ReportConfig>>,
                        response: Response<ApiResponse<ReportConfig>>
                    ) {
                        if (response.isSuccessful) {
                            val responseData = response.body() as ApiResponse<ReportConfig?>
                            FinAppTrace.d(TAG, "singleReport success $req")
                            reportConfigManager.updateReportConfigCache(responseData.data)
                        } else {
                            FinAppTrace.d("RestUtil", "response is not successful:$response")
                            val errorBody = response.errorBody()?.string()
                            val errorMessage = errorBody.getResponseError()?.error
                            val throwable =
                                Throwable(if (errorMessage.isNullOrBlank()) errorBody else errorMessage)
                            FinAppTrace.e(TAG, "singleReport error : ${throwable.localizedMessage}")
                            object : AsyncTask<Any, Any, Any?>() {
                                override fun doInBackground(vararg params: Any?): Any? {
                                    SystemClock.sleep(30 * 1000)
                                    onRetry()
                                    return null
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                        FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        FinAppTrace.e(TAG, "singleReport error : ${t.localizedMessage}")
                        object : AsyncTask<Any, Any, Any?>() {
                            override fun doInBackground(vararg params: Any?): Any? {
                                SystemClock.sleep(30 * 1000)
                                onRetry()
                                return null
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                })
            }
            // 随机延迟 0~100 秒后发送
            val delay = (0L..100000L).random()
            FinAppTrace.d(TAG, "singleReport delay : $delay")
            object : AsyncTask<Any, Any, Any?>() {
                override fun doInBackground(vararg params: Any?): Any? {
                    SystemClock.sleep(delay)
                    sendAction()
                    return null
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        reportConfigManager.checkReportConfigCache(object : ReportConfigManager.ReportConfigCallback {
            override fun onCacheReady(reportConfigCache: ReportConfigCache) {
                if (reportConfigCache.reportable) {
                    singleReport()
                }
            }
        })
    }

    /**
     * The app id, name and version fall back to empty strings when AppUtils returns null.
     */
    private fun buildAppInfo(): AppInfo {
        return AppInfo(
            AppUtils.getAppId(application).orEmpty(),
            AppUtils.getAppName(application).orEmpty(),
            AppUtils.getAppVersionName(application).orEmpty(),
            finStoreConfig.sdkKey,
            "2.36.3",
            finStoreConfig.fingerprint
        )
    }

    /**
     * The resolution is written as height*width, for example "2400*1080"; the same device id is
     * also placed in PrivateReportExp.
     */
    @SuppressLint("HardwareIds")
    private fun buildDeviceInfo(): DeviceInfo {
        return DeviceInfo(
            deviceManager.getOrCreateDeviceId(),
            "Android",
            Build.VERSION.RELEASE,
            Build.BRAND,
            Build.MODEL,
            "${application.getScreenHeight()}*${application.getScreenWidth()}"
        )
    }

}
