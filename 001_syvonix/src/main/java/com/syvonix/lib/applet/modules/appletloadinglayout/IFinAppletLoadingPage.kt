/*
 * Base for a loading page: a FrameLayout that holds a loading layout and a failure layout. Each is
 * inflated from a resource the subclass names and stretched to fill the frame, and the failure
 * layout is added second and starts hidden.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

abstract class IFinAppletLoadingPage @JvmOverloads constructor(context: Context) :
    FrameLayout(context, null, 0) {

    val loadingLayout: View
    val failureLayout: View

    abstract fun getLoadingLayoutRes(): Int

    abstract fun getFailureLayoutRes(): Int

    @Deprecated(
        "自2.36.3版本之后不再回调，请使用 onLoadingFailure(title: String, msg: String)",
        replaceWith = ReplaceWith("onLoadingFailure(title: String, msg: String)")
    )
    abstract fun onLoadingFailure(msg: String)
    abstract fun onLoadingFailure(title: String, msg: String)

    abstract fun onUpdate(appTitle: String, appAvatarUrl: String)

    init {
        // This runs during base construction, before subclass fields are set, so
        // getLoadingLayoutRes and getFailureLayoutRes must not read subclass state.
        loadingLayout = LayoutInflater.from(context).inflate(getLoadingLayoutRes(), null)
        addView(loadingLayout, LayoutParams(-1, -1))
        failureLayout = LayoutInflater.from(context).inflate(getFailureLayoutRes(), null)
        failureLayout.visibility = View.GONE
        addView(failureLayout, LayoutParams(-1, -1))
    }
}
