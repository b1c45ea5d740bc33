/*
 * Applies a loaded avatar to the page's ivAvatar view when run, reaching the page through the
 * callback that created it.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.uniplugins_mopsdk.R

internal class AvatarRunnable(
    private val avatarCallback: AvatarCallback,
    private val drawable: Drawable
) : Runnable {
    override fun run() {
        with(avatarCallback.page) {
            // The white background goes on first, so transparent parts of the drawable show white.
            loadingLayout.findViewById<RoundedImageView>(R.id.ivAvatar).setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
            loadingLayout.findViewById<RoundedImageView>(R.id.ivAvatar).setImageDrawable(drawable)
        }
    }
}
