package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView

/**
 * The host's native views: custom views by type, and the classes behind the built-in live-player,
 * live-pusher and camera components.
 */
interface INativeViewManager {

    fun registerNativeView(type: String, cls: Class<out INativeView>)

    fun unregisterNativeView(type: String)

    fun getRegisterViews(): MutableMap<String, Class<out INativeView>>

    fun getRegisterView(type: String): Class<out INativeView>?

    fun getInnerRegisterViews(): Map<String, String>

    fun setLivePlayer(cls: Class<out ILivePlayer>)

    fun setLivePusher(cls: Class<out ILivePusher>)

    fun setCamera(cls: Class<out ICamera>)
}
