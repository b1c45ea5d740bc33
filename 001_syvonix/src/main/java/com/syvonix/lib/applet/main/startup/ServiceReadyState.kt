/*
 * Applies the applet's runtime configuration to the host activity once the service reports that it
 * is ready. onPageLoad runs handleServiceReady, which makes sure the config is loaded and notifies
 * the listener. It then applies a transparent web view background, the screenshot flag, the
 * watermark and the dark-mode theme. The config must be loaded first, because those later steps
 * read it.
 */
package com.syvonix.lib.applet.main.startup

import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import com.syvonix.lib.applet.interfaces.IFinWatermarkFactory
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.load.AppletHost
import com.syvonix.lib.applet.main.AppletHolder.AppRuntime
import com.syvonix.lib.applet.utils.ThemeUtil

@Suppress("DEPRECATION")
class ServiceReadyState(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val initParam: String?
) : HomeTask(activity) {

    private fun handleServiceReady() {
        AppletHost.ReportEvents.report(eventSource(), "on_service_ready")
        // initConfig is skipped when the service state already reports the config as initialized,
        // so the config is not loaded twice.
        if (!appletSession().startupState().serviceState().isConfigInitialized()) {
            appConfig().initConfig(hostActivity(), initParam)
        }
        eventListener.onServiceReady()
        pageContainer().setWebViewBackgroundColor(ContextCompat.getColor(hostActivity(), android.R.color.transparent))
        applyScreenShotFlag()
        applyWatermark()
        ThemeUtil.applyDarkModeUpdate(hostActivity(), pageContainer(), appConfig())
    }

    /**
     * FLAG_SECURE blocks screenshots and screen recording of the window. It is cleared when the
     * config allows screenshots and set otherwise.
     */
    private fun applyScreenShotFlag() {
        if (appConfig().enableScreenShot) {
            (hostActivity() as AppCompatActivity).window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            (hostActivity() as AppCompatActivity).window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * The factory class is named in the SDK config and created by reflection, so it needs a public
     * no-argument constructor and must implement IFinWatermarkFactory. Any exception, such as a
     * missing class or a failed cast, is caught and only printed.
     */
    private fun applyWatermark() {
        try {
            if (appConfig().enableWatermark) {
                // When no factory class is configured, the method returns without adding or
                // removing a watermark.
                val watermarkFactoryClass = sdkConfig().watermarkFactoryClass ?: return
                val finWatermarkFactory =
                    Class.forName(watermarkFactoryClass).newInstance() as IFinWatermarkFactory
                val layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                appletSession().setWatermarkView(
                    finWatermarkFactory.createWatermarkView(
                        hostActivity(),
                        layoutParams,
                        AppRuntime.currentAppId(),
                        appConfig().watermarkExtra
                    )
                )
                appletSession().watermarkView()?.run {
                    // The MATCH_PARENT params are used only when the factory's view comes back
                    // without its own layout params. Otherwise the view is added with the params
                    // it already has.
                    layoutParams.takeIf {
                        this.layoutParams == null
                    }?.let {
                        rootLayout().addView(this, it)
                    } ?: rootLayout().addView(this)
                }
            } else {
                // When watermarks are disabled, any watermark view held by the session is removed
                // from the root layout.
                appletSession().watermarkView()?.let(rootLayout()::removeView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPageLoad() {
        super.onPageLoad()
        handleServiceReady()
    }
}
