/*
 * Default loading page that supplies both layouts to the base class, writes failure text and the
 * title into them, and starts an avatar load that AvatarCallback and AvatarRunnable apply later.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.widget.TextView
import com.syvonix.lib.applet.ext.screen.isNotEmpty
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.uniplugins_mopsdk.R

class FinAppletDefaultLoadingPage(context: Context) : IFinAppletLoadingPage(context) {
    override fun getLoadingLayoutRes(): Int = R.layout.fin_applet_fin_applet_default_loading_layout

    override fun getFailureLayoutRes(): Int = R.layout.fin_applet_fin_applet_default_failure_layout

    /**
     * Only sets the text; this method does not make the failure layout visible.
     */
    override fun onLoadingFailure(msg: String) {
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailed).text = msg
    }

    override fun onLoadingFailure(title: String, msg: String) {
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailedTitle).text = title
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailed).text = msg
    }

    override fun onUpdate(appTitle: String, appAvatarUrl: String) {
        loadingLayout.findViewById<TextView>(R.id.tvTitle).text = appTitle

        // When isNotEmpty rejects the URL, no load starts and the avatar view stays as the layout
        // defines it.
        if (isNotEmpty(appAvatarUrl)) {
            ImageLoader.get(context).load(appAvatarUrl, AvatarCallback(this))
        }
    }

}
