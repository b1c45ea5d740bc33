/*
 * No-argument function object for the disabled-request path; it logs, then reports through
 * disableAuthorized with its stored callback and event.
 */
package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.xlog.FLog

internal class PermissionDisabledCallback(private val callback: ICallback, private val event: String) : () -> Unit {
    override fun invoke() {
        FLog.i("ScreenModule", "listen screen shot, disable request permission")
        disableAuthorized(callback, event)
    }
}
