/*
 * Records which view classes the host supplies for native components. Arbitrary type strings map
 * to INativeView classes, while live player, live pusher and camera each have one settable slot.
 * getInnerRegisterViews reports only the filled slots, under fixed keys with the class name, so a
 * slot that was never set is absent rather than null.
 */
package com.syvonix.lib.applet.api.impl

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.sdk.api.INativeViewManager

internal class NativeViewManagerImpl : INativeViewManager {
    /**
     * Registering the same type again replaces its class.
     */
    private val nativeViews = mutableMapOf<String, Class<out INativeView>>()
    private var livePlayerClass: Class<out ILivePlayer>? = null
    private var livePusherClass: Class<out ILivePusher>? = null
    private var cameraClass: Class<out ICamera>? = null

    override fun registerNativeView(type: String, cls: Class<out INativeView>) {
        nativeViews[type] = cls
    }

    override fun unregisterNativeView(type: String) {
        nativeViews.remove(type)
    }

    override fun getRegisterViews(): MutableMap<String, Class<out INativeView>> {
        // Returns a fresh HashMap, so changes made by the caller do not reach the registry.
        return HashMap(nativeViews)
    }

    override fun getRegisterView(type: String): Class<out INativeView>? {
        return nativeViews[type]
    }

    override fun getInnerRegisterViews(): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // Example: if only setCamera was called, the result is one entry, "camera", mapped to that
        // class's name.
        livePlayerClass?.also { result["live-player"] = it.name }
        livePusherClass?.also { result["live-pusher"] = it.name }
        cameraClass?.also { result["camera"] = it.name }
        return result
    }

    override fun setLivePlayer(cls: Class<out ILivePlayer>) {
        livePlayerClass = cls
    }

    override fun setLivePusher(cls: Class<out ILivePusher>) {
        livePusherClass = cls
    }

    override fun setCamera(cls: Class<out ICamera>) {
        cameraClass = cls
    }
}
