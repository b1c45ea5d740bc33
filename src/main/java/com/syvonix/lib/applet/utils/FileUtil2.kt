/*
 * Gathers the SDK's file helpers: names and mime types, uri-to-path lookups, MD5 digests, reading,
 * writing, image re-encoding, deletion, and export to public media folders. Many public functions
 * are only aliases that forward to one implementation, so a change in behaviour belongs in the
 * target, such as getMd5, writeStreamToFile, saveBitmap or saveToPublicDirectory. Writing funnels
 * through writeStreamToFile, which creates parent folders and closes the stream it is given;
 * copyFile and saveToPublicDirectory are built on it. The reading and writing helpers print and
 * swallow exceptions, returning false, null or "" instead.
 */
package com.syvonix.lib.applet.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * File helpers shared by both folders. Paths are plain file
 * system paths; suffixes include the dot, e.g. ".jpg".
 */
object FileUtil2 {

    //========== names and types ==================================================================

    /**
     * The last ".xxx" of the path's file name, or "" when it has none.
     */
    @JvmStatic
    fun getFileSuffix(path: String?): String {
        // Null and empty input both give "", so callers can append to or compare the result
        // without a null check.
        if (path.isNullOrEmpty()) return ""
        // Only the text after the last separator is searched, so "/a.b/file" gives "" while
        // "/x/photo.final.jpg" gives ".jpg".
        val name = path.substringAfterLast(File.separatorChar)
        val dot = name.lastIndexOf('.')
        // The dot is kept in the result, and a name that starts with a dot, such as ".nomedia",
        // returns the whole name.
        return if (dot < 0) "" else name.substring(dot)
    }

    @JvmStatic
    fun getFileExtension(path: String?): String = getFileSuffix(path)

    @JvmStatic
    fun getSuffix(path: String?): String = getFileSuffix(path)

