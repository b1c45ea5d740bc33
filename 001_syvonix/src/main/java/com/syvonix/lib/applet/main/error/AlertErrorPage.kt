/*
 * Shows a startup error either as a blocking dialog or in the loading page's failure layout, then
 * reports the failure. Constructing the stage runs onPageLoad at once, which posts the UI work to
 * the host activity's UI thread. showAlert builds or reuses a dialog whose only button closes the
 * applet. reportFailure sends the message to the event report, the AIDL server and the event
 * recorder. The dialog and its last title and message are shared by showAlert, onResume and
 * onDestroy.
 */
package com.syvonix.lib.applet.main.error

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.load.AppletHost
import com.syvonix.lib.applet.main.state.HomeStage
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.getEventRecorder

class AlertErrorPage(
    activity: FinAppHomeActivity,
    private val error: Error,
    private val alert: Boolean
) : HomeStage(activity) {

    /**
     * These are declared above the init block, so they are already null when onPageLoad first
     * reaches showAlert.
     */
    private var alertDialog: AlertDialog? = null
    private var lastTitle: String? = null
    private var lastMessage: String? = null

    init {
        onPageLoad()
    }

    /**
     * The dialog is rebuilt only when none exists or the text has changed, so a repeat call with
     * the same title and message just shows the existing dialog again.
     */
    private fun showAlert(title: String, message: String) {
        fun innerShow() {
            lastTitle = title
            lastMessage = message
            // The dialog is not cancelable, so its confirm button, which closes the applet, is the
            // only way out.
            alertDialog = AlertDialog
                .Builder(hostActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.fin_applet_confirm) { _: DialogInterface?, _: Int ->
                    appletSession().closeApplet()
                }
                .setCancelable(false)
                .create()
        }

        if (alertDialog == null) {
            innerShow()
        } else {
            if (lastTitle != title || lastMessage != message) {
                alertDialog?.dismiss()
                innerShow()
            }
        }

        alertDialog?.show()
    }

    private fun reportFailure(message: String) {
        AppletHost.ReportEvents.report(eventSource(), "failure")
        (hostActivity() as FinAppBaseActivity).invokeAidlServerApi("onAppFailure") {
            it.onAppFailure(appInfo().appId, message)
        }
        recordFailureEvent(message)
    }

    /**
     * Null app fields are sent as empty strings, and the timestamp is taken at the moment of the
     * call.
     */
    private fun recordFailureEvent(message: String) {
        getEventRecorder()
            .recordStartFailure(
                appInfo().appId ?: "",
                appInfo().appVersion ?: "",
                appInfo().sequence,
                appInfo().isGrayVersion,
                appInfo().frameworkVersion ?: "",
                appInfo().groupId ?: "",
                appInfo().finStoreConfig.apiServer,
                message,
                System.currentTimeMillis()
            )
    }

    override fun onPageLoad() {
        super.onPageLoad()
        val title = error.title
        val message = error.message
        (hostActivity() as AppCompatActivity).runOnUiThread {
            if (alert) {
                showAlert(title, message)
            } else {
                loadingPage().apply {
                    loadingLayout.visibility = View.GONE
                }
                stateController().update(false, true)
                // When title and message are equal, for example both "Load failed", the message is
                // passed as "" so the same text is not shown twice.
                if (title != message) {
                    loadingPage().onLoadingFailure(title, message)
                } else {
                    loadingPage().onLoadingFailure(title, "")
                }
                loadingPage().failureLayout.visibility = View.VISIBLE
            }
            // The failure is reported in both branches, after the UI has changed.
            reportFailure(message)
        }
    }

    override fun onResume() {
        super.onResume()
        // A dialog that still exists is shown again when the activity returns to the foreground.
        alertDialog?.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        alertDialog?.dismiss()
        // The dialog is cleared so that a later onResume shows nothing.
        alertDialog = null
    }

    companion object
}
