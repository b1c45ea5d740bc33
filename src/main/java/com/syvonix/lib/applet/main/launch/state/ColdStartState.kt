/*
 * Drives a cold launch of an applet from the activity's intent. It decodes the JSON config and app
 * info extras, builds the window with a navigation bar and a loading page, then either starts the
 * applet or shows an error carried in the intent. When no error is present, it also checks the
 * session against the main-process server, registers network and cookie broadcast receivers and
 * launches the applet through components. In both branches it finally reports the created process
 * to the server. A failed parse finishes the activity and stops before anything else runs.
 */
package com.syvonix.lib.applet.main.launch.state

import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Process
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.enableDisplayCutout
import com.syvonix.lib.applet.ext.screen.cookieJar
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.FinAppProcessPool
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.utils.NetworkListener
import com.syvonix.lib.applet.utils.ThemeUtil
import com.syvonix.uniplugins_mopsdk.R

internal class ColdStartState(activity: FinAppHomeActivity) : BaseStartState(activity) {

    companion object {
        private const val TAG = "ColdStartState"
    }

    /**
     * Skips the base onCreate here; startApplet calls it later, once config and info are parsed
     * and the layout exists, so the start event reads the decoded start time.
     */
    override fun onCreate() {
        startApplet()
    }

    private fun startApplet() {
        val intent = activity.intent
        // Config is parsed before info because later steps such as setupWindow read finAppConfig;
        // on either failure the activity has already been finished.
        if (!parseConfig(intent)) {
            return
        }
        if (!parseInfo(intent)) {
            return
        }

        val appId = finAppInfo.appId
        FinAppTrace.d(TAG, "Applet [${appId}] open")

        reportLaunchStart()

        FinAppDataSource.initWithActivity(activity)
        activity.setContentView(R.layout.fin_applet_activity_app_home)

        setupWindow()

        // The base onCreate sends the non-sync start event to the loader after the loading view is
        // on screen.
        super.onCreate()

        // An Error parcelable in the intent replaces the launch path with the startup manager's
        // error display; notifyAppCreate below still runs either way.
        val error = getError(intent)
        if (error == null) {
            checkSession(intent)
            cookieJar.setAppId(appId)
            registerReceivers()
            EventHelper.register(activity)
            components.launchApplet(finAppInfo)
        } else {
            components.startupManager.showError(error, false)
        }

        notifyAppCreate()
    }

