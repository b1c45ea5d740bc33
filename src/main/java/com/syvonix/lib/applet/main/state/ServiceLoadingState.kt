/*
 * Loads the applet's service page, returning early if the service already reports ready.
 * Subpackage loading triggers a single load. Otherwise service.html must exist in the source
 * directory, and a PeriodicScheduler retries the load on the main thread. Retries stop once the
 * service is ready, or the run ends with a timeout error. The serviceLoading flag and the
 * scheduler are shared between loadService, the scheduled callbacks and onDestroy.
 */
package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.utils.PeriodicScheduler
import java.io.File
import java.util.concurrent.ScheduledExecutorService

class ServiceLoadingState(activity: FinAppHomeActivity) :
    BaseState(activity) {
    /**
     * True while a retry loop is active, which keeps a second loop from starting.
     */
    private var serviceLoading: Boolean = false

    private var scheduler: ScheduledExecutorService? = null
    override fun onCreate() {
        super.onCreate()
        loadService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending retries when the state is torn down.
        scheduler?.shutdown()
    }


    private fun loadService() {
        val tag = "ServiceLoadingState"
        if (appService.isServiceReady()) {
            FinAppTrace.d(tag, "loadService() isServiceReady")
            return
        }

        // Subpackage mode loads once, with no file check and no retry loop.
        if (FinAppDataSource.packageManager.isSubpackagesLoad) {
            components.onFinAppletEvent("load_service_start", isSync = false)
            appService.preLoadService()
            appService.injectLaunchParams(finAppInfo.startParams)
            appService.loadServiceHtml()
            return
        }

        val startHtml = "service.html"
        val startPage = File(appConfig.getMiniAppSourcePath(activity), startHtml)
        if (!startPage.exists()) {
            FinAppTrace.d(tag, "loadService() $startHtml not found")
            val error = Error("", "service.html not found, 请检查代码包是否已编译")
            stateManager.showError(error, false)
            return
        }

        if (serviceLoading) {
            FinAppTrace.d(tag, "loadService() service is loading")
            return
        }
        serviceLoading = true

        // Any older scheduler is shut down before it is replaced, so at most one loop is held in
        // the field.
        scheduler?.shutdown()
        // 周期性重试加载Service，超时后报错
        scheduler = PeriodicScheduler.scheduleAtFixedRate(
            { period, executor ->
                FinAppTrace.d(
                    tag,
                    "loadService() period count : $period, isServiceReady : ${appService.isServiceReady()}"
                )
                // Once the service is ready, the loop ends by shutting down its own executor.
                if (appService.isServiceReady()) {
                    serviceLoading = false
                    executor.shutdown()
                } else {
                    components.onFinAppletEvent("load_service_start", isSync = false)
                    // Each attempt resets readiness and injects the start params again before
                    // reloading the HTML.
                    appService.setServiceReady(false)
                    appService.injectLaunchParams(finAppInfo.startParams)
                    appService.loadServiceHtml()
                }
            },
            {
                // The final callback shows the error only if the service never became ready. It
                // clears the flag either way, so loadService can start a new loop later.
                if (!appService.isServiceReady()) {
                    val error = Error("", "加载Service超时")
                    stateManager.showError(error, false)
                }
                serviceLoading = false
            },
            10L,
            0L,
            5000L,
            onMainThread = true
        )
    }

}
