/*
 * Shows a WebView custom view, such as fullscreen video, by laying a black container over the
 * activity's decor view, forcing landscape and hiding the system bars. onShowCustomView and
 * onHideCustomView hand off to a private enter/exit pair that share the current view, its
 * callback, the container, and the saved orientation and system UI flags. Exit undoes what enter
 * set and does nothing unless enter ran first.
 */
package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.CustomViewCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.pagecore.KeyboardAdjuster

/**
 * The activity must be a FinAppHomeActivity with a FrameLayout decor view, or the casts in enter
 * and exit throw ClassCastException.
 */
abstract class FullscreenChromeClient(private val activity: Activity) : WebChromeClient() {

    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null
    private var fullscreenContainer: FrameLayout? = null
    private var savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    /**
     * -1 means no system UI value is saved, so exitFullscreen skips restoring it.
     */
    private var savedSystemUiVisibility = -1

    override fun getVideoLoadingProgressView(): View {
        return FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    private fun enterFullscreen(view: View, callback: CustomViewCallback) {
        // A second show request while one is active is refused at once by reporting the new view
        // hidden, so the first view stays.
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }
        // Saved before forcing landscape so exitFullscreen can put it back.
        savedOrientation = activity.requestedOrientation
        activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        val decor = activity.window.decorView as FrameLayout
        savedSystemUiVisibility = decor.systemUiVisibility
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Black container laid over the decor view that hosts the custom view
        fullscreenContainer = TouchBlockingFrameLayout(activity)

        fullscreenContainer?.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        fullscreenContainer?.setBackgroundColor(Color.BLACK)
        decor.addView(fullscreenContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        customView = view
        customViewCallback = callback
        // Keyboard adjustment stays paused for the fullscreen span and is resumed in
        // exitFullscreen.
        KeyboardAdjuster.onPause(activity as FinAppHomeActivity)

    }

    private fun exitFullscreen() {
        // Repeated hide calls return here once the first has cleared customView.
        if (customView == null) {
            return
        }
        val decor = activity.window.decorView as FrameLayout
        if (savedSystemUiVisibility != -1) {
            decor.systemUiVisibility = savedSystemUiVisibility
            savedSystemUiVisibility = -1
        }
        fullscreenContainer?.setBackgroundColor(Color.WHITE)
        decor.removeView(fullscreenContainer)
        fullscreenContainer = null
        customView = null
        // WebView is told the view is hidden only after the container is detached.
        customViewCallback?.onCustomViewHidden()
        activity.requestedOrientation = savedOrientation
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Only FinHTMLWebViewChromeClient subclasses drop focus from their WebView here.
        if (this is FinHTMLWebViewChromeClient) {
            this.getWebView()?.clearFocus()
            Log.e(this.tag, "clearFocus")
        }
        KeyboardAdjuster.onResume(activity as FinAppHomeActivity)
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        enterFullscreen(view, callback)
    }

    override fun onHideCustomView() {
        exitFullscreen()
    }

}
