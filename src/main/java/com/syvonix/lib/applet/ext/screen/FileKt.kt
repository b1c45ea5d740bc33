/*
 * Provides stateless helpers for files and images. They read a whole file into a Base64 string,
 * walk a directory tree to collect files, and delete files along with any parent folders left
 * empty. They also shrink an image file toward a byte budget and check for or create directories.
 * The image compressor first decodes a subsampled bitmap, then shrinks it step by step, rewriting
 * the same destination file each time until its length is within the target.
 */
package com.syvonix.lib.applet.ext.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import android.util.Log
import com.syvonix.lib.applet.utils.FileUtil2
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import kotlin.math.sqrt

fun File.toBase64(): String? {
    var inputStream: InputStream? = null
    return try {
        inputStream = FileInputStream(this)
        // One read into a buffer sized by available(); only dataLength bytes, the count that read
        // reported, are encoded.
        val buffer = ByteArray(inputStream.available())
        val dataLength = inputStream.read(buffer)
        Base64.encodeToString(buffer, 0, dataLength, Base64.DEFAULT)
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
        null
    } catch (e: IOException) {
        e.printStackTrace()
        null
    } finally {
        // Closes the stream whenever it was opened, including after an error; a failure while
        // closing is printed and ignored.
        inputStream?.apply {
            try {
                close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }
}

/**
 * 获取所有文件
 *
 * @param filter 如果需要过滤文件，就传入一个过滤器
 */
fun File.listAllFiles(filter: FileFilter? = null): List<File> {
    val list = ArrayList<File>()
    // Recursive local extension: directories are descended into but never added themselves, and
    // only non-directory entries passing the filter are collected; a non-directory receiver or an
    // empty or unlistable directory adds nothing.
    fun File.collect() {
        if (!isDirectory) return
        val files = listFiles()
        if (files == null || files.isEmpty()) return
        files.forEach {
            if (it.isDirectory) {
                it.collect()
            } else if (filter == null || filter.accept(it)) {
                list.add(it)
            }
        }
    }
    collect()

    return list
}

/**
 * 删除[files]里的所有文件及其文件夹
 */
fun deleteFiles(files: List<File>?) {
    files?.forEach { deleteFile(it) }
}

/**
 * 删除[file]所指的文件或文件夹
 */
fun deleteFile(file: File?) {
    file ?: return
    // After deleting the file, climbs upward: if the parent now lists no entries, or list()
    // returns null, it is deleted too and the same check repeats on its own parent, e.g. deleting
    // a/b/c.txt where b held only c.txt also removes b, and a if a is then empty.
    val folder = file.parentFile
    file.delete()
    folder ?: return
    folder.list()
        .let {
            if (it == null || it.isEmpty()) {
                deleteFile(folder)
            }
        }
}

/**
 * 压缩图片到指定大小
 *
 * @param srcPath 源文件路径
 * @param destPath 压缩文件保存路径
 * @param format 压缩文件格式
 * @param targetSize 压缩文件大小小于 targetSize 时停止
 *
 * 1. 缩小宽高采样
 * 2. 缩小图像本身尺寸
 */
fun compressImageToTargetSize(
    srcPath: String?,
    destPath: String?,
    format: Bitmap.CompressFormat?,
    targetSize: Long
) {
    // Returns without writing anything on invalid arguments, a missing or empty source, or a
    // source already within targetSize.
    if (srcPath.isNullOrBlank()) return
    if (destPath.isNullOrBlank()) return
    if (format == null) return
    if (targetSize < 1L) return
    val src = File(srcPath)
    if (!src.exists()) return
    val size = src.length()
    if (size < 1L) return
    if (size <= targetSize) return
    // The sample rate is the square root of the size ratio, rounded up, because sampling shrinks
    // both sides: 4,000,000 bytes with a 500,000 target gives sqrt(8) ≈ 2.83, so rate 3.
    val rate = Math.ceil(sqrt(size.toDouble() / targetSize)).toInt()
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = false
    options.inSampleSize = rate
    var bitmap = BitmapFactory.decodeFile(srcPath, options)
    val dest = File(destPath)
    FileUtil2.saveBitmap(dest, bitmap, format, 100)
    var compressedFileSize = dest.length()
    Log.d("File", "compressImageToTargetSize sample compressed : $compressedFileSize")
    if (compressedFileSize <= targetSize) return

    val scaleMatrix = Matrix()
    // Quality stays at 100, so only the dimensions shrink, by 1% per side each pass, until the
    // saved file fits or the dimensions stop changing.
    scaleMatrix.setScale(0.99f, 0.99f)
    while (compressedFileSize > targetSize) {
        val scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, scaleMatrix, true)
        // After this break the destination keeps the last written image, which may still exceed
        // targetSize.
        if (scaled.width == bitmap.width && scaled.height == bitmap.height) break
        bitmap = scaled
        FileUtil2.saveBitmap(dest, bitmap, format, 100)
        compressedFileSize = dest.length()
        Log.d("File", "compressImageToTargetSize fine compressed : $compressedFileSize")
    }
}


/**
 * Does nothing for null or for any existing path, even a regular file; otherwise creates the
 * directory and its missing parents, ignoring mkdirs()'s result.
 */
fun File?.ensureDirectory() {
    this ?: return
    if (exists()) {
        return
    }
    mkdirs()
}


/**
 * True for null or for a path that does not exist.
 */
val File?.isFileMissing: Boolean
    get() {
        if (this == null) return true
        if (exists()) {
            return false
        }
        return true
    }
