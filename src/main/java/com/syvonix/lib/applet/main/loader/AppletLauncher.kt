/*
 * Turns each start mode of AppletStartListener into a call on the state manager, passing the same
 * event callback every time. Most modes first delete the cached files for the applet's type; only
 * startApplet looks for a local copy instead. Collaborators are found through the activity's
 * container on every access, so this class keeps no loader state of its own. closeApplet and
 * exitApplet share one path that refreshes the container's page header and navigation bar, then
 * reports no applet-info result and marks the host inactive.
 */
package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.FinAppFileUtil
import java.io.File

class AppletLauncher(
    private val activity: FinAppHomeActivity,
    private val eventCallback: FinAppletEventCallback
) : AppletStartListener {

    /**
     * These getters are re-evaluated on every use, so a container or loader replaced on the
     * activity is picked up by the next call.
     */
    private val container: FinAppletContainer
        get() = activity.finAppletContainer

    private val host: AppletComponents
        get() = container.finAppletLoader

    private val downloader
        get() = host.downloader

    private val startupManager
        get() = host.startupManager

    /**
     * A cold start opens a local copy without fetching it when the downloader finds one for this
     * appId and appType. Otherwise it goes through the full launchApplet path.
     */
    override fun startApplet(finAppInfo: FinAppInfo) {
        val applet = downloader.findLocalApplet(finAppInfo.appId, finAppInfo.appType)
        if (applet == null) {
            FinAppTrace.d(TAG, "startApplet applet : null")
            startupManager.launchApplet(finAppInfo, eventCallback)
        } else {
            FinAppTrace.d(TAG, "startApplet applet : not null")
            startupManager.openLocalApplet(finAppInfo, applet, eventCallback)
        }
    }

    /**
     * Unlike startApplet, no local copy is looked up; the cache is deleted first, so launchApplet
     * starts from scratch.
     */
    override fun restartApplet(finAppInfo: FinAppInfo) {
        clearAppCache(finAppInfo)
        startupManager.launchApplet(finAppInfo, eventCallback)
    }

    override fun resumeApplet(finAppInfo: FinAppInfo) {
        clearAppCache(finAppInfo)
        startupManager.prepareApplet(finAppInfo, eventCallback)
    }

    override fun preloadApplet(finAppInfo: FinAppInfo) {
        clearAppCache(finAppInfo)
        startupManager.prepareApplet(finAppInfo, eventCallback)
    }

    /**
     * Applets flagged isFromManager go straight to prepareApplet; all others go through
     * checkApplet first.
     */
    override fun openApplet(finAppInfo: FinAppInfo) {
        clearAppCache(finAppInfo)
        if (finAppInfo.isFromManager) {
            startupManager.prepareApplet(finAppInfo, eventCallback)
        } else {
            startupManager.checkApplet(finAppInfo, eventCallback)
        }
    }

    /**
     * Hiding is handled exactly like exiting here, so both modes give the same result.
     */
    override fun closeApplet(finAppInfo: FinAppInfo) {
        exitApplet(finAppInfo)
    }

    override fun exitApplet(finAppInfo: FinAppInfo) {
        container.updateFinAppInfo(finAppInfo)
        container.showCurrentPageHeader()
        // The close button is shown only when the container does not hide it during the
        // transition.
        container.navigationBar.updateButtonVisibility(false, !container.isHideTransitionCloseButton())
        host.onAppletInfoResult(false, false)
        host.setActive(false)
    }

    /**
     * Deletes the entry named after appType inside the store sub-directory for appId, if present.
     * For example, appId "a1" and appType "t" delete File(storeSubDir("a1"), "t"). The method does
     * nothing when appId or appType is blank, or when the sub-directory is missing or not a
     * directory.
     */
    fun clearAppCache(finAppInfo: FinAppInfo) {
        val appId = finAppInfo.appId
        if (appId.isNullOrBlank()) {
            return
        }
        val appletDir = FinAppFileUtil.getStoreSubDir(activity, container.storeName, appId)
        if (appletDir.exists() && appletDir.isDirectory) {
            val appType = finAppInfo.appType
            if (appType.isNullOrBlank()) {
                return
            }
            val appTypeFile = File(appletDir, appType)
            if (appTypeFile.exists()) {
                FileUtil2.deleteFile(appTypeFile.absolutePath)
            }
        }
    }

    companion object {
        private const val TAG = "FinAppletLoadEntry"
    }
}
