package com.syvonix.lib.applet.pagecore

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.d.screen.WeakRefHolder
import com.syvonix.lib.applet.ext.screen.ensureHtmlPath
import com.syvonix.lib.applet.filestore.FileStoreManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.page.view.ErrorView
import com.syvonix.lib.applet.page.view.refresh.RefreshLayout
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.page.view.webview.PageWebView2
import com.syvonix.lib.applet.page.view.webview.TouchEventSource
import com.syvonix.lib.applet.page.view.webview.UIWebViewClient
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONObject

@SuppressLint("ViewConstructor")
internal class PageView(
    context: Context,
    val path: String
) : FrameLayout(context) {

    var pageWebView: PageWebView = createWebView()
    var toastView: ContentToastView = ContentToastView(context)
    var finRefreshLayout: RefreshLayout = RefreshLayout(context)

    companion object {
        const val TAG = "PageCore"
    }

    private inner class FileStoreProvider : () -> FileStoreManager {
        override fun invoke(): FileStoreManager {
            return FileStoreManager(activity.application)
        }
    }

    private inner class TouchHandler : TouchEventSource.PassivityTouchListener {
        private var keyboardPending: Boolean = false

        override fun onInterceptTouch(event: MotionEvent?) {
            event?.also {
                when (it.action) {
                    MotionEvent.ACTION_DOWN -> {
                        keyboardPending = true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (keyboardPending) {
                            val focus = activity.currentFocus
                            if (focus is EditText) {
                                KeyboardUtils.hideKeyboard(focus.context)
                            }
                            keyboardPending = false
                        }
                    }
                    MotionEvent.ACTION_MOVE,
                    MotionEvent.ACTION_CANCEL -> {
                        if (keyboardPending) {
                            val focus = activity.currentFocus
                            if (focus is EditText) {
                                KeyboardUtils.hideKeyboard(focus.context)
                            }
                            keyboardPending = false
                        }
                    }
                }
            }
        }

        override fun onTouch(event: MotionEvent?) {
            event?.also {
                when (it.action) {
                    MotionEvent.ACTION_DOWN -> {
                        keyboardPending = false
                    }
                }
            }
        }

        override fun onDispatchTouch(event: MotionEvent?) {}
    }

    private inner class PackageLoader : (WeakRefHolder<PageView>) -> Unit {
        override fun invoke(refHolder: WeakRefHolder<PageView>) {
            loadPackages(refHolder)
        }

        private fun loadPackages(refHolder: WeakRefHolder<PageView>) {
            var firstProgress = true
            FinAppDataSource.packageManager.getPackages(path.ensureHtmlPath(),
                object : FinCallback<List<Package>> {
                    override fun onSuccess(packages: List<Package>) {
                        activity.runOnUiThread {
                            toastView.hide()
                            callGetPageEventHandler().notifyPageLoadPackages(packages)
                            if (pageWebView.visibility == View.VISIBLE || callIsPreload()) {
                                injectPageHtml()
                            }
                            callHideError()
                        }
                    }

                    override fun onError(code: Int, error: String?) {
                        activity.runOnUiThread {
                            toastView.hide()
                            val errMsg = when {
                                error?.contains("Download failed", false) == true ->
                                    activity.getString(R.string.fin_applet_network_cannot_connect)
                                error == activity.getString(R.string.fin_applet_page_not_found) ->
                                    activity.getString(R.string.fin_applet_page_not_found)
                                else ->
                                    error ?: ""
                            }
                            callReportError(errMsg)
                        }
                    }

                    override fun onProgress(status: Int, info: String?) {
                        // Show the loading toast only on the first progress report
                        if (firstProgress) {
                            firstProgress = false
                            activity.runOnUiThread {
                                val title = activity.getString(R.string.fin_applet_loading)
                                val paramsStr = "{\"title\":\"$title\"}"
                                toastView.show(true, paramsStr)
                            }
                        }
                    }
                }
            )
        }
    }

    private inner class ConsoleChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            if (consoleMessage == null) {
                FinAppTrace.d(TAG, "onConsoleMessage $consoleMessage")
                return super.onConsoleMessage(consoleMessage)
            }
            val line = consoleMessage.lineNumber()
            val message = consoleMessage.message()
            val level = consoleMessage.messageLevel()
            val source = consoleMessage.sourceId()
            if (level == ConsoleMessage.MessageLevel.ERROR) {
                FinAppTrace.d(
                    TAG,
                    "onConsoleMessage $line, $message, $level, $source, ${pageWebView.isContentLoaded()}, ${pageWebView.isViewReady()}"
                )
                if (!pageWebView.isContentLoaded()) {
                    callReloadContent()
                }
            }
            return super.onConsoleMessage(consoleMessage)
        }

    }

    private inner class WebViewListener : UIWebViewClient.PageListener {
        override fun onPageStarted2(
            view: WebView,
            url: String
        ) {
        }

        override fun onPageFinished2(
            view: WebView,
            url: String
        ) {
            callSyncWebViewScrollRange()
        }

        override fun onHistoryUpdated(view: WebView, url: String, isReload: Boolean) {
            FinAppTrace.d(TAG, "doUpdateVisitedHistory url : $url")
            if (callIsViewInjected()) {
                pageWebView.clearHistory()
                callSetClearHistoryPending(false)
            }
        }

        override fun onReceivedError2(
            view: WebView?, description: String?, isMainFrame: Boolean, failingUrl: String?
        ) {
            FinAppTrace.d(
                TAG,
                "pageWebView webViewClient onReceivedError : $description, $isMainFrame, $failingUrl"
            )
        }

    }

    private inner class PullRefreshHandler : RefreshLayout.PullRefreshListener {

        override fun onPullDownRefresh(manually: Boolean) {
            FinAppTrace.d(TAG, "start onPullDownRefresh")

            val data = JSONObject()
                .put("webViewId", (pageWebView as PageWebView2).viewId)
                .put("refreshType", if (manually) "manual" else "")

            callPublishPageEvent("onPullDownRefresh", data.toString())
        }
    }

    private inner class ReloadClickListener : ErrorView.NextClickListener {
        override fun onReload() {
            callReloadContent()
        }
    }

    private inner class ScrollListener(private val pullDownEnabled: Boolean) :
        FinWebView.OnScrollListener {
        override fun onScrollChanged(l: Int, t: Int, oldL: Int, oldT: Int) {
            finRefreshLayout.setEnabled(t == 0 && pullDownEnabled)
        }
    }

}
