/*
 * Rewrites an I420 frame into NV21 layout in a pooled buffer. Both layouts are 4:2:0, so the byte
 * count and the dimensions stay the same, and predictSize returns the size it was given.
 */
package com.syvonix.lib.applet.media.transform.ops

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.ImageTransform

class I420ToNv21Transform : ImageTransform {
    override fun transform(
        frame: ImageTransform.Frame,
        pool: BufferPool,
        last: Boolean
    ): Pair<ImageTransform.Frame, BufferPool.PooledBuffer> {
        val targetBuffer = pool.obtain(frame.size.byteSize, last)
        val size = predictSize(frame.size)
        YuvUtil.yuvI420ToNV21(frame.bytes, frame.width, frame.height, targetBuffer.bytes)
        val result = ImageTransform.Frame(targetBuffer.bytes, size)
        return Pair(result, targetBuffer)
    }

    override fun predictSize(size: ImageTransform.Size): ImageTransform.Size {
        return size
    }
}
