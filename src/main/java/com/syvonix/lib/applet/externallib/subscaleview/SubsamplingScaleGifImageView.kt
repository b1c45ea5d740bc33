/*
 * A SubsamplingScaleImageView that plays GIF data: a GifAdapter decodes the frames, and each
 * non-null frame bitmap is pushed in as a new image source. setGif passes bytes to the adapter,
 * and stop, reset and the gif dimensions delegate to it. Detaching from the window releases the
 * adapter.
 */
package com.syvonix.lib.applet.externallib.subscaleview

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.syvonix.lib.applet.gifview.GifAdapter
import com.syvonix.lib.applet.gifview.GifImageHost

class SubsamplingScaleGifImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SubsamplingScaleImageView(context, attrs), GifImageHost {
    /**
     * Although lazy, the adapter is created during construction because init registers the frame
     * listener on it.
     */
    private val gifAdapter: GifAdapter by lazy { GifAdapter() }

    init {
        gifAdapter.setFrameListener(object : GifAdapter.GifFrameListener {
            override fun onFrame(bitmap: Bitmap?) {
                bitmap?.let { setImage(ImageSource.bitmap(it)) }
            }
        })
    }

    override fun setGif(data: ByteArray) {
        gifAdapter.setData(data)
    }

    override fun stop() {
        gifAdapter.stop()
    }

    override val gifWidth: Int get() {
        return gifAdapter.width
    }

    override val gifHeight: Int get() {
        return gifAdapter.height
    }

    fun reset() {
        gifAdapter.reset()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gifAdapter.release()
    }
}
