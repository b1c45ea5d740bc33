/*
 * Converts between images and data-URI strings of the form data:image/<type>;base64,<payload>.
 * isBase64Image checks the header, extractBase64Data strips it, bitmapToBase64 builds it from a
 * PNG encoding, and base64ToFile writes a decoded payload to disk. On null, blank or failing input
 * each method returns null, false or an empty string instead of throwing.
 */
package com.syvonix.lib.applet.utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object Base64Utils {
    private const val BASE64_IMAGE_HEAD_PREFIX = "data:image/"
    private const val BASE64_DATA_PREFIX = "base64,"
    private const val BASE64_IMAGE_HEAD_SUFFIX = ";"

    /**
     * 判断字符是否为base64图片数据
     */
    @JvmStatic
    fun isBase64Image(data: String?): Boolean {
        data ?: return false
        if (data.isBlank()) {
            return false
        }
        // Only the text before the first "base64," is checked. For example,
        // "data:image/png;base64,AAA" gives "data:image/png;", which passes, while a string
        // without "base64," is checked whole and must itself end in ";".
        return with(data.substringBefore(BASE64_DATA_PREFIX)) {
            this.startsWith(BASE64_IMAGE_HEAD_PREFIX) && this.endsWith(BASE64_IMAGE_HEAD_SUFFIX)
        }
    }

    /**
     * 从完整的图片区数据中分离base64数据
     */
    @JvmStatic
    fun extractBase64Data(data: String?): String {

        return if (isBase64Image(data)) {
            // Splitting after the first ";base64," leaves only the payload; the non-null assertion
            // holds because isBase64Image already rejected null.
            data!!.substringAfter("$BASE64_IMAGE_HEAD_SUFFIX$BASE64_DATA_PREFIX")
        } else {
            ""
        }
    }

    /**
     * bitmap转base64
     */
    @JvmStatic
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        var result: String? = null
        var baos: ByteArrayOutputStream? = null
        try {
            if (bitmap != null) {
                baos = ByteArrayOutputStream()
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)

                    baos.flush()
                    baos.close()

                    val bitmapBytes = baos.toByteArray()
                    result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        } finally {
            try {
                baos?.flush()
                baos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        // The payload gets the data:image/png;base64, header, so the result passes isBase64Image;
        // null comes back when the bitmap is null or the encoding failed.
        return if (result != null) "$BASE64_IMAGE_HEAD_PREFIX${"png"};$BASE64_DATA_PREFIX$result" else null
    }

    @JvmStatic
    fun base64ToFile(base64String: String?, filePath: String?): File? {
        base64String ?: return null
        if (base64String.isBlank()) {
            return null
        }

        filePath ?: return null
        if (filePath.isBlank()) {
            return null
        }

        var fos: FileOutputStream? = null
        var file: File? = null

        try {
            file = File(filePath)
            if (!file.exists()) {
                file.createNewFile()
            }

            // Base64解码
            val bytes = Base64.decode(base64String, Base64.DEFAULT)
            // FileOutputStream truncates an existing file, so its old content is replaced by the
            // decoded bytes.
            fos = FileOutputStream(file)
            fos.write(bytes)
        } catch (e: Exception) {
            // Errors such as malformed Base64 or a missing parent directory are caught, and null
            // is returned.
            e.printStackTrace()
            file = null
        } finally {
            IoUtils.closeQuietly(fos)
        }

        return file
    }

}
