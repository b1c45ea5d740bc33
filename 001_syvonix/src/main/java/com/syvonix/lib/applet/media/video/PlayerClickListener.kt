/*
 * On click, once a page host exists and the player reports ready, routes the host's surfaces to
 * the player and hides the thumbnail. Clicks before that do nothing.
 */
package com.syvonix.lib.applet.media.video

import android.view.View

class PlayerClickListener(
    private val videoController: VideoController
): View.OnClickListener {

    override fun onClick(v: View?) {
        val pageFragment = videoController.getPageHost()
        if (pageFragment != null && videoController.getPlayerOf()?.isReady() == true) {
            pageFragment.setSurfaceCallback { surface ->
                videoController.getPlayerOf()?.setSurface(surface)
            }
            videoController.hideThumbnailOf()
        }
    }
}
