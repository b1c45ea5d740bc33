/*
 * Records each applet lifecycle call as its callback name followed by the appId, so tests can
 * check which calls came and in what order. It puts itself into FinAppClient's static
 * appletLifecycleCallback field by reflection. install must run before a launch to see its calls,
 * and uninstall puts back whatever was there before.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import java.util.Collections

/**
 * The host's applet lifecycle listener, which the AIDL service calls; install puts it where
 * IAppletApiManager.setAppletLifecycleCallback would, uninstall puts the previous one back.
 */
internal class HostLifecycleRecorder : IAppletLifecycleCallback {

    /**
     * Synchronized so that calls added from service threads and the test's reads don't interleave.
     */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * The field is static, so get and set take null as the receiver.
     */
    private val field = FinAppClient::class.java.getDeclaredField("appletLifecycleCallback").apply { isAccessible = true }
    private var previous: Any? = null

    fun install() = apply {
        // The previous value is kept so uninstall restores it rather than leaving null.
        previous = field.get(null)
        field.set(null, this)
    }

    fun uninstall() = field.set(null, previous)

    override fun onCreate(appId: String) { calls += "onCreate $appId" }
    override fun onInitComplete(appId: String) { calls += "onInitComplete $appId" }
    override fun onStart(appId: String) { calls += "onStart $appId" }
    override fun onResume(appId: String) { calls += "onResume $appId" }
    override fun onPause(appId: String) { calls += "onPause $appId" }
    override fun onStop(appId: String) { calls += "onStop $appId" }
    override fun onDestroy(appId: String) { calls += "onDestroy $appId" }
    override fun onFailure(appId: String, errMsg: String) { calls += "onFailure $appId $errMsg" }
}
