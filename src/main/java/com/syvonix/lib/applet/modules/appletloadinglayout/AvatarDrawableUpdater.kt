/*
 * Puts a loaded drawable into the page's ivAvatar view and gives that view a white background
 * first. AvatarLoadCallback posts it through View.post, so it runs on the main thread.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import com.syvonix.lib.applet.R
import com.makeramen.roundedimageview.RoundedImageView

internal class AvatarDrawableUpdater(
    private val avatarLoadCallback: FinAppletDefaultLoadingPage.AvatarLoadCallback,
    private val drawable: Drawable
) : Runnable {
    override fun run() {
        avatarLoadCallback.page.let {
            it.loadingLayout.findViewById<RoundedImageView>(R.id.ivAvatar)
                .setBackgroundColor(ContextCompat.getColor(it.context, android.R.color.white))
            it.loadingLayout.findViewById<RoundedImageView>(R.id.ivAvatar)
                .setImageDrawable(drawable)
        }
    }
}
