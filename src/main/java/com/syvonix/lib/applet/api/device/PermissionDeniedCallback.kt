/*
 * Function object that takes the denied permissions and can be passed where a lambda is expected;
 * it logs, then reports through unauthorized with its stored callback and event.
 */
package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.xlog.FLog

internal class PermissionDeniedCallback(private val callback: ICallback, private val event: String) : (Array<String>) -> Unit {
    override fun invoke(permissions: Array<String>) {
        onPermissionDenied(permissions)
    }

    fun onPermissionDenied(permissions: Array<String>) {
        FLog.i("ScreenModule", "listen screen shot, denied permission")
        unauthorized(callback, event, permissions)
    }
}
