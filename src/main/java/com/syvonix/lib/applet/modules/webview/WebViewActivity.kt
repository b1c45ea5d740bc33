/*
 * Shows a web page inside the applet library, opened through the companion's start, which packs
 * its options into intent extras that onCreate reads back. onCreate applies night mode,
 * orientation, navigation icon and title, then loads either the URL (with a dark-theme parameter
 * added when the config asks for it and the system is dark) or, with no URL, the raw data string.
 * The "type" extra decides whether the toolbar's home button closes the screen outright or acts
 * like back. Back presses go to the embedded web view first, and activity results are forwarded to
 * it.
 */
package com.syvonix.lib.applet.modules.webview

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ui.IntentUtils
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.ThemeUtil
import java.net.URLDecoder

class WebViewActivity : BaseActivity() {

    companion object Launcher {

        /**
         * The extra keys must match the strings read back in onCreate; passing type "close" swaps
         * the navigation icon and makes home finish the screen.
         */
        fun start(
            context: Context,
            url: String,
            title: String? = null,
            type: String = "default",
            screenOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            data: String? = null
        ) {
            context.startActivity(
                IntentUtils.createIntent(
                    context, WebViewActivity::class.java,
                    "url" to url,
                    "title" to title,
                    "type" to type,
                    "screenOrientation" to screenOrientation,
                    "data" to data
                )
            )
        }

    }

    /**
     * Kept in a field because onOptionsItemSelected checks it again long after onCreate.
     */
    private var type: String = "default"
    /**
     * Both views are looked up on first use, so neither may be touched before setContentView runs
     * in onCreate.
     */
    private val navigationBar by lazy { findViewById<NavigationBar>(R.id.navigationBar) }
    private val finAppletWebView by lazy { findViewById<FinAppletWebView>(R.id.finAppletWebView) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeUtil.applyNightMode(delegate, AppletHolder.getFinAppConfig().uiConfig)
        setContentView(R.layout.fin_applet_activity_web_view)
        // Falls back to portrait when the extra is absent.
        requestedOrientation = intent.getIntExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        type = intent.getStringExtra("type") ?: "default"
        if (type == "close") {
            navigationBar.setNavigationIcon(R.drawable.fin_applet_nav_close)
        }
        val title = intent.getStringExtra("title")
        navigationBar.setTitle(title)

        var extraUrl = intent.getStringExtra("url")
        val uiConfig = AppletHolder.getFinAppConfig().uiConfig
        val isDarkMode = ThemeUtil.getSystemThemeMode(this) == "dark"
        // In dark mode, tell the page to use its dark theme via a query parameter
        if (extraUrl != null && uiConfig != null && uiConfig.isAutoAdaptDarkMode && isDarkMode) {
            try {
                // Appended to the URL as given, after any hash route; nothing in it is decoded.
                extraUrl += (if (extraUrl.contains('?')) "&" else "?") + "theme=dark"
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        FinAppTrace.d("WebViewActivity", "extraUrl : " + extraUrl)
        // Set up before any page loads; its results come back through onActivityResult below.
        finAppletWebView.initFilePicker(this)
        val url = intent.getStringExtra("url")
        // The branch tests the unmodified url extra; a missing or empty url falls through to data,
        // and with neither nothing is loaded.
        if (!url.isNullOrEmpty()) {
            finAppletWebView.loadUrl(extraUrl ?: "")
        } else {
            intent.getStringExtra("data")?.let {
                finAppletWebView.loadData(it)
            }
        }
        initStatusBar()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Lets the web view finish requests it started from this activity, such as the file picker
        // set up in onCreate.
        finAppletWebView.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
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
        // A true result means the web view handled back itself, so the activity stays open; home
        // with a non-close type also ends up here.
        if (finAppletWebView.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

}
