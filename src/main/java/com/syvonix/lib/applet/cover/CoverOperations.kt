/*
 * Declares the cover-view calls a page makes, keyed by a view tag or data string and a callback
 * id, plus the shared steps behind them and the events covers report. The generic insertCover
 * takes the method name the call reports under and a constructor that builds the cover inside a
 * parent layout from its CoverParams. sendApiOk and sendApiFail answer a callback id under a
 * method name.
 */
package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * The cover view calls a page hands to CoversManager, the shared insert/update/remove steps
 * behind them, and the events the covers report back.
 */
interface CoverOperations {

    fun insertTextView(tagView: String?, callbackId: String?)

    fun updateTextView(tagView: String?, callbackId: String?)

    fun removeTextView(tagView: String?, callbackId: String?)

    fun insertScrollView(tagView: String?, callbackId: String?)

    fun updateScrollView(tagView: String?, callbackId: String?)

    fun removeScrollView(tagView: String?, callbackId: String?)

    fun insertImageView(tagView: String?, callbackId: String?)

    fun updateImageView(tagView: String?, callbackId: String?)

    fun removeImageView(tagView: String?, callbackId: String?)

    fun animateCoverView(animationData: String?, callbackId: String?)

    fun insertCover(
        coverData: String?,
        callbackId: String?,
        methodName: String,
        constructor: (coverParent: FrameLayout, coverParams: CoverParams) -> Unit
    )

    fun updateCover(tagView: String?, callbackId: String?, methodName: String)

    fun removeCover(tagView: String?, callbackId: String?, methodName: String)

    fun sendApiOk(callbackId: String?, methodName: String)

    fun sendApiFail(callbackId: String?, methodName: String)

    fun onCoverViewTapEvent(cover: Cover<*>, event: MotionEvent)

    fun onCoverViewScrollEvent(cover: Cover<*>, event: MotionEvent)

    fun onCoverImageViewLoad(coverImage: CoverView, width: Int, height: Int)
}
