package com.syvonix.lib.applet.sdk.api.request

import android.content.Context

import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * Starts an applet by its id, from the given store server, or, for an internal request made
 * without one, from the store the SDK was set up with.
 */
class RemoteFinAppletRequest(
    private val apiServer: String?,
    private val appId: String
) : IFinAppletRequest() {

    companion object {
        internal fun internalRequest(appId: String): RemoteFinAppletRequest {
            return RemoteFinAppletRequest(null, appId)
        }
    }

    override fun startApplet(context: Context, appStarter: IAppStarter?, callback: FinCallback<String>?) {
        if (apiServer == null) {
            appStarter?.startApp(context, appId, startParams = null, isSingleTask = isSingleTask, callback = callback)
        } else {
            appStarter?.startApp(context, apiServer, appId, startParams = null, isSingleTask = isSingleTask, callback = callback)
        }
    }
}
