/*
 * Flips an I420 frame left to right into a pooled buffer of the same byte count. Dimensions do not
 * change, so predictSize returns its input.
 */
package com.syvonix.lib.applet.media.transform.ops

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.ImageTransform

class MirrorTransform : ImageTransform {
    override fun transform(
        frame: ImageTransform.Frame,
        pool: BufferPool,
        last: Boolean
    ): Pair<ImageTransform.Frame, BufferPool.PooledBuffer> {
        val targetBuffer = pool.obtain(frame.size.byteSize, last)
        val size = predictSize(frame.size)
        YuvUtil.yuvMirrorI420LeftRight(frame.bytes, frame.width, frame.height, targetBuffer.bytes)
        val result = ImageTransform.Frame(targetBuffer.bytes, size)
        return Pair(result, targetBuffer)
    }

    override fun predictSize(size: ImageTransform.Size): ImageTransform.Size {
        return size
    }
}
