/*
 * Starts, reloads and closes applets for a home activity by handing each request to the router
 * with one shared event callback. The container, loader, store and router are custom getters, so
 * each call reads them again from the activity and this object keeps none of them. startApplet
 * loads locally when the store finds a package and otherwise loads remotely. Restart, prepare,
 * resume and launch all delete the cached package directory first, so the router never sees the
 * old files. Closing does not go through the router: it only updates the container's display and
 * moves the runtime out of the foreground.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.download.AppletDownloader
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.event.StateListener
import com.syvonix.lib.applet.main.state.FinAppletStateManagerApi as AppletLauncher
import com.syvonix.lib.applet.utils.FileUtil2 as FileUtils2
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File

class FinAppletLoadEntry(
    private val activity: FinAppHomeActivity,
    private val finAppletEventCallback: StateListener
) : FinAppletEntry {

    /**
     * This is a getter, not a stored field, so each access goes back to
     * activity.finAppletContainer.
     */
    private val container: FinAppletContainer
        get() = activity.finAppletContainer

    private val runtime: AppletHost
        get() = container.getFinAppletLoader()

    private val store: AppletDownloader
        get() = runtime.getAppletStore()

    private val router: AppletLauncher
        get() = runtime.getRouter()

    override fun startApplet(finAppInfo: FinAppInfo) {
        // A null result means the store has no local package for this appId and appType pair, so
        // the remote path is taken.
        val applet = store.findLocalApplet(finAppInfo.appId, finAppInfo.appType)
        if (applet == null) {
            FinAppTrace.d("FinAppletLoadEntry", "startApplet applet : null")
            router.loadRemoteApplet(finAppInfo, finAppletEventCallback)
        } else {
            FinAppTrace.d("FinAppletLoadEntry", "startApplet applet : not null")
            router.loadLocalApplet(finAppInfo, applet, finAppletEventCallback)
        }
    }

    /**
     * After clearing the cache this always loads remotely, even if a local package existed before.
     */
    override fun restartApplet(finAppInfo: FinAppInfo) {
        clearCache(finAppInfo)
        router.loadRemoteApplet(finAppInfo, finAppletEventCallback)
    }

    override fun prepareApplet(finAppInfo: FinAppInfo) {
        clearCache(finAppInfo)
        router.loadApplet(finAppInfo, finAppletEventCallback)
    }

    override fun resumeApplet(finAppInfo: FinAppInfo) {
        clearCache(finAppInfo)
        router.loadApplet(finAppInfo, finAppletEventCallback)
    }

    /**
     * isFromManager chooses between loadApplet and loadAppletNormally, and the cache is cleared in
     * both cases.
     */
    override fun launchApplet(finAppInfo: FinAppInfo) {
        clearCache(finAppInfo)
        if (finAppInfo.isFromManager) {
            router.loadApplet(finAppInfo, finAppletEventCallback)
        } else {
            router.loadAppletNormally(finAppInfo, finAppletEventCallback)
        }
    }

    /**
     * Exit has no behaviour of its own and does the same as close.
     */
    override fun exitApplet(finAppInfo: FinAppInfo) {
        closeApplet(finAppInfo)
    }

    override fun closeApplet(finAppInfo: FinAppInfo) {
        container.setAppInfo(finAppInfo)
        container.updateLoadingInfo()
        // The first argument is fixed to false, and the close button is shown unless
        // isHideTransitionCloseButton is set.
        container.capsuleView2.updateCapsule(
            false,
            !container.isHideTransitionCloseButton
        )
        runtime.updateNavigation(false, false)
        runtime.setForeground(false)
    }

    /*
      删除本地缓存中该小程序对应 appType 的包目录
     */
    fun clearCache(finAppInfo: FinAppInfo) {
        // A null or blank appId returns before any storage is touched.
        val appId = finAppInfo.appId
        if (appId.isNullOrBlank()) return
        val root = StorageUtil.getAppArchiveDir(activity, container.storeName2, appId)
        root.takeIf { it.exists() }?.let { appIdDir ->
            if (appIdDir.isDirectory) {
                val appType = finAppInfo.appType
                // Without an appType there is no subdirectory to target, so nothing is deleted
                // rather than the whole appId directory.
                if (appType.isNullOrBlank()) {
                    return
                }
                // For example, appId "a1" and appType "release" delete only the "release" folder
                // under a1's archive directory.
                File(appIdDir, appType).takeIf { it.exists() }
                    ?.let { FileUtils2.deleteFiles(it.absolutePath) }
            }
        }
    }

}
