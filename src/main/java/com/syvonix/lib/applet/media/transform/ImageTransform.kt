/*
 * Defines one step of a pixel pipeline: it reads a Frame, writes into a buffer from the shared
 * pool, and can report its output size without doing the work.
 */
package com.syvonix.lib.applet.media.transform

interface ImageTransform {

    fun transform(frame: Frame, pool: BufferPool, last: Boolean): Pair<Frame, BufferPool.PooledBuffer>

    fun predictSize(size: Size): Size

    class Frame(val bytes: ByteArray, val size: Size) {
        constructor(bytes: ByteArray, width: Int, height: Int) : this(bytes, Size(width, height))

        val width: Int get() = size.width

        val height: Int get() = size.height
    }

    /**
     * A 640x480 Size gives a byteSize of 640*480/2*3 = 460800.
     */
    class Size(val width: Int, val height: Int) {

        // Byte count of a YUV 4:2:0 frame of this size
        val byteSize: Int
            get() = width * height / 2 * 3

        override fun toString(): String = "Size(width=$width, height=$height)"
    }
}
