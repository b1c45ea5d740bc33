package com.syvonix.lib.applet.service.view

import android.content.Context
import com.syvonix.lib.applet.page.view.webview.FinWebView

/**
 * The hidden web view that runs the applet's service layer (service.html and its scripts).
 */
class ServiceWebView(context: Context) : FinWebView(context) {

    override fun tag(): String = "ServiceWebView"
}
