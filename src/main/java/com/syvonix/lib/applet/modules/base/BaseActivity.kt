package com.syvonix.lib.applet.modules.base

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.ext.screen.setStatusBarColor
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.uniplugins_mopsdk.R

/**
 * The SDK's activities: each lifecycle step is passed on to [lifecycleRegistry].
 */
open class BaseActivity : AppCompatActivity() {

    val lifecycleRegistry = LifecycleRegistry()

    /**
     * In float mode [root] takes the configured size and position; otherwise it is left as laid
     * out.
     */
    fun configFloatWindow(root: View) {
        val config = FinAppDataSource.finAppConfig.uiConfig?.floatWindowConfig ?: return
        if (!config.floatMode) return
        val params = root.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.marginStart = config.x
        params.topMargin = config.y
        params.width = config.width
        params.height = config.height
        root.layoutParams = params
    }

    /**
     * The status bar takes the colour of the screen's title bar (fin_color_bar_auto).
     */
    fun initStatusBar() {
        val color = ContextCompat.getColor(this, R.color.fin_color_bar_auto)
        setStatusBarColor(color, color)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.onCreate()
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.onStart()
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.onResume()
    }

    override fun onPause() {
        lifecycleRegistry.onPause()
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.onDestroy()
        super.onDestroy()
    }
}
