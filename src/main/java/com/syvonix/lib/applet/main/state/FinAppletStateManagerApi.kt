/*
 * Contract for the applet state manager: a readable current state, default predicates that test
 * its runtime type, the transition methods, and the event names that dispatchEvent understands.
 * The predicates check only the type of state at the moment they are called, so their results
 * change with every transition.
 */
package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.pagecore.PageView
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.main.page.state.AppStartPage
import com.syvonix.lib.applet.main.page.state.ErrorAlertPage
import com.syvonix.lib.applet.main.page.state.PageNotFoundPage
import com.syvonix.lib.applet.main.state.ServiceReadyState
import com.syvonix.lib.applet.model.Error

interface FinAppletStateManagerApi {

    val state: FinAppletState

    /**
     * True only while the state is an ErrorAlertPage, which showError installs.
     */
    fun isError(): Boolean {
        return state is ErrorAlertPage
    }

    /**
     * True only in ServiceReadyState, which onServiceReady enters. onServiceStart switches
     * to ServiceStartState, so this becomes false.
     */
    fun isEventListening(): Boolean {
        return state is ServiceReadyState
    }

    /**
     * False while any of the three page states is current, for example right after startPage,
     * showError or reportPageError; true for every other state, including the initial one.
     */
    fun isIdle(): Boolean {
        return state !is AppStartPage
                && state !is ErrorAlertPage
                && state !is PageNotFoundPage
    }

    /**
     * Takes one of the constants below; the implementation leaves the state unchanged for any
     * other string.
     */
    fun dispatchEvent(event: String)

    fun loadService()

    fun startContainer()

    fun createContainer()

    fun launchApplet(finAppInfo: FinAppInfo, finAppletEventCallback: FinAppletEventCallback)

    fun prepareApplet(finAppInfo: FinAppInfo, finAppletEventCallback: FinAppletEventCallback)

    fun checkApplet(finAppInfo: FinAppInfo, finAppletEventCallback: FinAppletEventCallback)

    fun openLocalApplet(finAppInfo: FinAppInfo, finApplet: FinApplet, finAppletEventCallback: FinAppletEventCallback)

    fun onServiceReady(eventListener: OnEventListener, startData: String?)

    fun onServiceStart(eventListener: OnEventListener, startData: String?)

    fun loadStartPage(isHotStart: Boolean)

    fun startPage(startType: String, pagePath: String)

    fun showError(error: Error, canExit: Boolean)

    fun reportPageError(pageCore: PageView, error: Error)


    /**
     * Matched by exact string value in FinAppletStateManager.dispatchEvent, so changing a value
     * here changes which events select a state.
     */
    companion object {

        /**
         * 下载应用 开始
         */
        const val DOWNLOAD_APPLET_START = "download_applet_start"


        /**
         * 解压应用 开始
         */
        const val UNZIP_APPLET_START = "unzip_applet_start"


        /**
         * 获取框架信息 开始
         */
        const val GET_FRAMEWORK_INFO_START = "get_framework_info_start"


        /**
         * 获取应用信息 开始
         */
        const val GET_APPLET_INFO_START = "get_applet_info_start"


        /**
         * 下载分包 开始
         */
        const val DOWNLOAD_SUB_PACKAGE_START = "download_sub_package_start"


        /**
         * 解压分包 开始
         */
        const val UNZIP_SUB_PACKAGE_START = "unzip_sub_package_start"


        /**
         * 下载框架基础包 开始
         */
        const val DOWNLOAD_FRAMEWORK_START = "download_framework_start"


        /**
         * 解压框架基础包 开始
         */
        const val UNZIP_FRAMEWORK_START = "unzip_framework_start"
    }
}
