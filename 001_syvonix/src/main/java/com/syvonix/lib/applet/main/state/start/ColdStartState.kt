/*
 * Cold-launches an applet in the home activity. It reads the config and app info as JSON from the
 * launching intent and ends the activity if either is invalid, then sets up logging, layout,
 * window, title bar and loading page. After the base start reports its event, it either shows an
 * error carried by the intent or checks the session against the main process, registers receivers
 * and shows the applet. In both cases it ends by sending this process's details to the main
 * process over IPC. The two parse steps must run first, because they store the config and app info
 * on finAppletContainer for later steps.
 */
package com.syvonix.lib.applet.main.state.start

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Process
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ui.RequestBuilder
import com.syvonix.lib.applet.ui.enableDisplayCutout
import com.syvonix.lib.applet.ui.fullScreenOff
import com.syvonix.lib.applet.ui.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.d.screen.getScreenOrientation
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.utils.NetworkListener
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ThemeUtil
import com.syvonix.xlog.FinXLog

internal class ColdStartState(activity: FinAppHomeActivity) : LaunchState(activity) {

    override fun start() {
        launchApplet()
    }

    private fun launchApplet() {
        val intent = activity.intent
        // Each parse step finishes the activity itself on failure, so a false return only has to
        // stop the launch here.
        if (!parseConfig(intent)) {
            return
        }
        if (!parseAppInfo(intent)) {
            return
        }
        // When the extra is absent, single-task mode defaults to false.
        finAppletContainer.singleTask = intent.getBooleanExtra("isSingleTask", false)

        val appId = appInfo.appId

        // The logger is bound to this activity and appId before the first trace for this applet is
        // written.
        FinXLog.getInstance().setHomeActivity(activity, appId, finAppConfig.xLogDir)
        FinXLog.getInstance().setLogLevel(finAppConfig.logLevel)
        FinXLog.getInstance().setLogMaxAlive(finAppConfig.logMaxAliveSec)

        FinAppTrace.d(TAG, String.format("Applet [%s] open", appId))
        reportLaunchEvents()
        AppletHolder.AppRuntime.bind(activity)
        activity.setContentView(R.layout.fin_applet_activity_app_home)
        initWindow()

        // The base start runs only here, after the window and loading page exist, so its "start"
        // event is queued once the UI is in place.
        super.start()

        // A non-null "error" parcelable skips the session check, the receivers and the event
        // registration, and only the error page is shown; notifyAppCreate still runs in both
        // branches.
        val exitError = readError(intent)
        if (exitError == null) {
            verifySession(intent)
            RequestBuilder.getInstance().setAppId(appId)
            registerReceivers()
            EventHelper.register(activity)
            appletHost.showApplet(appInfo)
        } else {
            appletHost.router.showError(exitError, false)
        }
        notifyAppCreate()
    }

