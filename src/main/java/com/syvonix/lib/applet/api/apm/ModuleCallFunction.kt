/*
 * Packages one saveSetting key/value call as a function over FinAppAidlServer, so whoever holds
 * the server can run it. The callback receives onSuccess(null) after the remote call, or onFail if
 * it throws RemoteException.
 */
package com.syvonix.lib.applet.api.apm

import android.os.RemoteException
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.FinAppAidlServer

class ModuleCallFunction constructor(private val key: String,
                                     private val value: String,
                                     private val callback: ICallback) : (FinAppAidlServer) -> Void? {

    override fun invoke(receiver: FinAppAidlServer): Void? = callRemote(receiver)

    fun callRemote(receiver: FinAppAidlServer): Void? {
        try {
            receiver.saveSetting(key, value)
            callback.onSuccess(null)
        } catch (e: RemoteException) {
            e.printStackTrace()
            callback.onFail()
        }
        // The function returns null in both branches, only to satisfy the Void? function type.
        return null
    }
}
