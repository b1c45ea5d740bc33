/*
 * Receives the avatar drawable from ImageLoader and posts an AvatarRunnable to MainHandler's
 * handler instead of touching views inside the callback.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.graphics.drawable.Drawable
import com.syvonix.lib.applet.modules.imageloader.DrawableCallback
import com.syvonix.lib.applet.utils.MainHandler

class AvatarCallback(internal val page: FinAppletDefaultLoadingPage) : DrawableCallback {
    override fun onLoadSuccess(drawable: Drawable) {
        MainHandler.getHandler().post(AvatarRunnable(this, drawable))
    }

    override fun onLoadFailure() {

    }
}
