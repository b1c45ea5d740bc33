package com.syvonix.lib.applet.api.file

import android.content.Context
import android.os.Build
import android.system.Os
import android.util.Base64
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.ext.screen.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.network.ByteCodec
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.Charset
import kotlin.random.Random
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class FileApi(
    private val context: Context,
    private val apiListener: ApiListener
) {

    /**
     * One open descriptor: flag drives the write and read permission checks, finFilePath is the
     * caller's original path used for prefix checks, and localPath is the resolved path that
     * statFd hands to buildStats.
     */
    private inner class FdEntry(val flag: String, val localPath: String, val finFilePath: String) {
        /**
         * The file is opened eagerly when the entry is constructed, so a failed open throws out of
         * the constructor and openFile never stores the entry. Directories get no handle (null),
         * and every flag except "r" maps to mode "rw". Mode "rw" creates a missing file, which is
         * why openFile applies its existence rules before constructing this.
         */
        private val randomAccessFile: RandomAccessFile? = run {
            if (File(localPath).isDirectory) {
                null
            } else {
                RandomAccessFile(
                    localPath,
                    when (flag) {
                        "r" -> "r"
                        "w", "w+", "r+", "a", "a+", "ax", "ax+", "as", "as+", "wx", "wx+" -> "rw"
                        else -> "r"
                    }
                )
            }
        }

        /**
         * Null only for directory entries; callers use safe calls, so reads and writes on such an
         * entry do nothing.
         */
        val file: RandomAccessFile? get() = randomAccessFile

    }

    /**
     * Descriptor table keyed by the generated fd string; entries are added only by openFile and
     * removed only by closeFile.
     */
    private val fdMap = HashMap<String, FdEntry>()

    /**
     * Callers treat an empty result as an unresolvable path and fail with their own message.
     */
    private fun resolveLocalPath(filePath: String): String {
        return apiListener.getAppConfig().getLocalFileAbsolutePath(context, filePath)
    }

    /**
     * Returns null for any name not listed here, which writeFile reports as an invalid coding;
     * "hex", "base64" and "binary" are handled before this is reached.
     */
    private fun parseCharset(encoding: String): Charset? = when (encoding) {
        "latin1", "utf8", "ascii", "utf-8" -> Charset.forName(encoding)
        "utf16le", "ucs2", "ucs-2", "utf-16le" -> Charsets.UTF_16LE
        else -> null
    }

    /**
     * open and stat accept all three prefixes, while truncate, write and read accept only the usr
     * prefix.
     */
    private fun isUsrPath(path: String): Boolean = path.startsWith("finfile://usr/")
    private fun isTempPath(path: String): Boolean = path.startsWith("finfile://temp/")
    private fun isStorePath(path: String): Boolean = path.startsWith("finfile://store/")

    /**
     * Accepts exactly twelve flags, the same twelve that FdEntry maps to a RandomAccessFile mode.
     */
    private fun isValidFlag(flag: String): Boolean {
        return when (flag) {
            "r", "w", "r+", "w+", "a", "a+", "ax", "ax+", "as", "as+", "wx", "wx+" -> true
            else -> false
        }
    }

    companion object {
        /**
         * Draws 16 characters from a 62-character alphabet; uniqueness is not checked here, so
         * openFile regenerates on collision.
         */
        private fun generateFd(): String {
            val source = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            return buildString(16) {
                for (i in 0 until 16) {
                    append(source[Random.nextInt(0, source.length)])
                }
            }
        }
    }

    /**
     * Checks run in order: path prefix, flag, path resolution, parent existence, then the
     * flag-specific rules, and only after that are a descriptor and handle created. For example,
     * "w" on an existing file empties it and then opens it "rw", while "wx" on an existing file
     * fails before anything is opened.
     */
    private fun openFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        // A missing flag defaults to read-only "r".
        val flag = param.optString("flag", "r")

        // A path outside the three roots is reported as not found rather than as a permission
        // error.
        if (!isUsrPath(filePath) &&
            !isTempPath(filePath) &&
            !isStorePath(filePath)
        ) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }
        if (!isValidFlag(flag)) {
            return Pair(false, apiFail(event, "invalid flag \"$flag\""))
        }

        val localPath = resolveLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }

        val file = File(localPath)
        val parent = file.parentFile
        // The parent directory must already exist; no directories are created here.
        if (parent == null || !parent.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }
        // Append flags create the file but keep its contents, "r"/"r+" require it to exist,
        // "w"/"w+" empty it, and the exclusive flags require it to be absent. Without the "r+"
        // check, mode "rw" would silently create a missing file.
        when (flag) {
            "a", "a+", "as", "as+" -> {
                // 如果文件不存在，创建文件
                // 如果文件存在，不清空文件内容
                if (!file.exists()) {
                    try {
                        file.createNewFile()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        return Pair(false, apiFail(event))
                    }
                }
            }
            "r", "r+" -> {
                if (!file.exists()) {
                    return Pair(
                        false,
                        apiFail(event, "no such file or directory \"$filePath\"")
                    )
                }
            }
            "w", "w+" -> {
                // 如果文件存在，清空文件内容
                if (file.exists()) {
                    try {
                        // Writing an empty array truncates the existing file to zero bytes.
                        file.writeBytes(byteArrayOf())
                    } catch (e: IOException) {
                        e.printStackTrace()
                        return Pair(false, apiFail(event))
                    }
                }
            }
            "ax", "ax+", "wx", "wx+" -> {
                // Exclusive flags only check for absence here; the file itself is created when
                // FdEntry opens it in "rw" mode.
                if (file.exists()) {
                    return Pair(false, apiFail(event, "file already exists, open \"$filePath\""))
                }
            }
        }

        // Retries until the key is not already in use, so two open files never share a descriptor.
        var fd = generateFd()
        while (fdMap.containsKey(fd)) {
            fd = generateFd()
        }
        // FileNotFoundException is an IOException, so a failed open returns a generic failure and
        // leaves fdMap unchanged.
        val entry = try {
            FdEntry(flag, localPath, filePath)
        } catch (e: IOException) {
            e.printStackTrace()
            return Pair(false, apiFail(event))
        }
        fdMap[fd] = entry
        val data = apiOk(event)
        // The async form returns the descriptor under "fd"; openSync moves it to "data".
        data.put("fd", fd)
        return Pair(true, data)
    }

    /**
     * The entry is removed before closing, so the descriptor is invalid afterwards even if close
     * throws. Close errors are only logged, and the call still reports success; an unknown fd
     * gives "bad file descriptor".
     */
    private fun closeFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val entry = fdMap.remove(fd) ?: return Pair(false, apiFail(event, "bad file descriptor"))
        try {
            entry.file?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Pair(true, apiOk(event))
    }

    private fun statFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val path = param.optString("path")
        // Recursive is true for any non-empty value other than "false" or "null": "true" or "1"
        // give true, while an absent key gives "" and so false.
        val recursive = param.optString(
            "recursive",
            ""
        ) != "false" && param.optString("recursive", "") != "null" && param.optString(
            "recursive",
            ""
        ).isNotEmpty()

        // Unlike openFile, a bad prefix or unresolvable path is reported as permission denied.
        if (!isUsrPath(path) && !isTempPath(path) && !isStorePath(path)) {
            return Pair(false, apiFail(event, "permission denied, open $path"))
        }
        val localPath = resolveLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $path"))
        }

        val file = File(localPath)
        if (!file.exists()) {
            return Pair(false, apiFail(event, " no such file or directory $path"))
        }

        val data = apiOk(event)
        // 递归时返回目录本身及其下所有文件的 stats 列表
        if (recursive && file.isDirectory) {
            val stats = JSONArray()
            // The directory itself comes first under path "/", followed by one entry per
            // descendant file with a path relative to it.
            val parent = JSONObject()
            parent.put("path", "/")
            parent.put("stats", buildStats(localPath))
            stats.put(parent)
            val array = collectStats(file, localPath)
            for (i in 0 until array.length()) {
                stats.put(array.get(i))
            }
            data.putOpt("stats", stats)
        } else {
            data.putOpt("stats", buildStats(localPath))
        }

        return Pair(true, data)
    }

    /**
     * Uses the localPath stored at open time instead of re-resolving, and repeats the prefix rule
     * that openFile already applied.
     */
    private fun statFd(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val entry = fdMap[fd] ?: return Pair(false, apiFail(event, "bad file descriptor"))
        val path = entry.finFilePath
        if (!isUsrPath(path) && !isTempPath(path) && !isStorePath(path)) {
            return Pair(false, apiFail(event, "permission denied"))
        }
        val data = apiOk(event)
        data.putOpt("stats", buildStats(entry.localPath))
        return Pair(true, data)
    }

    /**
     * Build the stats object including mode, size, lastAccessedTime, and lastModifiedTime
     */
    private fun buildStats(path: String): JSONObject {
        // Os.stat needs API 21 or later; below that, or when stat throws, the object is returned
        // partly filled or empty and no failure is reported. The st_atime and st_mtime values are
        // seconds since the epoch.
        val stats = JSONObject()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {

                val stat = Os.stat(path)
                // mode
                stats.putOpt("mode", stat.st_mode)
                // size (in bytes)
                stats.putOpt("size", stat.st_size)
                // lastAccessedTime
                stats.putOpt("lastAccessedTime", stat.st_atime)
                // lastModifiedTime
                stats.putOpt("lastModifiedTime", stat.st_mtime)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return stats
    }

    /**
     * Collect stats of all files under the given file, return a relative path in the stats object
     */
    private fun collectStats(file: File, basePath: String): JSONArray {
        // Only non-directories produce entries, so subdirectories appear only through the files
        // they contain; an unlistable directory contributes nothing. The relative path drops the
        // base plus one separator: base "/d/x" and file "/d/x/a/b.txt" give "a/b.txt", which
        // assumes absolutePath begins with basePath.
        val stats = JSONArray()
        if (file.isDirectory) {
            for (f in file.listFiles() ?: return stats) {
                val subStats = collectStats(f, basePath)
                for (i in 0 until subStats.length()) {
                    stats.put(subStats[i])
                }
            }
        } else {
            val fileStats = JSONObject()
            val absolutePath = file.absolutePath
            val relativePath = absolutePath.substring(basePath.length + 1)
            fileStats.putOpt("path", relativePath)
            fileStats.putOpt("stats", buildStats(absolutePath))
            stats.put(fileStats)
        }
        return stats
    }

    private fun truncateFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        // A missing length reads as 0, so it empties the file.
        val length = param.optLong("length")

        if (length < 0) {
            return Pair(false, apiFail(event, "illegal length \"$length\""))
        }
        // Truncation is allowed only under the usr root; temp and store paths are refused.
        if (!isUsrPath(filePath)) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val localPath = resolveLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $filePath"))
        }

        val file = File(localPath)
        val parent = file.parentFile
        if (parent == null || !parent.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }

        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $filePath"))
        }
        if (file.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, open \"$filePath\""))
        }

        // Growing appends zero bytes and shrinking rewrites the leading bytes. A 10-byte file with
        // length 16 gets 6 zeros appended; with length 4, it keeps bytes 0..3.
        try {
            if (file.length() < length) {
                file.appendBytes(ByteArray((length - file.length()).toInt()))
            } else {
                val bytes = file.readBytes()
                file.writeBytes(bytes.take(length.toInt()).toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val errorMsg = e.message

            when {
                // Only an IOException whose message reports a full device gets the storage-limit
                // message; every other error gets a generic failure.
                e is IOException && errorMsg != null && errorMsg.contains("No space left on device") -> {
                    return Pair(
                        false,
                        apiFail(
                            event,
                            "the maximum size of the file storage limit is exceeded"
                        )
                    )
                }
                else -> return Pair(false, apiFail(event))
            }
        }

        return Pair(true, apiOk(event))
    }

    /**
     * Same rules as truncateFile, but the path comes from the descriptor entry and is re-resolved
     * from finFilePath. The entry's RandomAccessFile is not used, and an unknown fd is reported
     * before the length is checked.
     */
    private fun truncateFd(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val length = param.optLong("length")

        val entry = fdMap[fd] ?: return Pair(false, apiFail(event, "bad file descriptor"))

        if (length < 0) {
            return Pair(false, apiFail(event, "illegal length \"$length\""))
        }
        val path = entry.finFilePath
        if (!isUsrPath(path)) {
            return Pair(false, apiFail(event, "permission denied, open $path"))
        }

        val localPath = resolveLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied, open $path"))
        }

        val file = File(localPath)
        val parent = file.parentFile
        if (parent == null || !parent.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $path"))
        }

        if (!file.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, open $path"))
        }
        if (file.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, open \"$path\""))
        }

        try {
            if (file.length() < length) {
                file.appendBytes(ByteArray((length - file.length()).toInt()))
            } else {
                val bytes = file.readBytes()
                file.writeBytes(bytes.take(length.toInt()).toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val errorMsg = e.message

            when {
                e is IOException && errorMsg != null && errorMsg.contains("No space left on device") -> {
                    return Pair(
                        false,
                        apiFail(
                            event,
                            "the maximum size of the file storage limit is exceeded"
                        )
                    )
                }
                else -> return Pair(false, apiFail(event))
            }
        }

        return Pair(true, apiOk(event))
    }

    /**
     * Order: descriptor lookup, range checks, usr prefix, parent and directory checks, decoding,
     * read-only check, then seek and write. offset and length affect only the "binary" encoding;
     * every other encoding writes all of the decoded data.
     */
    private fun writeFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val data = param.optString("data")
        val offset = param.optLong("offset")
        val length = param.optLong("length")
        val encoding = param.optString("encoding")
        val position = param.optLong("position")

        val entry = fdMap[fd] ?: return Pair(false, apiFail(event, "bad file descriptor"))
        if (offset < 0) {
            return Pair(false, apiFail(event, "The value of \"offset\" is out of range."))
        }
        // A length of 0 means everything from offset onward in binary mode; a negative length is
        // rejected just below.
        val lengthType = when {
            length < 0 -> -1
            length == 0L -> 0
            else -> 1
        }
        if (lengthType < 0) {
            return Pair(false, apiFail(event, "The value of \"length\" is out of range."))
        }

        if (position < 0) {
            return Pair(false, apiFail(event, "The value of \"position\" is out of range."))
        }

        val path = entry.finFilePath
        if (!isUsrPath(path)) {
            return Pair(false, apiFail(event, "permission denied"))
        }

        val localPath = resolveLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied"))
        }

        val file = File(localPath)
        val parent = file.parentFile
        if (parent == null || !parent.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, write $path"))
        }

        if (file.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, write \"$path\""))
        }

        val bytes = try {
            when (encoding) {
                "hex" -> ByteCodec.fromHex(data)
                "base64" -> Base64.decode(data, Base64.NO_WRAP)
                "binary" -> {
                    // Binary data arrives base64-encoded. With 10 decoded bytes and offset 3,
                    // length 0 writes 7 bytes and length 5 writes bytes 3..7. Length 8 fails
                    // because only 7 remain, and offset 10 fails outright.
                    val fullBinaryData = Base64.decode(data, Base64.NO_WRAP)
                    if (fullBinaryData.size.toLong() <= offset) return Pair(false, apiFail(event, "the value of \"offset\" is out of range"))
                    when (lengthType) {
                        0 -> fullBinaryData.drop(offset.toInt()).toByteArray()
                        else -> {
                            if ((fullBinaryData.size - offset < length)) return Pair(false, apiFail(event, "the value of \"length\" is out of range"))
                            fullBinaryData.drop(offset.toInt()).take(length.toInt()).toByteArray()
                        }
                    }
                }
                else -> {
                    val charset = parseCharset(encoding) ?: return Pair(
                        false,
                        apiFail(event, "invalid coding $encoding")
                    )
                    data.toByteArray(charset)
                }
            }
        } catch (e: IllegalArgumentException) {
            return Pair(false, apiFail(event, e))
        }

        // Checked after decoding, so a decode error on an "r" descriptor is reported before the
        // permission error.
        if (entry.flag == "r") {
            return Pair(false, apiFail(event, "operation not permitted, write"))
        }

        try {
            val raf = entry.file
            // Append flags always seek to the current end and ignore position. Otherwise the
            // handle seeks only when a position key is present, else continues from its current
            // pointer: after writing 5 bytes, a write without position starts at byte 5.
            if (entry.flag.startsWith("a")) {
                raf?.seek(file.length())
            } else if (param.has("position")) {
                raf?.seek(position)
            }
            raf?.write(bytes)
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(false, apiFail(event))
        }

        val res = apiOk(event)
        // Reports the decoded byte count, not the length of the input string.
        res.putOpt("bytesWritten", bytes.size)
        return Pair(true, res)
    }

    /**
     * Reads into a fresh zero-filled buffer of arrayBufferLength bytes, starting at offset, and
     * returns the whole buffer base64-encoded. With arrayBufferLength 8, offset 2 and length 4,
     * bytes 2..5 come from the file and the other four stay zero.
     */
    private fun readFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val arrayBufferLength = param.optInt("arrayBufferLength")
        val offset = param.optInt("offset")
        val length = param.optInt("length")
        val position = param.optLong("position")

        val entry = fdMap[fd] ?: return Pair(false, apiFail(event, "bad file descriptor"))
        if (offset < 0) {
            return Pair(false, apiFail(event, "The value of \"offset\" is out of range."))
        }
        if (length < 0) {
            return Pair(false, apiFail(event, "The value of \"length\" is out of range."))
        }
        if (position < 0) {
            return Pair(false, apiFail(event, "The value of \"position\" is out of range."))
        }
        if (arrayBufferLength < 0) {
            return Pair(false, apiFail(event, "The value of \"arrayBufferLength\" is out of range."))
        }

        val path = entry.finFilePath
        if (!isUsrPath(path)) {
            return Pair(false, apiFail(event, "permission denied"))
        }

        val localPath = resolveLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event, "permission denied"))
        }

        val file = File(localPath)
        val parent = file.parentFile
        if (parent == null || !parent.exists()) {
            return Pair(false, apiFail(event, "no such file or directory, read $path"))
        }

        if (file.isDirectory) {
            return Pair(false, apiFail(event, "illegal operation on a directory, read \"$path\""))
        }

        val flag = entry.flag
        // Reading is allowed for "r", "r+" and the plus forms except "as+"... listed here; "w",
        // "a", "ax", "as", "wx" and "as+"-style write-only flags outside this set are refused.
        if (!setOf("a+", "ax+", "as+", "r+", "r", "w+", "wx+").contains(flag)) {
            return Pair(false, apiFail(event, "operation not permitted, read"))
        }

        // The sum is widened to Long so that two large Int values cannot overflow and slip past
        // the bound.
        if ((offset.toLong() + length.toLong()) > arrayBufferLength.toLong()) {
            return Pair(
                false,
                apiFail(event, "The value of \"length\" or \"offset\" is out of range.")
            )
        }

        // An oversized requested buffer ends in a generic failure instead of crashing.
        val data = try {
            ByteArray(arrayBufferLength)
        } catch (e: OutOfMemoryError) {
            return Pair(false, apiFail(event))
        }

        try {
            val res = apiOk(event)
            val raf = entry.file
            // A zero length returns the all-zero buffer without seeking or touching the file
            // pointer.
            if (length == 0) {
                res.putOpt("bytesRead", 0)
                res.putOpt("base64", Base64.encodeToString(data, Base64.NO_WRAP))
                return Pair(true, res)
            } else {
                if (param.has("position")) {
                    raf?.seek(position)
                }
                // A read can return fewer bytes than requested; end of file (-1) and a null handle
                // are both reported as 0 bytes read.
                var len = raf?.read(data, offset, length) ?: -1
                if (len == -1) {
                    len = 0
                }
                res.putOpt("bytesRead", len)
                res.putOpt("base64", Base64.encodeToString(data, Base64.NO_WRAP))
                return Pair(true, res)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(false, apiFail(event))
        }
    }

    /**
     * Routes the worker's result to onSuccess or onFail by its success flag; the other async
     * wrappers below follow the same pattern.
     */
    fun open(event: String, param: JSONObject, callback: ICallback) {
        val (success, data) = openFile(event, param)
        if (success) {
            callback.onSuccess(data)
        } else {
            callback.onFail(data)
        }
    }

    /**
     * The success flag is dropped; on success the descriptor moves from "fd" to "data", and a
     * failure result is returned unchanged.
     */
    fun openSync(event: String, param: JSONObject): String {
        val (_, data) = openFile(event, param)
        if (data.has("fd")) {
            data.put("data", data.optString("fd"))
            data.remove("fd")
        }
        return data.toString()
    }

    fun close(event: String, param: JSONObject, callback: ICallback) {
        val (success, data) = closeFile(event, param)
        if (success) {
            callback.onSuccess(data)
        } else {
            callback.onFail(data)
        }
    }

    /**
     * Returns the close result as is, including the "bad file descriptor" failure.
     */
    fun closeSync(event: String, param: JSONObject): String {
        val (_, data) = closeFile(event, param)
        return data.toString()
    }

    fun stat(event: String, param: JSONObject, callback: ICallback) {
        val (success, data) = statFile(event, param)
        if (success) {
            callback.onSuccess(data)
        } else {
            callback.onFail(data)
        }
    }

    /**
     * Moves the stats, either an object or a recursive array, from "stats" to "data".
     */
    fun statSync(event: String, param: JSONObject): String {
        val (_, data) = statFile(event, param)
        if (data.has("stats")) {
            val stats = data.opt("stats")
            data.put("data", stats)
            data.remove("stats")
        }
        return data.toString()
    }

    fun fstat(event: String, param: JSONObject, callback: ICallback) {
        val (success, data) = statFd(event, param)
        if (success) {
            callback.onSuccess(data)
        } else {
            callback.onFail(data)
        }
    }

    /**
     * Same reshaping as statSync, applied to the descriptor-based result.
     */
    fun fstatSync(event: String, param: JSONObject): String {
        val (_, data) = statFd(event, param)
        if (data.has("stats")) {
            val stats = data.opt("stats")
            data.put("data", stats)
            data.remove("stats")
        }
        return data.toString()
    }

    fun truncate(event: String, param: JSONObject, callback: ICallback) {
        val (success, data) = truncateFile(event, param)
        if (success) {
            callback.onSuccess(data)
        } else {
            callback.onFail(data)
        }
    }

    /**
     * Returns the truncate result JSON unchanged, whether it succeeded or failed.
     */
    fun truncateSync(event: String, param: JSONObject): String {
        val (_, data) = truncateFile(event, param)
        return data.toString()
    }

    fun ftruncate(event: String, param: JSONObject, callback: ICallback) {
        val (success, data) = truncateFd(event, param)
        if (success) {
            callback.onSuccess(data)
        } else {
            callback.onFail(data)
        }
    }

    fun ftruncateSync(event: String, param: JSONObject): String {
        val (_, data) = truncateFd(event, param)
        return data.toString()
    }

    fun write(event: String, param: JSONObject, callback: ICallback) {
        val (success, data) = writeFile(event, param)
        if (success) {
            callback.onSuccess(data)
        } else {
            callback.onFail(data)
        }
    }

    /**
     * Returns the write result JSON, including bytesWritten on success.
     */
    fun writeSync(event: String, param: JSONObject): String {
        val (_, data) = writeFile(event, param)
        return data.toString()
    }

    fun read(event: String, param: JSONObject, callback: ICallback) {
        val (success, data) = readFile(event, param)
        if (success) {
            callback.onSuccess(data)
        } else {
            callback.onFail(data)
        }
    }

    /**
     * Rebuilds the reply from the worker result: errMsg is copied, and bytesRead with base64 are
     * nested under "data". Both keys are copied whenever bytesRead is present, since readFile
     * always sets them together, and "data" is omitted on failure.
     */
    fun readSync(event: String, param: JSONObject): String {
        val (_, data) = readFile(event, param)

        val res = JSONObject()
        // errMsg
        res.put("errMsg", data.opt("errMsg"))

        // data
        val d = JSONObject()
        if (data.has("bytesRead")) {
            d.put("bytesRead", data.opt("bytesRead"))
        }
        if (data.has("bytesRead")) {
            d.put("base64", data.opt("base64"))
        }
        if (!d.isEmpty()) {
            res.put("data", d)
        }
        return res.toString()
    }
}