    @JvmStatic
    fun getMimeType(context: Context, uri: Uri?): String? {
        uri ?: return null
        // Content uris ask their provider, which may answer null; other uris fall back to the
        // extension found in the uri text.
        if (uri.scheme == "content") {
            return context.contentResolver.getType(uri)
        }
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        // Lower-casing lets "PHOTO.JPG" resolve the same way as "photo.jpg".
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension?.lowercase())
    }

    /**
     * The display name of a content uri, or the last path segment of any other uri.
     */
    @JvmStatic
    fun getFileName(context: Context, uri: Uri?): String? {
        uri ?: return null
        if (uri.scheme == "content") {
            // use closes the cursor even when the code returns early from inside the block.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) return cursor.getString(index)
                }
            }
        }
        // When the provider gives no row, no display-name column or no content query, the uri's
        // last path segment is returned instead.
        return uri.lastPathSegment
    }

    @JvmStatic
    fun generateFileName(url: String?, contentDisposition: String?, mimeType: String?): String =
        URLUtil.guessFileName(url, contentDisposition, mimeType)

    /**
     * The file path behind a uri: the path of a file uri, or the data column of a content uri.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri?): String? {
        uri ?: return null
        // A uri without a scheme is treated like a file uri, so a parsed "/sdcard/a.png" returns
        // its own path.
        if (uri.scheme == null || uri.scheme == "file") {
            return uri.path
        }
        // Any other scheme is asked for the data column. A provider that exposes no file path
        // gives null, so callers such as ContentFileUtils.getFile must handle that case.
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0) return cursor.getString(index)
            }
        }
        return null
    }

    @JvmStatic
    fun getPathFromUri(context: Context, uri: Uri?): String? = getPath(context, uri)

    /**
     * A null folder becomes File(""), so this never returns null.
     */
    @JvmStatic
    fun getUriString(dir: File?): String = Uri.fromFile(dir ?: File("")).toString()

    @JvmStatic
    fun getUriString(path: String?): String = getUriString(File(path ?: ""))

    @JvmStatic
    fun getBaseUrl(dir: File?): String = getUriString(dir)

    @JvmStatic
    fun getUriForFile(context: Context, file: File): Uri = FinAppletFileProvider.getFileUri(context, file)

    @JvmStatic
    fun getFileProviderUri(context: Context, file: File): Uri = getUriForFile(context, file)

    //========== sizes and digests ================================================================

    @JvmStatic
    fun getFileSize(path: String?): Long = if (path.isNullOrEmpty()) 0L else File(path).length()

    /**
     * Lower-case hex MD5 of the file's bytes, or "" when it cannot be read.
     */
    @JvmStatic
    fun getMd5(file: File?): String {
        // Folders and missing files give "" before any digest work starts.
        if (file == null || !file.isFile) return ""
        return try {
            val digest = MessageDigest.getInstance("MD5")
            // The file is streamed through the digest in 8 KB chunks, so a large file is never
            // held in memory whole.
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                // read returns -1 at end of file, and a short read feeds the digest only the bytes
                // it actually read.
                while (read != -1) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            Md5Util.toHex(digest.digest())
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    @JvmStatic
    fun getFileMd5(file: File?): String = getMd5(file)

    @JvmStatic
    fun calculateMd5(file: File?): String = getMd5(file)

    //========== reading ==========================================================================

    @JvmStatic
    fun readFileBytes(file: File?): ByteArray? {
        // Non-files give null; readBytes loads the whole file into memory at once.
        if (file == null || !file.isFile) return null
        return try {
            file.readBytes()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Decodes as UTF-8, and malformed byte sequences are replaced rather than failing.
     */
    @JvmStatic
    fun readFileAsString(file: File?): String? = readFileBytes(file)?.toString(Charsets.UTF_8)

    @JvmStatic
    fun readText(file: File?): String? = readFileAsString(file)

    /**
     * True when the bytes start with the "GIF8" signature.
     */
    @JvmStatic
    fun isGif(bytes: ByteArray?): Boolean {
        // The size check keeps the index reads in range; bytes beginning "GIF89a" pass, and a
        // three-byte array never does.
        if (bytes == null || bytes.size < 4) return false
        return bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() &&
            bytes[2] == 'F'.code.toByte() && bytes[3] == '8'.code.toByte()
    }

    //========== writing ==========================================================================

    /**
     * Writes the whole stream to [path] and closes it. False when nothing could be written.
     */
    @JvmStatic
    fun writeStreamToFile(input: InputStream?, path: String): Boolean {
        // A null stream returns false without creating the file or its folders.
        input ?: return false
        return try {
            val file = File(path)
            // If the folders still cannot be made, opening the output throws and the catch returns
            // false.
            file.parentFile?.mkdirs()
            // use closes both streams whether the copy finishes or throws, and a file already at
            // path is overwritten.
            input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
            true
        } catch (e: Exception) {
            // A copy that fails halfway may leave a partial file at path; only the false result
            // tells the caller.
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
    fun copyStream(input: InputStream?, path: String): Boolean = writeStreamToFile(input, path)

    @JvmStatic
    fun copyStreamToFile(input: InputStream?, path: String): Boolean = writeStreamToFile(input, path)

    @JvmStatic
    fun copyFile(srcPath: String?, destPath: String): Boolean {
        // The source is checked first because FileInputStream is opened here, outside
        // writeStreamToFile's try, and would otherwise throw FileNotFoundException to the caller.
        if (srcPath.isNullOrEmpty() || !File(srcPath).isFile) return false
        return writeStreamToFile(FileInputStream(srcPath), destPath)
    }

    @JvmStatic
    fun saveBitmap(file: File, bitmap: Bitmap?, format: Bitmap.CompressFormat, quality: Int): Boolean {
        // A null bitmap, such as the result of a failed decode in the helpers below, returns
        // false.
        bitmap ?: return false
        return try {
            file.parentFile?.mkdirs()
            // The result is compress's own boolean, and the output file already exists even when
            // compress returns false.
            FileOutputStream(file).use { bitmap.compress(format, quality, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @JvmStatic
    fun saveBitmap(path: String, bitmap: Bitmap?, format: Bitmap.CompressFormat, quality: Int): Boolean =
        saveBitmap(File(path), bitmap, format, quality)

    /**
     * Decodes [srcPath] at 1/[scale] of its width and height and saves it to [destPath].
     */
    @JvmStatic
    fun saveScaledBitmap(srcPath: String?, destPath: String, format: Bitmap.CompressFormat, scale: Int): Boolean {
        val options = BitmapFactory.Options()
        // inSampleSize divides each side, so scale 4 turns 4000x3000 into about 1000x750. The
        // decoder rounds the value down to a power of two and treats values below 1 as 1.
        options.inSampleSize = scale
        // Re-encodes at quality 100; when the decode fails the bitmap is null and the result is
        // false.
        return saveBitmap(destPath, BitmapFactory.decodeFile(srcPath, options), format, 100)
    }

    @JvmStatic
    fun compressImageWithScale(srcPath: String?, destPath: String, format: Bitmap.CompressFormat, scale: Int): Boolean =
        saveScaledBitmap(srcPath, destPath, format, scale)

    /**
     * Re-encodes [srcPath] at [quality] (0-100) into [destPath].
     */
    @JvmStatic
    fun compressImageFile(srcPath: String?, destPath: String, format: Bitmap.CompressFormat, quality: Int): Boolean =
        saveBitmap(destPath, BitmapFactory.decodeFile(srcPath), format, quality)

    @JvmStatic
    fun compressImage(srcPath: String?, destPath: String, format: Bitmap.CompressFormat, quality: Int): Boolean =
        compressImageFile(srcPath, destPath, format, quality)

    /**
     * Whether path is the folder itself or lies inside it once "..", links and the like are
     * resolved; false when either cannot be resolved.
     */
    @JvmStatic
    fun isInsideFolder(folder: String, path: String): Boolean = try {
        // canonicalPath resolves ".", ".." and symbolic links. Trimming the trailing separator
        // makes "/data/app/" the same as "/data/app", and the root "/" trims to "", so every
        // absolute path then counts as inside.
        val base = File(folder).canonicalPath.trimEnd(File.separatorChar)
        val target = File(path).canonicalPath
        // The added separator keeps a sibling that shares the prefix from matching: with base
        // "/data/app", "/data/app/x" is inside but "/data/app2/x" is not.
        target == base || target.startsWith(base + File.separator)
    } catch (e: IOException) {
        // canonicalPath can throw IOException, and the path is then treated as outside.
        false
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    @JvmStatic
    fun deleteFile(path: String?): Boolean {
        // A null or empty path returns false without touching the disk.
        if (path.isNullOrEmpty()) return false
        // deleteRecursively deletes children before their folder and returns false if anything
        // remains; whatever it already deleted stays deleted.
        return File(path).deleteRecursively()
    }

    @JvmStatic
    fun deleteFiles(path: String?): Boolean = deleteFile(path)

    //========== camera and media store ===========================================================

    /**
     * A file for a new camera shot in the public camera folder.
     */
    @JvmStatic
    fun createCameraFile(fileName: String): File {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        // Only the folder is created here; the returned file does not exist until something writes
        // it.
        dir.mkdirs()
        return File(dir, fileName)
    }

    @JvmStatic
    fun createMediaFile(fileName: String): File = createCameraFile(fileName)

    /**
     * A new media store entry for a picture or video, under Pictures or Movies by its mime type.
     */
    @JvmStatic
    fun createMediaUri(context: Context, fileName: String, mimeType: String): Uri? {
        // Any type starting with "video" goes to the video collection and Movies. Everything else,
        // including non-image types, goes to images and Pictures, so "video/mp4" lands in Movies
        // and "image/png" in Pictures.
        val isVideo = mimeType.startsWith("video")
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        // RELATIVE_PATH exists only from API 29, and below that no folder is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
        }
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // insert returns null when the provider refuses the entry.
        return context.contentResolver.insert(collection, values)
    }

    @JvmStatic
    fun createImageUri(context: Context, fileName: String, mimeType: String): Uri? = createMediaUri(context, fileName, mimeType)

    @JvmStatic
    fun createVideoUri(context: Context, fileName: String, mimeType: String): Uri? = createMediaUri(context, fileName, mimeType)

    /**
     * Copies [file] into the public [directory] (e.g. the DCIM or Downloads folder) as [name], and
     * lets the gallery see it.
     */
    @JvmStatic
    fun saveToPublicDirectory(context: Context, file: File, directory: File, name: String, mimeType: String?): Boolean {
        // A missing source returns false before any folder is made.
        if (!file.isFile) return false
        directory.mkdirs()
        val dest = File(directory, name)
        // A file of the same name already in directory is overwritten.
        val copied = copyFile(file.absolutePath, dest.absolutePath)
        if (copied) {
            // Scanning runs only after a successful copy and is not waited on, so true means the
            // file was copied, not that the gallery has indexed it yet.
            MediaScannerConnection.scanFile(context, arrayOf(dest.absolutePath), arrayOf(mimeType), null)
        }
        return copied
    }

    @JvmStatic
    fun exportFile(context: Context, file: File, directory: File, name: String, mimeType: String?): Boolean =
        saveToPublicDirectory(context, file, directory, name, mimeType)

    @JvmStatic
    fun copyFileToDirectory(context: Context, file: File, directory: File, name: String, mimeType: String?): Boolean =
        saveToPublicDirectory(context, file, directory, name, mimeType)

    @JvmStatic
    fun saveFileToAlbum(context: Context, file: File, directory: File, name: String, mimeType: String?): Boolean =
        saveToPublicDirectory(context, file, directory, name, mimeType)
}
