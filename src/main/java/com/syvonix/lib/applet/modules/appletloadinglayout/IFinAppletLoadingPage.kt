/*
 * Base loading page: a FrameLayout holding a full-size loading layout and, drawn above it, a
 * full-size failure layout that starts hidden. Subclasses supply both layout resources and fill
 * them with content.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

abstract class IFinAppletLoadingPage @JvmOverloads constructor(context: Context) : FrameLayout(context, null, 0) {

    /**
     * These initializers run during base construction, before subclass fields exist, so
     * getLoadingLayoutRes and getFailureLayoutRes must not depend on subclass state.
     */
    val loadingLayout: View = LayoutInflater.from(context).inflate(getLoadingLayoutRes(), null).also {
        addView(it, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }

    val failureLayout: View = LayoutInflater.from(context).inflate(getFailureLayoutRes(), null).also {
        it.visibility = View.GONE
        addView(it, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }

    abstract fun getLoadingLayoutRes(): Int
    abstract fun getFailureLayoutRes(): Int

    abstract fun onUpdate(appTitle: String, appAvatarUrl: String)
    abstract fun onLoadingFailure(msg: String)
    open fun onLoadingFailure(title:String, msg: String) {

    }
}
