/*
 * Packages a goToMiniProgram request as a function over a remote FinAppAidlServer. startParams is
 * serialized with the navigate module's gson. The global apiServer decides which remote overload
 * is called.
 */
package com.syvonix.lib.applet.api.apm

import android.os.RemoteException
import android.text.TextUtils
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.FinAppAidlServer
import com.syvonix.lib.applet.main.FinAppDataSource

class StartModuleFunction constructor(private val navigateModule: AppletNavigateModuleHandler,
                                      private val appId: String,
                                      private val startParams: FinAppInfo.StartParams,
                                      private val extra: String,
                                      private val callback: ICallback) : (FinAppAidlServer) -> Void? {

    override fun invoke(receiver: FinAppAidlServer): Void? = startRemote(receiver)

    fun startRemote(receiver: FinAppAidlServer): Void? {
        try {
            val apiServer = FinAppDataSource.finAppInfo.finStoreConfig.apiServer
            // An empty or null apiServer selects the three-argument overload, which sends no
            // server. Otherwise apiServer is passed as the first argument.
            if (TextUtils.isEmpty(apiServer)) {
                receiver.goToMiniProgram(
                    appId,
                    navigateModule.gson.toJson(startParams),
                    extra
                )
            } else {
                receiver.goToMiniProgram(
                    apiServer,
                    appId,
                    navigateModule.gson.toJson(startParams),
                    extra
                )
            }
            // onSuccess is reached only if the remote call returns. A RemoteException leads to
            // onFail, and other exceptions propagate to the caller.
            callback.onSuccess(null)
        } catch (e: RemoteException) {
            e.printStackTrace()
            callback.onFail()
        }
        return null
    }
}
