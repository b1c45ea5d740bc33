/*
 * Base class for applet states bound to one FinAppHomeActivity. Each collaborator getter reads
 * activity.finAppletContainer again on every access, so a state holds no copies and always sees
 * the container the activity holds at that moment. The lifecycle hooks only write trace logs,
 * except onContainerDestroy, which then calls onDestroy, so a subclass that overrides onDestroy
 * gets its cleanup when the container is destroyed. The state manager assigns a state first and
 * then calls onCreate on most of them.
 */
package com.syvonix.lib.applet.main.state

import android.util.Log
import android.widget.RelativeLayout
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.main.loader.AppletComponents
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.uniplugins_mopsdk.R
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 *
 * @Description:     小程序状态
 */
abstract class AbsFinAppletState(val activity: FinAppHomeActivity) : FinAppletState {
    companion object {
        private const val TAG = "AbsFinAppletState"
    }

    /**
     * Built on first use, one instance per state object.
     */
    internal val gson: Gson by lazy {
        GsonBuilder().create()
    }
    /**
     * The lookup waits until first access, so the activity's layout must already contain R.id.root
     * by then; if the view is missing, reading this property fails instead of yielding null.
     */
    internal val root: RelativeLayout by lazy {
        activity.findViewById<RelativeLayout>(R.id.root)
    }

    /**
     * Runs in the base constructor, before any subclass fields are set, but name still gives the
     * subclass name because it reads the runtime class.
     */
    init {
        Log.d(
            TAG, "$name init"
        )
    }


    val finAppletContainer: FinAppletContainer
        get() = activity.finAppletContainer


    val components: AppletComponents
        get() = finAppletContainer.finAppletLoader


    /**
     * The manager that created this state, reached through the loader's startupManager, so a state
     * can trigger the next transition.
     */
    val stateManager: FinAppletStateManagerApi
        get() = components.startupManager


    val navigationBar: NavigationBar
        get() = finAppletContainer.navigationBar


    val loadingPage: IFinAppletLoadingPage
        get() = finAppletContainer.loadingPage


    val appConfig: AppConfig
        get() = finAppletContainer.mAppConfig


    val finAppConfig: FinAppConfig
        get() = finAppletContainer.mFinAppConfig


    val finAppInfo: FinAppInfo
        get() = finAppletContainer.mFinAppInfo


    val finStoreConfig: FinStoreConfig
        get() = finAppletContainer.finStoreConfig


    val appService: ServiceView
        get() = components.appletConfig


    val pageManager: PageManager?
        get() = finAppletContainer.getPageManager()


    /**
     * Final so that every subclass reports its runtime simple class name, for example
     * "ColdStartState", which the manager logs on each assignment.
     */
    final override val name: String
        get() = this::class.java.simpleName


    open fun onCreate() {
        FinAppTrace.d(
            TAG, "AbsFinAppletState onCreate"
        )
    }

    open fun onDestroy() {
        FinAppTrace.d(
            TAG, "AbsFinAppletState onDestroy"
        )
    }

    override fun onContainerCreate() {
        FinAppTrace.d(
            TAG, "AbsFinAppletState onContainerCreate"
        )
    }

    override fun onContainerStart() {
        FinAppTrace.d(
            TAG, "AbsFinAppletState onContainerStart"
        )
    }

    override fun onContainerResume() {
        FinAppTrace.d(
            TAG, "AbsFinAppletState onContainerResume"
        )
    }

    override fun onContainerPause() {
        FinAppTrace.d(
            TAG, "AbsFinAppletState onContainerPause"
        )
    }

    override fun onContainerStop() {
        FinAppTrace.d(
            TAG, "AbsFinAppletState onContainerStop"
        )
    }

    override fun onContainerDestroy() {
        FinAppTrace.d(
            TAG, "AbsFinAppletState onContainerDestroy"
        )
        // Called after the trace so that subclass cleanup in onDestroy also runs on container
        // destroy.
        onDestroy()
    }
}
