/*
 * Marks a successful applet launch: building the state runs onCreate, which closes the launch
 * timer, sends a "success" event to components, asks the AIDL server to start the applet by its
 * appId, and then reports a start event. That report carries the applet's version data, the launch
 * duration, the current time, startType and pagePath.
 */
package com.syvonix.lib.applet.main.page.state

import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

internal class AppStartPage(
    activity: FinAppHomeActivity,
    private val startType: String,
    private val pagePath: String
) : AbsFinAppletState(activity) {

    init {
        // Runs onCreate as soon as the state is constructed.
        onCreate()
    }

    private fun notifyAppInit() {
        // The server is told by calling startApplet with this applet's appId.
        activity.invokeAidlServerApi("onAppInitComplete") { it.startApplet(finAppInfo.appId) }
    }

    private fun recordStartEvent() {
        FinAppDataSource.runIfRelease {
            activity.invokeAidlServerApi("recordAppletStartEvent") {
                try {
                    // The empty string fills one report slot, and any exception from this call is
                    // caught below.
                    it.recordAppletStartEvent(
                        finAppInfo.appId,
                        finAppInfo.appVersion,
                        finAppInfo.sequence,
                        finAppInfo.isGrayVersion,
                        finAppInfo.frameworkVersion,
                        finAppInfo.groupId,
                        finAppInfo.finStoreConfig.apiServer,
                        FinAppDataSource.getAppLaunchDuration(),
                        "",
                        System.currentTimeMillis(),
                        startType,
                        pagePath
                    )
                } catch (e: Exception) {
                    // A failed start report is logged and swallowed so the launch carries on.
                    e.printStackTrace()
                }
                // The callback yields null, since nothing from the report is returned.
                null
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before recordStartEvent, which reads FinAppDataSource.appLaunchDuration.
        FinAppDataSource.markLaunchEnd()
        // The success event goes out before either server call, with isSync set to false.
        components.onFinAppletEvent("success", isSync = false)
        notifyAppInit()
        recordStartEvent()
    }

    companion object
}
