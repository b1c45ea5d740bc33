package com.syvonix.lib.applet.sdk.api

/**
 * The host's listener for an applet's lifecycle, set through IAppletApiManager.setAppletLifecycleCallback.
 */
interface IAppletLifecycleCallback {

    fun onCreate(appId: String)

    fun onInitComplete(appId: String)

    fun onStart(appId: String)

    fun onResume(appId: String)

    fun onPause(appId: String)

    fun onStop(appId: String)

    fun onDestroy(appId: String)

    fun onFailure(appId: String, errMsg: String)
}
