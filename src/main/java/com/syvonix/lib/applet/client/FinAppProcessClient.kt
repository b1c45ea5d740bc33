/*
 * A process-wide singleton holding the activity currently registered for the applet process. It
 * also holds a lazily built process API manager and several nullable callbacks and handlers that
 * other code assigns and reads.
 */
package com.syvonix.lib.applet.client

import android.annotation.SuppressLint
import android.app.Activity
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import com.syvonix.lib.applet.sdk.api.IAppletProcessHandler
import com.syvonix.lib.applet.api.impl.ProcessApiManager as AppletProcessApiManagerImpl

@SuppressLint("StaticFieldLeak")
object FinAppProcessClient {

    /**
     * Any caller can read this, but only code in this module can set it. isFinAppProcess is
     * derived from it on each read.
     */
    var appletProcessActivity: Activity? = null
        internal set

    /**
     * This is false when no activity is set and also when the stored activity is not a
     * FinAppBaseActivity.
     */
    val isFinAppProcess: Boolean
        get() = appletProcessActivity is FinAppBaseActivity

    /**
     * The implementation is created on first access and the same instance is returned afterwards.
     */
    val appletProcessApiManager: IAppletProcessApiManager by lazy {
        AppletProcessApiManagerImpl()
    }

    var callback: Callback? = null

    var appletProcessHandler: IAppletProcessHandler? = null

    internal var mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler? = null

    internal var weChatSDKMainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler? = null

    interface Callback {
        /**
         * Both methods may return null to register no extension APIs for the given activity.
         */
        fun getRegisterExtensionApis(activity: Activity): List<IApi>?
        fun getRegisterExtensionWebApis(activity: Activity): List<IApi>?
    }
}
