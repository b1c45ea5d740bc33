package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Lists the seven ways an applet can be started, resumed, hidden or exited, each given the
 * applet's FinAppInfo; AppletLauncher maps each one to a state-manager call.
 */
interface AppletStartListener {
    /**
     * 冷启动模式
     */
    fun startApplet(finAppInfo: FinAppInfo)

    /**
     * 重启模式
     */
    fun restartApplet(finAppInfo: FinAppInfo)

    /**
     * 恢复模式
     */
    fun resumeApplet(finAppInfo: FinAppInfo)

    /**
     * 预加载模式
     */
    fun preloadApplet(finAppInfo: FinAppInfo)

    /**
     * 不用重新打开已存在的小程序
     */
    fun openApplet(finAppInfo: FinAppInfo)

    /**
     * 隐藏小程序
     */
    fun closeApplet(finAppInfo: FinAppInfo)

    /**
     * 退出小程序
     */
    fun exitApplet(finAppInfo: FinAppInfo)
}
