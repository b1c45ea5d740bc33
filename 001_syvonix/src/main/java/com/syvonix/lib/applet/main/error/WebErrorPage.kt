/*
 * Shows a page-level error inside a PageCore, choosing between a web page and the native error
 * view by the error's title. Unlike the other stages here, it has no init block, so nothing
 * happens until onPageLoad is called.
 */
package com.syvonix.lib.applet.main.error

import android.support.v7.app.AppCompatActivity
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.HomeStage
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.pagecore.PageCore

class WebErrorPage(
    activity: FinAppHomeActivity,
    private val pageCore: PageCore,
    private val error: Error
) : HomeStage(activity) {

    /**
     * The web layout is made visible before its URL is loaded. Pull-to-refresh is turned off and
     * the toast is hidden before the page is marked ready.
     */
    private fun showWebPage() {
        pageCore.htmlWebLayout.apply {
            visibility = View.VISIBLE
            webView.apply {
                loadUrl(DomainChecker.getIllegalPageUrl(DomainCheckResult.LEGAL))
            }
        }
        pageCore.apply {
            disablePullRefresh()
            toastView.hide()
            notifyPageReady()
        }
    }

    private fun showErrorView() {
        pageCore.errorView.let {
            it.setTitle(error.title)
            it.visibility = View.VISIBLE
        }
    }

    override fun onPageLoad() {
        super.onPageLoad()
        // The title is matched against a localized string resource, so only a title built from
        // that same resource in the same locale takes the web-page branch.
        if (error.title == (hostActivity() as AppCompatActivity).getString(R.string.fin_applet_page_not_found)) {
            showWebPage()
        } else {
            showErrorView()
        }
    }

    companion object
}
