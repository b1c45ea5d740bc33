/*
 * Chooses what a failed page shows from its error's title. A title equal to the page-not-found
 * string makes the HTML web layout load DomainChecker's URL for a LEGAL result, with pull-down
 * refresh off and the toast hidden; any other title goes to the page's error view.
 */
package com.syvonix.lib.applet.main.page.state

import android.view.View

import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.pagecore.PageView
import com.syvonix.uniplugins_mopsdk.R

internal class PageNotFoundPage(
    activity: FinAppHomeActivity,
    private val pageCore: PageView,
    private val error: Error
) : AbsFinAppletState(activity) {

    private fun showLegalPage() {
        pageCore.htmlWebLayout.visibility = View.VISIBLE
        pageCore.htmlWebLayout.webView.loadUrl(DomainChecker.getIllegalPageUrl(DomainCheckResult.LEGAL))
        pageCore.disablePullDownRefresh()
        pageCore.toastView.hide()
    }

    private fun showErrorView() {
        pageCore.apply {
            // The name is qualified so error is read from this state and not from any member of
            // pageCore, which apply makes the nearer receiver.
            errorView.setTitle(this@PageNotFoundPage.error.title)
            errorView.visibility = View.VISIBLE
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (error.title == activity.getString(R.string.fin_applet_page_not_found)) {
            showLegalPage()
        } else {
            showErrorView()
        }
    }

    companion object
}
