package com.syvonix.lib.applet.externallib.subscaleview

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import com.syvonix.lib.applet.gifview.GifAdapter
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.g

class SubsamplingScaleGifImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SubsamplingScaleImageView(context, attrs), g {
    /**
     * First touched in init, so the adapter is created during construction despite lazy.
     */
    private val gifAdapter: GifAdapter by lazy { GifAdapter() }

    init {
        // Each bitmap the adapter delivers replaces the displayed image.
        gifAdapter.a(object : GifAdapter.f {
            override fun a(bitmap: Bitmap) {
                setImage(ImageSource.a(bitmap))
            }
        })
    }

    override fun setGif(data: ByteArray) {
        gifAdapter.a(data)
    }

    override fun f() {
        gifAdapter.e()
    }

    override fun getGifWidth(): Int {
        return gifAdapter.c()
    }

    override fun getGifHeight(): Int {
        return gifAdapter.b()
    }

    override fun e() {
        gifAdapter.a()
    }

    /**
     * super runs first so the view's own detach handling finishes before the adapter call.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gifAdapter.d()
    }
}
