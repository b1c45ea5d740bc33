package com.syvonix.lib.applet.main

import org.json.JSONObject

/**
 * Tells the applet's service layer (its update manager) about a newer version: whether one was
 * found (onCheckForUpdate) and, once downloaded, that it is ready or failed (onUpdateReady /
 * onUpdateFailed). Only an applet that ran from an earlier download is told; events that come
 * before the applet's launch wait for it.
 */
class AppletUpdateManager(private val activity: FinAppHomeActivity) {

    private var launched = false

    private var needUpdate = false

    private val pending = mutableListOf<Pair<String, String>>()

    private fun send(event: String, params: String) {
        if (launched) {
            activity.notifyServiceSubscribeHandler(event, params, 0)
        } else {
            pending.add(event to params)
        }
    }

    fun onLaunchCalled() {
        launched = true
        pending.forEach { activity.notifyServiceSubscribeHandler(it.first, it.second, 0) }
        pending.clear()
    }

    fun onAppletInfoResult(hasDownloadedApplet: Boolean, needUpdate: Boolean) {
        if (!hasDownloadedApplet) {
            return
        }
        this.needUpdate = needUpdate
        send("onCheckForUpdate", JSONObject().put("hasUpdate", needUpdate).toString())
    }

    fun onDownloadResult(hasDownloadedApplet: Boolean, success: Boolean) {
        if (!hasDownloadedApplet || !needUpdate) {
            return
        }
        send(if (success) "onUpdateReady" else "onUpdateFailed", "{}")
    }
}
