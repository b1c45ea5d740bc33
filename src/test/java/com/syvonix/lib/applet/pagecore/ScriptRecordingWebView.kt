package com.syvonix.lib.applet.pagecore

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow

/**
 * A web view that keeps every script run in it, in order, for tests where a page answers with
 * more than one script (an event, then the callback).
 */
@Implements(WebView::class)
class ScriptRecordingWebView : ShadowWebView() {

    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        scripts += script ?: ""
        super.evaluateJavascript(script, callback)
    }

    companion object {
        fun of(webView: WebView): ScriptRecordingWebView = Shadow.extract(webView)
    }
}
