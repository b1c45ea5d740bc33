/*
 * Shows an applet launch failure, either as a blocking dialog or as the loading page's failure
 * layout, and then reports it. Work starts at construction, because the init block calls onCreate.
 * onCreate moves to the UI thread, picks the display and sends the failure event and message over
 * the activity's AIDL calls. The dialog is kept in a field so onContainerResume can show it again
 * and onDestroy can dismiss and drop it.
 */
package com.syvonix.lib.applet.main.page.state

import android.os.RemoteException
import android.support.v7.app.AlertDialog
import android.view.View

import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.uniplugins_mopsdk.R

internal class ErrorAlertPage(
    activity: FinAppHomeActivity,
    private val error: Error,
    private val alert: Boolean
) : AbsFinAppletState(activity) {

    private var alertDialog: AlertDialog? = null
    private var lastTitle: String? = null
    private var lastMessage: String? = null

    /**
     * This block sits after the field initializers, which run in declaration order; if onCreate
     * ran first on the UI thread, the later "= null" initializers would wipe the dialog and text
     * it had just stored.
     */
    init {
        onCreate()
    }

    private fun showDialog(title: String, message: String) {
        fun create() {
            lastTitle = title
            lastMessage = message
            // The dialog cannot be cancelled, so the confirm button, which closes the applet, is
            // the only way out.
            alertDialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.fin_applet_confirm) { _, _ ->
                    activity.closeApplet()
                }
                .setCancelable(false)
                .create()
        }

        // The existing dialog is only replaced when its title or message changes
        val dialog = alertDialog
        // The stored title and message let a repeat call with the same text show the same dialog
        // again without rebuilding it.
        if (dialog == null) {
            create()
        } else if (lastTitle != title || lastMessage != message) {
            dialog.dismiss()
            create()
        }
        alertDialog?.show()
    }

    private fun reportFailure(message: String) {
        components.onFinAppletEvent("failure", isSync = false)
        activity.invokeAidlServerApi("onAppFailure") {
            it.setStorageItem(finAppInfo.appId, message)
        }
        reportLaunchFailed(message)
    }

    private fun reportLaunchFailed(message: String) {
        // The start-fail record is sent only through runIfRelease; a RemoteException from the
        // remote call is printed, not rethrown.
        FinAppDataSource.runIfRelease {
            activity.invokeAidlServerApi("recordAppletStartFailEvent") {
                try {
                    it.recordAppletStartFailEvent(
                        finAppInfo.appId,
                        finAppInfo.appVersion,
                        finAppInfo.sequence,
                        finAppInfo.isGrayVersion,
                        finAppInfo.frameworkVersion,
                        finAppInfo.groupId,
                        finAppInfo.finStoreConfig.apiServer,
                        message,
                        System.currentTimeMillis()
                    )
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val title = error.title
        val message = error.message
        activity.runOnUiThread {
            if (alert) {
                showDialog(title, message)
            } else {
                loadingPage.loadingLayout.visibility = View.GONE
                navigationBar.updateButtonVisibility(false, true)
                // When both strings are equal, e.g. "Load failed" and "Load failed", an empty
                // subtitle is passed so the text does not show twice.
                if (title != message) {
                    loadingPage.onLoadingFailure(title, message)
                } else {
                    loadingPage.onLoadingFailure(title, "")
                }
                loadingPage.failureLayout.visibility = View.VISIBLE
            }
            reportFailure(message)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        alertDialog?.dismiss()
        alertDialog = null
    }

    /**
     * The dialog is kept until onDestroy clears it, so it is shown again each time the container
     * resumes.
     */
    override fun onContainerResume() {
        super.onContainerResume()
        alertDialog?.show()
    }

    companion object
}
