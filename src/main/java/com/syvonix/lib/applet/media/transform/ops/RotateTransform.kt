/*
 * Rotates an I420 frame by a fixed number of degrees into a pooled buffer. Rotation keeps the
 * pixel count, so the buffer is sized from the input frame. predictSize swaps width and height for
 * quarter turns.
 */
package com.syvonix.lib.applet.media.transform.ops

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.ImageTransform

class RotateTransform(private val degrees: Int) : ImageTransform {

    override fun transform(
        frame: ImageTransform.Frame,
        pool: BufferPool,
        last: Boolean
    ): Pair<ImageTransform.Frame, BufferPool.PooledBuffer> {
        val targetBuffer = pool.obtain(frame.size.byteSize, last)
        val size = predictSize(frame.size)
        YuvUtil.yuvRotateI420(
            frame.bytes, frame.width, frame.height,
            targetBuffer.bytes, degrees
        )
        val result = ImageTransform.Frame(targetBuffer.bytes, size)
        return Pair(result, targetBuffer)
    }

    /**
     * With degrees 270, a 1280x720 size becomes 720x1280. With 180 or 45, it stays 1280x720. With
     * -90, -90 % 180 is -90, so it also swaps.
     */
    override fun predictSize(size: ImageTransform.Size): ImageTransform.Size {
        // Width and height are swapped whenever degrees is an odd multiple of 90. Any other value keeps
        // the size.
        return if (degrees % 90 == 0 && degrees % 180 != 0) ImageTransform.Size(size.height, size.width) else
            ImageTransform.Size(size.width, size.height)
    }
}
