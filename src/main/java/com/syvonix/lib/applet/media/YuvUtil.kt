package com.syvonix.lib.applet.media

object YuvUtil {
    init {
        // Loading runs once, on first use of YuvUtil, and must finish before any external function
        // is called. A missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("fin-yuvutil")
    }

    /**
     * @biref in image crop
     * @param i420Src Source i420 image data
     * @param width The width of source i420 image.
     * @param height The height of source i420 image.
     * @param i420Dst Destination i420 image data
     * @param dst_width The bounds of the crop in pixels.
     * @param dst_height The bounds of the crop in pixels.
     * @param left Coordinates of the left side of the crop rectangle.
     * @param top Coordinates of the top side of the crop rectangle.
     */
    external fun yuvCropI420(
        i420Src: ByteArray?,
        width: Int,
        height: Int,
        i420Dst: ByteArray?,
        dst_width: Int,
        dst_height: Int,
        left: Int,
        top: Int
    )

    /**
     * @biref in image scale
     * @param i420Src Source i420 image data
     * @param width The width of source i420 image.
     * @param height The height of source i420 image.
     * @param i420Dst Destination i420 image data
     * @param dstWidth The size in pixels.
     * @param dstHeight The size in pixels.
     * @param mode
     *        kFilterNone = 0,  // Point sample; Fastest.
     *        kFilterLinear = 1,  // Filter horizontally only.
     *        kFilterBilinear = 2,  // Faster than box, but lower quality scaling down.
     *        kFilterBox = 3  // Highest quality.
     */
    external fun yuvScaleI420(
        i420Src: ByteArray?,
        width: Int,
        height: Int,
        i420Dst: ByteArray?,
        dstWidth: Int,
        dstHeight: Int,
        mode: Int
    )

    /**
     * @param i420Src Source i420 image data
     * @param width The width of source i420 image.
     * @param height The height of source i420 image.
     * @param i420Dst Destination i420 image data
     * @param degree rotate degree clockwise
     *
     * 注意width和height分别表示的是源图像的宽度和高度。如果这个数为负，它对应的帧将会被垂直翻转。
     * 如果degree是90或270，目标图像width和height是交换过后的
     */
    external fun yuvRotateI420(i420Src: ByteArray?, width: Int, height: Int, i420Dst: ByteArray?, degree: Int)

    /**
     * @param i420Src Source i420 image data
     * @param width The width of source i420 image.
     * @param height The height of source i420 image.
     * @param nv21Dst Destination nv21 image data
     */
    external fun yuvI420ToNV21(i420Src: ByteArray?, width: Int, height: Int, nv21Dst: ByteArray?)

    /**
     * @param nv12Src Source nv12 image data
     * @param width The width of source nv12 image.
     * @param height The height of source nv12 image.
     * @param i420Dst Destination i420 image data
     */
    external fun yuvNV12ToI420(nv12Src: ByteArray?, width: Int, height: Int, i420Dst: ByteArray?)

    /**
     * Copy I420 to I420 with mirror left and right
     * @param i420Src Source i420 image data
     * @param width The width of source i420 image.
     * @param height The height of source i420 image.
     * @param i420Dst Destination i420 image data
     */
    external fun yuvMirrorI420LeftRight(i420Src: ByteArray?, width: Int, height: Int, i420Dst: ByteArray?)


    /**
     * @param inputNv21 The Yuv Nv21 source image
     * @param outputRGBA The RGBA8888 out image
     * @param width The width of source Nv21 image.
     * @param height The height of source Nv21 image.
     */
    fun nv21ToRgba(inputNv21: ByteArray, outputRGBA: ByteArray, width: Int, height: Int) {
        val frameSize = width * height
        // NV21 holds a full Y plane plus a half-size interleaved chroma plane. For 640x480 that is
        // 307200 * 3 / 2 = 460800 bytes. Integer division runs first, so an odd frameSize loses a
        // byte.
        if (inputNv21.size != frameSize / 2 * 3) {
            throw IllegalArgumentException("Invalid inputNv21.size and width, height")
        }
        // Four bytes per pixel; 640x480 needs 1228800 bytes.
        if (outputRGBA.size != frameSize * 4) {
            throw IllegalArgumentException("Invalid outputRGBA.size and width, height")
        }

        var yIndex = 0
        var uvIndex = frameSize

        var nv21y: Double
        var nv21u: Double
        var nv21v: Double

        for (i in 0 until height) {
            for (j in 0 until width) {
                // yIndex moves one byte per pixel in row-major order, so it also gives the pixel's
                // output slot.
                nv21y = (inputNv21[yIndex++].toInt() and 0xFF).toDouble()
                // The V byte comes first in each chroma pair and U follows it, matching NV21's VU
                // order.
                nv21v = ((inputNv21[uvIndex + i / 2 * width + j / 2 * 2].toInt() and 0xFF) - 128).toDouble()
                nv21u = ((inputNv21[uvIndex + i / 2 * width + j / 2 * 2 + 1].toInt() and 0xFF) - 128).toDouble()

                // yIndex was already advanced, so yIndex - 1 is the current pixel. Each pixel
                // takes 4 output bytes in R, G, B, A order.
                val srcPos = (yIndex - 1) * 4

                // Each channel value is limited to 0..255 before being stored as a byte.
                outputRGBA[srcPos] = (nv21y + 1.370705 * nv21v).toInt().coerceIn(0, 255).toByte()
                outputRGBA[srcPos + 1] = (nv21y - 0.698001 * nv21u - 0.703125 * nv21v).toInt().coerceIn(0, 255).toByte()
                outputRGBA[srcPos + 2] = (nv21y + 1.732446 * nv21u).toInt().coerceIn(0, 255).toByte()
                // The fourth byte of every pixel is always written as 255 (opaque).
                outputRGBA[srcPos + 3] = 255.toByte()
            }
        }
    }
}
