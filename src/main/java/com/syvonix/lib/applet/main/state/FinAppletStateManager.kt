/*
 * Holds the applet's current state, beginning at AppletHomeState. Each transition method builds a
 * new state object, stores it through the logging setter, and then calls its onCreate, except
 * startPage and showError, which only assign. dispatchEvent maps progress event strings to states
 * without calling onCreate and keeps the current state for any unknown string. Readers use the
 * type predicates in FinAppletStateManagerApi, so the order of assignment before onCreate lets a
 * state's onCreate already see itself as current.
 */
package com.syvonix.lib.applet.main.state

import android.util.Log
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.pagecore.PageView
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.main.state.home.AppletHomeState
import com.syvonix.lib.applet.main.launch.DevLauncher
import com.syvonix.lib.applet.main.launch.GrayLauncher
import com.syvonix.lib.applet.main.launch.LocalAppletLauncher
import com.syvonix.lib.applet.main.launch.startup.AppletUpdateChecker
import com.syvonix.lib.applet.main.launch.NormalDownloadState
import com.syvonix.lib.applet.main.launch.PreviewLauncher
import com.syvonix.lib.applet.main.launch.RemoteAppletLauncher
import com.syvonix.lib.applet.main.launch.RunningState
import com.syvonix.lib.applet.main.launch.StableLauncher
import com.syvonix.lib.applet.main.launch.StoppedState
import com.syvonix.lib.applet.main.launch.TrialLauncher
import com.syvonix.lib.applet.main.launch.WaitingState
import com.syvonix.lib.applet.main.page.state.AppStartPage
import com.syvonix.lib.applet.main.page.state.ErrorAlertPage
import com.syvonix.lib.applet.main.page.state.PageNotFoundPage
import com.syvonix.lib.applet.main.state.PageLoadState
import com.syvonix.lib.applet.main.state.ServiceLoadingState
import com.syvonix.lib.applet.main.state.ServiceReadyState
import com.syvonix.lib.applet.main.state.ServiceStartState
import com.syvonix.lib.applet.main.launch.state.ColdStartState
import com.syvonix.lib.applet.main.launch.state.WarmStartState
import com.syvonix.lib.applet.model.Error

/**
 *
 * @Description:     小程序 状态管理器
 */
class FinAppletStateManager(val activity: FinAppHomeActivity) : FinAppletStateManagerApi {
    companion object {
        private const val TAG = "FinAppletStateManager"
    }

    /**
     * Volatile makes each new state visible to other threads at once; the setter logs the name of
     * every assigned state.
     */
    @Volatile
    override var state: FinAppletState = AppletHomeState(activity)
        set(value) {
            field = value
            Log.d(
                TAG,
                "currentFinAppletState is ${field.name}"
            )
        }

    /**
     * A property initializer does not go through the custom setter, so the initial state is logged
     * here instead.
     */
    init {
        Log.d(
            TAG,
            "currentFinAppletState is ${state.name}"
        )
    }

    /**
     * Example: "unzip_applet_start" yields a new WaitingState; an unknown string yields the
     * current state itself, so the comparison is false and nothing is assigned or logged. A known
     * event builds a fresh object each time, so repeating the same event replaces the state again.
     */
    override fun dispatchEvent(event: String) {
        val newState = when (event) {
            FinAppletStateManagerApi.DOWNLOAD_FRAMEWORK_START -> TrialLauncher(activity)
            FinAppletStateManagerApi.UNZIP_FRAMEWORK_START -> RunningState(activity)
            FinAppletStateManagerApi.GET_FRAMEWORK_INFO_START -> GrayLauncher(activity)
            FinAppletStateManagerApi.GET_APPLET_INFO_START -> StableLauncher(activity)
            FinAppletStateManagerApi.DOWNLOAD_APPLET_START -> PreviewLauncher(activity)
            FinAppletStateManagerApi.UNZIP_APPLET_START -> WaitingState(activity)
            FinAppletStateManagerApi.DOWNLOAD_SUB_PACKAGE_START -> DevLauncher(activity)
            FinAppletStateManagerApi.UNZIP_SUB_PACKAGE_START -> StoppedState(activity)
            else -> state
        }
        if (state != newState) {
            state = newState
        }
    }

    /**
     * Assigned before onCreate, so code that checks state from inside onCreate finds this cold
     * start state; startContainer below does the same for a warm start.
     */
    override fun createContainer() {
        ColdStartState(activity).also { state = it }.onCreate()
    }

    override fun startContainer() {
        WarmStartState(activity).also { state = it }.onCreate()
    }

    /**
     * launchApplet, prepareApplet and checkApplet differ only in the state class they build; each
     * passes the app info and callback through unchanged.
     */
    override fun launchApplet(finAppInfo: FinAppInfo, finAppletEventCallback: FinAppletEventCallback) {
        NormalDownloadState(
            activity,
            finAppInfo,
            finAppletEventCallback
        ).also { state = it }.onCreate()

    }

    override fun prepareApplet(finAppInfo: FinAppInfo, finAppletEventCallback: FinAppletEventCallback) {
        RemoteAppletLauncher(
            activity,
            finAppInfo,
            finAppletEventCallback
        ).also { state = it }.onCreate()
    }


    override fun checkApplet(finAppInfo: FinAppInfo, finAppletEventCallback: FinAppletEventCallback) {
        LocalAppletLauncher(
            activity,
            finAppInfo,
            finAppletEventCallback
        ).also { state = it }.onCreate()
    }


    /**
     * Also passes the locally stored FinApplet, so the new state has both the requested info and
     * the local copy.
     */
    override fun openLocalApplet(
        finAppInfo: FinAppInfo,
        localApplet: FinApplet,
        finAppletEventCallback: FinAppletEventCallback
    ) {
        AppletUpdateChecker(
            activity,
            finAppInfo,
            localApplet,
            finAppletEventCallback
        ).also { state = it }.onCreate()
    }

    override fun loadService() {
        ServiceLoadingState(activity).also { state = it }.onCreate()
    }


    /**
     * Entering this state makes isEventListening true; onServiceStart below replaces it and makes
     * that false again.
     */
    override fun onServiceReady(eventListener: OnEventListener, startData: String?) {
        ServiceReadyState(
            activity,
            eventListener,
            startData
        ).also { state = it }.onCreate()
    }

    override fun onServiceStart(eventListener: OnEventListener, startData: String?) {
        ServiceStartState(
            activity,
            eventListener,
            startData
        ).also { state = it }.onCreate()
    }


    override fun loadStartPage(isHotStart: Boolean) {
        PageLoadState(activity, isHotStart).also { state = it }.onCreate()
    }

    /**
     * Only assigns: no onCreate is called on the new page state here. After this, isIdle returns
     * false.
     */
    override fun startPage(startType: String, pagePath: String) {
        state = AppStartPage(activity, startType, pagePath)
    }

    /**
     * Only assigns, as startPage does; isError becomes true and isIdle false until another
     * transition.
     */
    override fun showError(error: Error, canExit: Boolean) {
        state = ErrorAlertPage(activity, error, canExit)
    }

    /**
     * Unlike the two methods above, this one calls onCreate; isIdle is false afterwards.
     */
    override fun reportPageError(pageCore: PageView, error: Error) {
        PageNotFoundPage(activity, pageCore, error).also { state = it }.onCreate()
    }
}