    private fun parseConfig(intent: Intent): Boolean {
        val config = try {
            // Gson returns null for a null string, so a missing extra and malformed JSON both end
            // at the null check below.
            gson.fromJson(intent.getStringExtra("finAppConfig"), FinAppConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (config == null) {
            Log.e(TAG, "Invalid finAppConfig, start applet failed.")
            activity.finish()
            return false
        }
        finAppletContainer.mFinAppConfig = config
        return true
    }

    private fun parseAppInfo(intent: Intent): Boolean {
        val appInfo = try {
            gson.fromJson(intent.getStringExtra("finAppInfo"), FinAppInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // The whitelist is read before validation and is passed on as it is, which may be null
        // when the extra is missing.
        val extensionWhiteList = intent.getStringArrayListExtra("finAppExtensionWhiteList")
        if (appInfo == null) {
            FinAppTrace.e("Invalid finAppInfo, start applet failed.")
            activity.finish()
            return false
        }
        val appId = appInfo.appId
        // An appId that is null or empty, for example "", rejects the launch even though the JSON
        // parsed.
        if (appId.isNullOrEmpty()) {
            FinAppTrace.e(TAG, "Invalid appId, start applet failed.")
            activity.finish()
            return false
        }
        // The appId is saved under the store name before the container receives the app info.
        StorageUtil.saveStoreAppId(activity, appInfo.finStoreConfig.storeName, appInfo.appId)
        finAppletContainer.setAppInfo(appInfo, extensionWhiteList, false)
        return true
    }

    private fun initWindow() {
        activity.configFloatWindow(rootLayout)
        activity.enableDisplayCutout()
        val delegate = activity.delegate
        ThemeUtil.applyNightMode(delegate, finAppConfig.uiConfig)
        setupTitleBar()
        showLoadingLayout()
        finAppletContainer.updateTaskDescription()
        // Outside float mode, the requested orientation comes from the intent and defaults to
        // portrait. Full screen then follows the resulting orientation: portrait turns it off and
        // landscape turns it on, while any other value leaves it unchanged. Float mode only
        // records the current orientation.
        if (!finAppConfig.isFloatModel) {
            activity.requestedOrientation = activity.intent.getIntExtra("requestedOrientation",
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            when (getScreenOrientation(activity)) {
                Configuration.ORIENTATION_PORTRAIT -> activity.fullScreenOff()
                Configuration.ORIENTATION_LANDSCAPE -> activity.fullScreenOnBySystemUiFlags()
            }
        } else {
            finAppletContainer.orientation = activity.resources.configuration.orientation
        }
        // If resources are null, the recorded uiMode falls back to UI_MODE_NIGHT_NO.
        finAppletContainer.uiMode = activity.resources?.configuration?.uiMode
                ?: Configuration.UI_MODE_NIGHT_NO
    }

    private fun setupTitleBar() {
        // The more button starts hidden, and the close button is shown unless the container asks
        // to hide it during the transition.
        titleBar.setButtonsVisible(false, !finAppletContainer.isHideTransitionCloseButton)
        titleBar.setOnMoreButtonClickListener(View.OnClickListener {
            finAppletContainer.currentPage?.onMoreMenuClick()
        })
        titleBar.setOnCloseButtonClickListener(View.OnClickListener {
            finAppletContainer.notifyNavigationBarClose()
        })
        val uiConfig = finAppConfig.uiConfig
        // Light buttons are used only when the system theme is dark, auto-adapt is on and no
        // custom loading class is set, because only the default loading page is known to fit a
        // dark style.
        if (ThemeUtil.getSystemThemeMode(activity) == "dark"
                && uiConfig != null
                && uiConfig.isAutoAdaptDarkMode
                && uiConfig.loadingLayoutCls == null) {
            titleBar.setButtonStyle("light")
        }
    }

    private fun showLoadingLayout() {
        // The page must be created and added before its info is updated and it is made visible.
        createLoadingLayout()
        finAppletContainer.updateLoadingInfo()
        loadingContainer.loadingLayout.visibility = View.VISIBLE
    }

    private fun createLoadingLayout() {
        // The loading page class is configurable and must have a (Context) constructor
        val loadingLayoutCls = finAppConfig.uiConfig?.loadingLayoutCls
                ?: FinAppletDefaultLoadingPage::class.java.name
        // If the class is missing, has no (Context) constructor or is not an
        // IFinAppletLoadingPage, the exception is not caught here and leaves launchApplet.
        val clz = Class.forName(loadingLayoutCls)
        val constructor = clz.getConstructor(Context::class.java)
        val loadingLayout = constructor.newInstance(activity) as IFinAppletLoadingPage
        finAppletContainer.loadingPage = loadingLayout
        val lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
        // Index 1 puts the loading container above the first child of rootLayout, so rootLayout
        // must already have at least one child, or addView throws.
        rootLayout.addView(loadingContainer, 1, lp)
    }

    private fun readError(intent: Intent): Error? {
        return intent.getParcelableExtra("error")
    }

    private fun verifySession(intent: Intent) {
        // A missing session id becomes "", which never equals a non-empty session id held by the
        // main process.
        val extraSessionId = intent.getStringExtra("sessionId") ?: ""
        // The block gets the main-process IPC interface as its parameter
        activity.invokeAidlServerApi("getSessionId") {
            val sessionIdOnMainProcess = it.sessionId
            FinAppTrace.d(TAG, "sessionId:" + sessionIdOnMainProcess + ",extraSessionId:" + extraSessionId + ", " + (extraSessionId == sessionIdOnMainProcess))
            // A mismatch means this launch was not started by the current main-process session. If
            // the applet is bound to the main process, it marks a restart as pending, kills the
            // applet process and shows a dialog that cannot be dismissed, whose only button clears
            // and kills the process. Otherwise the container restarts itself.
            if (sessionIdOnMainProcess != extraSessionId) {
                if (finAppConfig.isBindAppletWithMainProcess) {
                    finAppletContainer.setRestartPending(true)
                    FinAppTrace.d(TAG, "onAppCreate,different sessionId ,kill process")
                    val appId = appInfo.appId
                    killAppletProcess(appId)
                    val msg = finAppConfig.killAppletProcessNotice
                            ?: "APP已被关闭，小程序无法单独使用，请您重新打开APP再使用小程序。"
                    AlertDialog.Builder(activity).setMessage(msg)
                            .setPositiveButton("确定") { _, _ ->
                                clearAppletProcess(appId)
                                finAppletContainer.killProcess()
                            }
                            .setCancelable(false).show()
                } else {
                    activity.finAppletContainer.restartSelf()
                }
            }
        }
    }

    private fun registerReceivers() {
        // Connectivity broadcasts require the activity's broadcast permission, and each change is
        // forwarded to the loading state together with the network type.
        finAppletContainer.networkConnectivityReceiver2.apply {
            activity.registerReceiver(
                this,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                activity.broadcastPermission(),
                null
            )
            addListener(object : NetworkListener {
                override fun onNetworkChanged(connected: Boolean, networkType: String) {
                    appletHost.setLoadingState(connected, networkType)
                }
            })
        }
        val appId = appInfo.appId
        // The cookie actions carry the appId as a suffix, so this receiver only gets cookie
        // broadcasts meant for this applet; the callback action has no suffix.
        activity.registerReceiver(finAppletContainer.subscribeReceiver2, IntentFilter().apply {
            addAction("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
            addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE" + "." + appId)
            addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET" + "." + appId)
        }, activity.broadcastPermission(), null)
    }

    private fun notifyAppCreate() {
        val appId = appInfo.appId
        val activityName = finAppletContainer.activityName2
        FinAppTrace.d(TAG, "onAppCreate : " + appId + ", " + activityName)
        activity.invokeAidlServerApi("onAppCreate") {
            // Null app-info fields are sent as "", so the process record never carries null for
            // them. Pid and taskId identify this process and task to the main process.
            it.sendAppProcess(FinAppProcess(
                    Process.myPid(),
                    activity.taskId,
                    activityName,
                    appId,
                    appInfo.appType ?: "",
                    appInfo.appVersion ?: "",
                    appInfo.md5 ?: "",
                    appInfo.finStoreConfig.storeName ?: "",
                    appInfo.frameworkVersion ?: ""
            ))
        }
    }

    companion object {
        private const val TAG = "ColdStartState"
    }
}
