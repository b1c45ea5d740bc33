/*
 * Pure byte-array transforms on NV21 frames, which hold a Y plane of width*height bytes followed
 * by interleaved V/U pairs at half resolution, 1.5 bytes per pixel in total. The functions share
 * no state, and rotateYuv relies on reverseBytes for its second step. Each function allocates a
 * fresh output array sized from the dimensions it is given, so the caller must pass dimensions
 * that match the input buffer.
 */
package com.syvonix.lib.applet.media.camera2

internal object YuvConverter {

    /**
     * 逆序翻转 NV21 数据
     * @param src NV21 帧数据
     */
    private fun reverseBytes(src: ByteArray, width: Int, height: Int): ByteArray {
        val len = width * height * 3 / 2
        val out = ByteArray(len)
        var index = 0
        // The Y plane is copied in reverse byte order.
        var deIndex = width * height - 1
        while (deIndex >= 0) {
            out[index++] = src[deIndex--]
        }
        // Chroma is reversed pair by pair while V stays before U inside each pair; for example, a
        // source tail V1 U1 V2 U2 becomes V2 U2 V1 U1.
        deIndex = len - 1
        while (deIndex >= width * height) {
            out[index++] = src[deIndex - 1]
            out[index++] = src[deIndex--]
            deIndex--
        }
        return out
    }

    /**
     * Output is RGBA with 4 bytes per pixel in row order.
     */
    fun yuvToRgba(yuvData: ByteArray, w: Int, h: Int): ByteArray? {
        val out = ByteArray(w * h * 4)
        var uvIndex: Int
        var g: Int
        var b: Int
        var r: Int
        var index: Int

        for (j in 0 until h) {
            for (i in 0 until w) {
                // NV21：每两列共用一组 VU
                uvIndex = w * h + w * (j / 2) + (i - (i % 2))
                val y1: Int = 0xff and yuvData[j * w + i].toInt()
                // NV21 stores V first, so the byte at uvIndex is V and the byte after it is U.
                val v1: Int = 0xff and yuvData[uvIndex].toInt()
                val u1: Int = 0xff and yuvData[uvIndex + 1].toInt()
                val u = 128
                val v = 128

                // Clamping to 0..255 keeps toByte() from wrapping; for example, y1 = 250 and v1 =
                // 200 give 250 + 98 = 348, which is stored as 255.
                r = (y1 + (1.370705f * (v1 - v)).toInt()).coerceIn(0, 255)
                g = (y1 - (0.698001f * (v1 - v) + 0.337633f * (u1 - u)).toInt()).coerceIn(0, 255)
                b = (y1 + (1.732446f * (u1 - u)).toInt()).coerceIn(0, 255)

                // alpha = 255
                index = j * w + i
                index *= 4
                out[index] = r.toByte()
                out[index + 1] = g.toByte()
                out[index + 2] = b.toByte()
                out[index + 3] = 255.toByte()
            }
        }
        return out
    }

    /**
     * 顺时针 90度旋转 NV21
     * @param src NV21 帧数据
     */
    fun rotateNv21Clockwise(src: ByteArray, width: Int, height: Int): ByteArray {
        val len = width * height * 3 / 2
        val out = ByteArray(len)
        var y = 0
        // Output row j is source column j read from bottom to top, so the result is height wide
        // and width tall.
        for (j in 0 until width) {
            for (i in height - 1 downTo 0) {
                out[y++] = src[width * i + j]
            }
        }
        // UV 分量从末尾向前填充
        var p = width * height * 3 / 2 - 1
        // Walking the source chroma columns from right to left while writing backwards from the
        // end puts each V/U pair in its rotated place, with V still before U.
        for (j in width - 1 downTo 1 step 2) {
            for (i in 0 until height / 2) {
                val k = width * height + width * i + j
                out[p--] = src[k]
                out[p--] = src[k - 1]
            }
        }
        return out
    }

    fun rotateYuv(nv21: ByteArray, w: Int, h: Int): ByteArray {
        val dst = ByteArray(w * h * 3 / 2)
        var j: Int
        var k = 0
        val m = w * h
        // uOffset is the number of chroma rows, h/2.
        val uOffset = if (w == 0 && h == 0) 0 else h shr 1
        val vOffset = m
        // y图像数据
        for (x in 0 until w) {
            j = 0
            for (y in 0 until h) {
                dst[k++] = nv21[j + x]
                j += w
            }
        }
        // uv交错排列
        for (x in 0 until w step 2) {
            j = vOffset
            for (y in 0 until uOffset) {
                dst[k] = nv21[j + x]
                dst[k + 1] = nv21[j + x + 1]
                k += 2
                j += w
            }
        }
        // Reversing the transposed frame maps source pixel (row y, column x) to output (row w-1-x,
        // column h-1-y) in an h-wide image.
        return reverseBytes(dst, w, h)
    }

    /**
     * 视频帧裁剪
     * @param width 原始分辨率 width
     * @param height 原始分辨率 height
     * @param x 裁剪起点 x
     * @param y 裁剪起点 y
     * @param w 裁剪尺寸 width
     * @param h 裁剪尺寸 height
     */
    fun cropNv21(src: ByteArray, width: Int, height: Int, x: Int, y: Int, w: Int, h: Int): ByteArray? {
        // Returns null when the crop rectangle extends past the frame.
        if (x > width || y > height || x + w > width || y + h > height) return null
        // YUV Y 分量对齐到 4
        val lx = x / 4 * 4
        val ly = y / 4 * 4
        // YUV Y 分量对齐到 4
        val lw = w / 4 * 4
        val lh = h / 4 * 4
        // 1.5YUV
        val size = lw * lh / 2
        // The output holds lw*lh luma bytes plus half that amount of chroma; for example, 100x60
        // gives 6000 + 3000 = 9000 bytes.
        val buffer = size + (lw * lh)
        val out = ByteArray(buffer)
        // lx is a multiple of 4 and so even, which keeps the chroma start on a V/U pair boundary.
        val m = width * height + lx
        // n places chroma row ly/2 right after the luma block, so chroma row r lands at lw*lh + (r
        // - ly/2)*lw.
        val n = lw * lh - (((ly / 2) * lw))
        var i = ly
        while (i < ly + lh) {
            System.arraycopy(src, i * width + lx, out, (i - ly) * lw, lw)
            // Only even rows copy a chroma row, because each chroma row covers two luma rows.
            if (i % 2 == 0) {
                System.arraycopy(src, m + (i shr 1) * width, out, (((i shr 1) * lw) + n), lw)
            }
            i++
        }
        return out
    }
}
