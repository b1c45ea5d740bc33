/*
 * Rewrites an NV12 frame into I420 layout in a pooled buffer. Both are 4:2:0 layouts with the same
 * byte count, so the dimensions and predictSize stay the same.
 */
package com.syvonix.lib.applet.media.transform.ops

import com.syvonix.lib.applet.media.YuvUtil
import com.syvonix.lib.applet.media.transform.BufferPool
import com.syvonix.lib.applet.media.transform.ImageTransform

class Nv12ToI420Transform : ImageTransform {
    override fun transform(
        frame: ImageTransform.Frame,
        pool: BufferPool,
        last: Boolean
    ): Pair<ImageTransform.Frame, BufferPool.PooledBuffer> {
        val targetBuffer = pool.obtain(frame.size.byteSize, last)
        val size = predictSize(frame.size)
        YuvUtil.yuvNV12ToI420(frame.bytes, frame.width, frame.height, targetBuffer.bytes)
        val result = ImageTransform.Frame(targetBuffer.bytes, size)
        return Pair(result, targetBuffer)
    }

    override fun predictSize(size: ImageTransform.Size): ImageTransform.Size {
        return size
    }

    companion object
}
