/*
 * Resizes an I420 frame by one factor on both axes into a pooled buffer sized for the scaled
 * dimensions. These dimensions are rounded down to even values.
 */
package com.syvonix.lib.applet.media.transform.ops

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.ImageTransform

class ScaleTransform(var scale: Float = 1f) : ImageTransform {

    override fun transform(
        frame: ImageTransform.Frame,
        pool: BufferPool,
        last: Boolean
    ): Pair<ImageTransform.Frame, BufferPool.PooledBuffer> {
        val size = predictSize(frame.size)
        val w = size.width
        val h = size.height
        // The buffer is sized from the predicted output, not the input, because the byte count
        // changes with the scale.
        val targetBuffer = pool.obtain(ImageTransform.Size(w, h).byteSize, last)
        YuvUtil.yuvScaleI420(
            frame.bytes, frame.width, frame.height,
            targetBuffer.bytes, w, h,
            3
        )
        val result = ImageTransform.Frame(targetBuffer.bytes, w, h)
        return Pair(result, targetBuffer)
    }

    override fun predictSize(size: ImageTransform.Size): ImageTransform.Size {
        // With scale 0.25 on 1366x768, the width truncates to 341 and is lowered to 340, and the
        // height is 192.
        var w = (size.width * scale).toInt()
        var h = (size.height * scale).toInt()
        if (w % 2 != 0) {
            w--
        }
        if (h % 2 != 0) {
            h--
        }
        return ImageTransform.Size(w, h)
    }
}
