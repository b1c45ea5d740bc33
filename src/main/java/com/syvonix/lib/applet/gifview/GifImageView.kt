/*
 * An ImageView that forwards GIF data and playback calls to a private GifAdapter. It displays each
 * frame the adapter reports by setting it as the view's bitmap. The adapter is released when the
 * view is detached from its window.
 */
package com.syvonix.lib.applet.gifview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView

/**
 * ImageView that shows the frames delivered by a [GifAdapter].
 */
@SuppressLint("AppCompatCustomView")
class GifImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) :
    ImageView(context, attrs), GifImageHost {

    private val gifAdapter by lazy { GifAdapter() }

    init {
        // Registering the listener in init touches the lazy adapter, so the adapter is created
        // during construction. A null frame clears the displayed image.
        gifAdapter.setFrameListener(object : GifAdapter.GifFrameListener {
            override fun onFrame(bitmap: Bitmap?) {
                setImageBitmap(bitmap)
            }
        })
    }

    override fun setGif(data: ByteArray) {
        gifAdapter.setData(data)
    }

    override fun stop() {
        gifAdapter.stop()
    }

    /**
     * The GIF dimensions come from the adapter, not from the view's own measured size.
     */
    override val gifWidth: Int
        get() {
            return gifAdapter.width
        }
    override val gifHeight: Int
        get() {
            return gifAdapter.height
        }

    fun reset() {
        gifAdapter.reset()
    }

    /**
     * The adapter is released after the superclass has handled the detach.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gifAdapter.release()
    }
}
