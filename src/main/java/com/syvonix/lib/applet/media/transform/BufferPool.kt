/*
 * Reuses byte arrays between transform steps so that a chain of image operations does not allocate
 * a new array for every step. obtain takes a recycled array whose length matches the request
 * exactly, or allocates a new one, and tracks it as in use unless it is marked last. recycle moves
 * a tracked buffer back into the recycled list. Buffers marked last are never tracked, so the
 * caller can keep them. The byte totals follow both lists and are read only by logStats.
 */
package com.syvonix.lib.applet.media.transform

import com.syvonix.lib.applet.client.FinAppTrace

import java.util.LinkedList

class BufferPool {

    companion object {
        private val TAG = BufferPool::class.java.simpleName
    }

    private val inUseBuffers = LinkedList<PooledBuffer>()
    private var inUseBytes = 0L

    private val recycledBuffers = LinkedList<PooledBuffer>()
    private var recycledBytes = 0L

    fun obtain(byteSize: Int, last: Boolean): PooledBuffer {
        var buffer: PooledBuffer? = null
        // This is a linear scan where the first array of exactly the right length wins, so a
        // request for 4096 bytes never takes an 8192-byte array.
        for (index in 0 until recycledBuffers.size) {
            if (recycledBuffers[index].bytes.size == byteSize) {
                buffer = recycledBuffers.removeAt(index)
                recycledBytes -= buffer.bytes.size
                break
            }
        }
        if (buffer == null) {
            buffer = PooledBuffer(ByteArray(byteSize))
        }
        buffer?.last = last
        // Buffers handed out as the final result are not tracked by the pool
        if (buffer?.last == false) {
            buffer?.inUse = true
            inUseBuffers += buffer!!
            inUseBytes += buffer!!.bytes.size
        }
        return buffer!!
    }

    fun recycle(buffer: PooledBuffer) {
        if (buffer.last) {
            return
        }
        // A buffer that was already recycled, or was never tracked, is ignored, so it cannot be
        // added to the recycled list twice.
        if (!buffer.inUse) {
            return
        }
        inUseBuffers -= buffer
        inUseBytes -= buffer.bytes.size
        buffer.inUse = false

        recycledBuffers += buffer
        recycledBytes += buffer.bytes.size
    }

    fun clear() {
        inUseBuffers.clear()
        inUseBytes = 0

        recycledBuffers.clear()
        recycledBytes = 0
    }

    fun logStats() {
        FinAppTrace.d(
            TAG,
            "showLog InUsing(${inUseBuffers.size} - ${SizeFormatter.format(inUseBytes)}) " +
                    "Recycled(${recycledBuffers.size} - ${SizeFormatter.format(recycledBytes)})"
        )
    }

    class PooledBuffer(val bytes: ByteArray, var inUse: Boolean = false, var last: Boolean = false)

    private object SizeFormatter {

        /**
         * Integer division rounds down, so 1536 shows as "1 kb" and 3145727 shows as "2 mb".
         */
        fun format(size: Long): String = when {
            size < 1024 -> "$size bytes"
            1024 <= size && 1024 * 1024 > size -> "${size / 1024} kb"
            else -> "${size / (1024 * 1024)} mb"
        }

    }
}
