/*
 * Default loading page, which supplies fixed loading and failure layouts and fills them from the
 * app's title, avatar URL and failure text. onUpdate sets the title and, for a non-empty URL, asks
 * ImageLoader for the avatar. The AvatarLoadCallback then posts an AvatarDrawableUpdater to the
 * avatar view, so the image is set on the UI thread. Among the members here, hideTechSupport is
 * the only one subclasses may override, since the layout and callback overrides are final.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.modules.imageloader.DrawableCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.ui.StringUtils

open class FinAppletDefaultLoadingPage(context: Context) :
    IFinAppletLoadingPage(context) {

    /**
     * Checked on each call to onUpdate and to the single-argument onLoadingFailure. Returning true
     * hides ivTechSupport in whichever layout is being filled.
     */
    open fun hideTechSupport(): Boolean {
        return false
    }

    final override fun getLoadingLayoutRes(): Int {
        return R.layout.fin_applet_fin_applet_default_loading_layout
    }

    final override fun getFailureLayoutRes(): Int {
        return R.layout.fin_applet_fin_applet_default_failure_layout
    }

    @Deprecated("自2.36.3版本之后不再回调", replaceWith = ReplaceWith("onLoadingFailure(title: String, msg: String)"))
    final override fun onLoadingFailure(msg: String) {
        if (hideTechSupport()) {
            failureLayout.findViewById<ImageView>(R.id.ivTechSupport).visibility = View.GONE
        } else {
            failureLayout.findViewById<ImageView>(R.id.ivTechSupport).visibility = View.VISIBLE
        }
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailed).text = msg
    }

    /**
     * Sets only the title and the message. Unlike the single-argument variant, it leaves the
     * failure layout's ivTechSupport as it was.
     */
    final override fun onLoadingFailure(title: String, msg: String) {
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailedTitle).text = title
        failureLayout.findViewById<TextView>(R.id.tvLoadingFailed).text = msg
    }

    final override fun onUpdate(appTitle: String, appAvatarUrl: String) {
        if (hideTechSupport()) {
            loadingLayout.findViewById<ImageView>(R.id.ivTechSupport).visibility = View.GONE
        } else {
            loadingLayout.findViewById<ImageView>(R.id.ivTechSupport).visibility = View.VISIBLE
        }
        loadingLayout.findViewById<TextView>(R.id.tvTitle).text = appTitle
        // An empty URL skips loading and leaves the avatar as laid out.
        if (StringUtils.isNotEmpty(appAvatarUrl)) {
            // Each call makes a fresh callback that holds this page, and the posted Runnable later
            // finds ivAvatar through it.
            ImageLoader.get(context).load(appAvatarUrl, AvatarLoadCallback(this))
        }
    }

    internal class AvatarLoadCallback(val page: FinAppletDefaultLoadingPage)
        : DrawableCallback {

        override fun onLoadSuccess(drawable: Drawable) {
            page.run {
                (this).loadingLayout.findViewById<RoundedImageView>(R.id.ivAvatar)
                    .post(AvatarDrawableUpdater(this@AvatarLoadCallback, drawable))
            }
        }

        fun onError(errorDrawable: Drawable) {
            page.run {
                (this).loadingLayout.findViewById<RoundedImageView>(R.id.ivAvatar)
                    .post(AvatarDrawableUpdater(this@AvatarLoadCallback, errorDrawable))
            }
        }

        /**
         * The loader gives no error drawable, so a failed load leaves the avatar as laid out.
         */
        override fun onLoadFailure() {
        }
    }

}
