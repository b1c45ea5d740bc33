/*
 * Runs a frame through an ordered list of transforms, feeding each output into the next step, with
 * all steps sharing one pool. Only the final step gets last = true, so its buffer stays outside
 * the pool and is not handed to later steps. predictSize does the same walk over sizes without
 * touching any pixels. release empties the pool.
 */
package com.syvonix.lib.applet.media.transform

import android.content.Context

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.media.transform.ImageTransform.Frame
import com.syvonix.lib.applet.media.transform.ImageTransform.Size

import java.text.DecimalFormat

class TransformChain(
    private val transforms: List<ImageTransform>,
    private var logger: FrameLogger?
) {

    private val pool = BufferPool()

    fun transform(bytes: ByteArray, width: Int, height: Int): Frame {
        var frame = Frame(bytes, width, height)
        var lastBuffer: BufferPool.PooledBuffer? = null
        val numberFormat = DecimalFormat("00")
        val startTime = System.currentTimeMillis()
        // If the list is empty, the loop does nothing and the returned frame wraps the caller's
        // own bytes.
        transforms.forEachIndexed { index, transform ->
            val last = index == transforms.size - 1
            val result = transform.transform(frame, pool, last)
            logger?.log("${numberFormat.format(index)}-${transform.javaClass.simpleName}", result.first)
            // The previous buffer is recycled only after this step has read it and got its own
            // output buffer, so obtain cannot return the array that is this step's input.
            if (lastBuffer != null) {
                pool.recycle(lastBuffer!!)
            }
            frame = result.first
            lastBuffer = result.second
            pool.logStats()
        }
        FinAppTrace.d("Transformers", "frame transform cost - ${System.currentTimeMillis() - startTime}")
        // The logger is dropped after the first call, so only the first frame is logged.
        logger = null
        return frame
    }

    fun predictSize(width: Int, height: Int): Size {
        var size = Size(width, height)
        transforms.forEach {
            val oldW = size.width
            val oldH = size.height
            size = it.predictSize(size)
            FinAppTrace.d("Transformers", "predict(${it.javaClass.simpleName}) " +
                    "from(${oldW}, ${oldH}) -> to(${size.width}, ${size.height})")
        }
        return size
    }

    fun release() {
        pool.clear()
        pool.logStats()
    }

    class FrameLogger(context: Context) {

        fun log(prefix: String, frame: Frame) {
        }

    }

    companion object
}
