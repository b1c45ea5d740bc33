/*
 * Cuts the largest centred region with the given aspect ratio out of an I420 frame into a pooled
 * buffer. Width, height and the two offsets are all kept even, which fits 4:2:0 chroma planes at
 * half resolution.
 */
package com.syvonix.lib.applet.media.transform.ops

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.ImageTransform

class CropToRatioTransform constructor(
    private var widthRatio: Int, private var heightRatio: Int
) : ImageTransform {

    override fun transform(
        frame: ImageTransform.Frame,
        pool: BufferPool,
        last: Boolean
    ): Pair<ImageTransform.Frame, BufferPool.PooledBuffer> {
        val size = predictSize(frame.size)
        val w = size.width
        val h = size.height
        val targetBuffer = pool.obtain(size.byteSize, last)
        // Cropping 1280x720 to 1:1 gives a 720x720 region with offsetX (1280-720)/2 = 280 and
        // offsetY 0. An odd offset is lowered by one.
        var offsetX = (frame.width - w) / 2
        var offsetY = (frame.height - h) / 2
        if (offsetX % 2 != 0) {
            offsetX--
        }
        if (offsetY % 2 != 0) {
            offsetY--
        }
        YuvUtil.yuvCropI420(
            frame.bytes, frame.width, frame.height,
            targetBuffer.bytes, w, h, offsetX, offsetY
        )
        val result = ImageTransform.Frame(targetBuffer.bytes, size)
        return Pair(result, targetBuffer)
    }

    override fun predictSize(size: ImageTransform.Size): ImageTransform.Size {
        // The scale is the smaller fit of the two axes. For 3:4 on 1280x720, min(426.7, 180) =
        // 180, which gives 540x720.
        val ratio = Math.min(size.width * 1f / widthRatio, size.height * 1f / heightRatio)
        var w = (widthRatio * ratio).toInt()
        var h = (heightRatio * ratio).toInt()
        if (w % 2 != 0) {
            w--
        }
        if (h % 2 != 0) {
            h--
        }
        return ImageTransform.Size(w, h)
    }

    /**
     * The new ratio applies to later transform and predictSize calls.
     */
    fun setRatio(widthRatio: Int, heightRatio: Int) {
        this.widthRatio = widthRatio
        this.heightRatio = heightRatio
    }

    companion object
}
