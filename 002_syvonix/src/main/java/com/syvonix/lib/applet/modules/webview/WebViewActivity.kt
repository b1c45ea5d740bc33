/*
 * Shows a URL in a FinAppletWebView inside an activity launched through start(), which packs url,
 * title, type and orientation into intent extras that onCreate reads back. When the UI config asks
 * to auto-adapt dark mode and the system theme is dark, a theme=dark query parameter is added to
 * the URL before loading. With type "close" the toolbar shows a close icon and finishes the
 * activity. Otherwise the toolbar acts like Back, which steps through the web view's history
 * before leaving. Activity results are passed on to the web view.
 */
package com.syvonix.lib.applet.modules.webview

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.extensions.screen.newIntent
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.ThemeUtil
import com.syvonix.uniplugins_mopsdk.R

class WebViewActivity : BaseActivity() {

    /**
     * Set from the intent in onCreate and checked again in onOptionsItemSelected to choose between
     * finishing and going back.
     */
    private var type = "default"
    /**
     * Lazy lookups, so they are only valid once setContentView has run in onCreate.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val finAppletWebView by lazy { findViewById<FinAppletWebView>(R.id.finAppletWebView) }

    companion object {
        fun start(
            context: Context,
            url: String,
            title: String? = null,
            type: String = "default",
            screenOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        ) {
            context.startActivity(
                newIntent(
                    context,
                    WebViewActivity::class.java,
                    "url" to url,
                    "title" to title,
                    "type" to type,
                    "screenOrientation" to screenOrientation,
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtil.applyNightMode(delegate, FinAppDataSource.finAppConfig.uiConfig)
        setContentView(R.layout.fin_applet_activity_web_view)
        // With no extra this falls back to portrait, the same default start() uses.
        requestedOrientation = intent.getIntExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        type = intent.getStringExtra("type") ?: "default"
        if (type == "close") {
            toolbar.setNavigationIcon(R.drawable.fin_applet_ic_webview_close)
        }
        val extraTitle = intent.getStringExtra("title")
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = extraTitle
        }
        var extraUrl: String? = intent.getStringExtra("url")
        val uiConfig = FinAppDataSource.finAppConfig.uiConfig
        val isDarkMode = ThemeUtil.getSystemThemeMode(this) == "dark"
        // The theme parameter is added only when a URL exists, a UI config exists, auto-adapt is
        // on and the system is dark.
        if (extraUrl != null && uiConfig != null && uiConfig.isAutoAdaptDarkMode && isDarkMode) {
            try {
                val uri = Uri.parse(extraUrl.replace("%23", "%2523").replace("#","%23"))
                val uriBuilder = uri.buildUpon()
                uriBuilder.appendQueryParameter("theme", "dark")
                val encodedURL = uriBuilder.build().toString()
                // Undoes the shielding: "%23" goes back to "#" first. "%2523" does not contain
                // "%23", so the second replace only restores the original escapes.
                extraUrl = encodedURL.replace("%23", "#").replace("%2523", "%23")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        FinAppTrace.d("WebViewActivity", "extraUrl : $extraUrl")
        finAppletWebView.onCreate(this)
        // A missing URL is loaded as an empty string.
        finAppletWebView.loadUrl(extraUrl ?: "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finAppletWebView.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // "close" leaves at once and skips the web history. Other types go through
            // onBackPressed, so each tap pops one page.
            if (type == "close") {
                finish()
            } else {
                onBackPressed()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back consumes one history entry at a time and only closes the activity when the web view
        // has nothing left.
        if (finAppletWebView.canGoBack()) {
            finAppletWebView.goBack()
            return
        }
        super.onBackPressed()
    }

}