    /**
     * A missing extra or malformed JSON both end as null (Gson returns null for a null string, and
     * exceptions are caught), which finishes the activity and returns false; on success the config
     * is stored on the container.
     */
    private fun parseConfig(intent: Intent): Boolean {
        val finAppConfig = try {
            gson.fromJson(intent.getStringExtra("finAppConfig"), FinAppConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (finAppConfig == null) {
            Log.e(TAG, "Invalid finAppConfig, start applet failed.")
            activity.finish()
            return false
        }
        finAppletContainer.mFinAppConfig = finAppConfig
        return true
    }

    private fun parseInfo(intent: Intent): Boolean {
        val finAppInfo = try {
            gson.fromJson(intent.getStringExtra("finAppInfo"), FinAppInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (finAppInfo == null) {
            FinAppTrace.e("Invalid finAppInfo, start applet failed.")
            activity.finish()
            return false
        }
        // Info without an appId is rejected the same way, since the id keys the cookie jar, the
        // receivers and the server calls.
        if (finAppInfo.appId.isNullOrEmpty()) {
            FinAppTrace.e(TAG, "Invalid appId, start applet failed.")
            activity.finish()
            return false
        }
        finAppletContainer.updateFinAppInfo(finAppInfo, false)
        return true
    }

    private fun setupWindow() {
        activity.configFloatWindow(root)

        activity.enableDisplayCutout()
        ThemeUtil.applyNightMode(activity.delegate, finAppConfig.uiConfig)
        setupToolbar()
        showLoading()
        finAppletContainer.updateTaskDescription()

        // Non-float mode is locked to portrait and records that; float mode keeps whatever
        // orientation the current configuration reports.
        if (!finAppConfig.isFloatModel) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            finAppletContainer.orientation = Configuration.ORIENTATION_PORTRAIT
        } else {
            finAppletContainer.orientation = activity.resources.configuration.orientation
        }
        finAppletContainer.uiMode = activity.resources?.configuration?.uiMode ?: Configuration.UI_MODE_NIGHT_NO
    }

    private fun setupToolbar() {
        navigationBar.updateButtonVisibility(false, !finAppletContainer.isHideTransitionCloseButton())
        navigationBar.visibility = View.VISIBLE
        navigationBar.onCloseClickListener = View.OnClickListener { finAppletContainer.onCloseButtonClicked() }

        val systemThemeMode = ThemeUtil.getSystemThemeMode(activity)
        finAppConfig.uiConfig?.let {
            // Light buttons are used only when the system is dark, the config auto-adapts to dark
            // mode and no custom loading layout is set; a null uiConfig leaves the style
            // unchanged.
            if (systemThemeMode == "dark" && it.isAutoAdaptDarkMode && it.loadingLayoutCls == null) {
                navigationBar.setButtonStyle("light")
            }
        }
    }

    private fun showLoading() {
        addLoadingView()
        finAppletContainer.showCurrentPageHeader()
        loadingPage.loadingLayout.visibility = View.VISIBLE
    }

    private fun addLoadingView() {
        // The loading page class is loaded by name and needs a public constructor taking a
        // Context; reflection errors here are not caught and propagate out of startApplet.
        val loadingClass = finAppConfig.uiConfig?.loadingLayoutCls ?: FinAppletDefaultLoadingPage::class.java.name
        val constructor = Class.forName(loadingClass).getConstructor(android.content.Context::class.java)
        val loadingPage = constructor.newInstance(activity) as IFinAppletLoadingPage

        finAppletContainer.loadingPage = loadingPage

        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // Inserted at index 1, after the root's first child in drawing order, sized match-parent
        // on both axes.
        root.addView(this.loadingPage, 1, layoutParams)
    }

    private fun getError(intent: Intent) =
        intent.getParcelableExtra<com.syvonix.lib.applet.model.Error>("error")

    private fun checkSession(intent: Intent) {
        // A missing sessionId extra becomes an empty string, so any non-empty id from the server
        // counts as a mismatch.
        val extraSessionId = intent.getStringExtra("sessionId") ?: ""
        activity.invokeAidlServerApi("getSessionId") { server ->
            val sessionId = server.sessionId
            FinAppTrace.d(TAG, "sessionId:$sessionId,extraSessionId:$extraSessionId, ${extraSessionId == sessionId}")
            // Session ids differ: either close the applet or ask the main process to restart it
            if (sessionId != extraSessionId) {
                // When bound to the main process, the cache for this appId is cleared. A
                // non-cancelable dialog then forces confirmation, which reports the applet paused to
                // the server and finishes the task.
                if (finAppConfig.isBindAppletWithMainProcess) {
                    finAppletContainer.isGestureEnabled = true
                    FinAppTrace.d(TAG, "onAppCreate,different sessionId ,kill process")
                    val appId = finAppInfo.appId
                    server.clearCache(appId)
                    AlertDialog.Builder(activity)
                        .setMessage(finAppConfig.killAppletProcessNotice ?: "APP已被关闭，小程序无法单独使用，请您重新打开APP再使用小程序。")
                        .setPositiveButton("确定") { _, _ ->
                            server.onAppPause(appId)
                            FinAppProcessPool.finishActivityTask(activity)
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    // Otherwise the applet is restarted through the server, which receives the
                    // current info serialized as JSON.
                    activity.invokeAidlServerApi("restartApplet") { handler ->
                        handler.restartApplet(gson.toJson(finAppInfo))
                    }
                }
            }
        }
    }

    /**
     * Both receivers are registered with broadcastPermission, so only senders holding that
     * permission reach them; the network receiver also forwards each change to components.
     */
    private fun registerReceivers() {
        val connectivityReceiver = finAppletContainer.networkConnectivityReceiver
        activity.registerReceiver(
            finAppletContainer.networkConnectivityReceiver, IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION
            ), broadcastPermission(activity), null
        )
        connectivityReceiver.addListener(object : NetworkListener {
            override fun onNetworkChanged(isConnected: Boolean, networkType: String) {
                components.onNetworkStatusChange(isConnected, networkType)
            }
        })
        val appId = finAppInfo.appId
        // Cookie actions carry the appId suffix, so this activity receives only its own applet's
        // cookie set and remove broadcasts, while the callback-handler action is shared.
        val filter = IntentFilter("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER").apply {
            addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE." + appId)
            addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET." + appId)
        }
        activity.registerReceiver(
            finAppletContainer.subscribeReceiver, filter, broadcastPermission(activity), null
        )
    }

    /**
     * Reports this process to the main-process server as a FinAppProcess of pid, task id, activity
     * name and app metadata; null optional fields become empty strings.
     */
    private fun notifyAppCreate() {
        val appId = finAppInfo.appId
        val activityName = finAppletContainer.activityName
        FinAppTrace.d(TAG, "onAppCreate : $appId, $activityName")
        activity.invokeAidlServerApi("onAppCreate") {
            val finAppProcess = FinAppProcess(
                Process.myPid(),
                activity.taskId,
                activityName,
                appId,
                finAppInfo.appType ?: "",
                finAppInfo.appVersion ?: "",
                finAppInfo.md5 ?: "",
                finAppInfo.finStoreConfig.storeName ?: "",
                finAppInfo.frameworkVersion ?: ""
            )
            it.onAppCreate(finAppProcess)
        }
    }

}
