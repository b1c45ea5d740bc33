/*
 * Exposes a fixed set of file API names and sends each call to one of two handler objects built
 * with the module. A caller learns the names from apis(), then a name ending in Sync comes through
 * invokeSync and returns its result as a string, while any other name comes through invoke and
 * answers through its callback. savedFileApi is the only handler given a reference to this module
 * and the only one forwarded activity results. fileSystemApi holds only the context and listener.
 * Both handlers exist for the module's whole life, so every call to the same module reaches the
 * same two instances.
 */
package com.syvonix.lib.applet.api.file

import android.content.Context
import android.content.Intent

import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

/**
 * Routes file API names to two handlers. Path-based calls go to savedFileApi. open, close, stat,
 * fstat, truncate, ftruncate, read and write, with their Sync forms, go to fileSystemApi.
 */
class FileModule(context: Context, apiListener: ApiListener) : SyncApi(context) {

    /**
     * Each constant's value is the exact event string matched in invokeSync or invoke, so renaming
     * a value changes the public API name, not just a label here.
     */
    companion object {
        /**
         * Tag for the debug trace that both dispatch methods write before routing.
         */
        private const val TAG = "FileModule"

        /**
         * Nine names have no Sync twin in this module: saveFile's neighbours up to fileToBase64
         * except saveFile itself, plus readZipEntry and unzip. They can only be reached through
         * invoke.
         */
        private const val API_SAVE_FILE = "saveFile"
        private const val API_REMOVE_SAVED_FILE = "removeSavedFile"
        private const val API_GET_FILE_INFO = "getFileInfo"
        private const val API_GET_SAVED_FILE_LIST = "getSavedFileList"
        private const val API_GET_SAVED_FILE_INFO = "getSavedFileInfo"
        private const val API_OPEN_DOCUMENT = "openDocument"
        private const val API_CHOOSE_MESSAGE_FILE = "chooseMessageFile"
        private const val API_FILE_TO_BASE64 = "fileToBase64"
        private const val API_WRITE_FILE_SYNC = "writeFileSync"
        private const val API_WRITE_FILE = "writeFile"
        private const val API_READ_FILE_SYNC = "readFileSync"
        private const val API_READ_FILE = "readFile"
        private const val API_ACCESS = "access"
        private const val API_ACCESS_SYNC = "accessSync"
        private const val API_APPEND_FILE = "appendFile"
        private const val API_APPEND_FILE_SYNC = "appendFileSync"
        private const val API_MKDIR = "mkdir"
        private const val API_MKDIR_SYNC = "mkdirSync"
        private const val API_RMDIR = "rmdir"
        private const val API_RMDIR_SYNC = "rmdirSync"
        private const val API_RENAME = "rename"
        private const val API_RENAME_SYNC = "renameSync"
        private const val API_COPY_FILE = "copyFile"
        private const val API_COPY_FILE_SYNC = "copyFileSync"
        private const val API_READDIR = "readdir"
        private const val API_READDIR_SYNC = "readdirSync"
        private const val API_READ_ZIP_ENTRY = "readZipEntry"
        /**
         * Sync twin of saveFile, declared apart from it but matched in invokeSync like the other
         * Sync names.
         */
        private const val API_SAVE_FILE_SYNC = "saveFileSync"
        private const val API_UNLINK = "unlink"
        private const val API_UNLINK_SYNC = "unlinkSync"
        private const val API_UNZIP = "unzip"
        /**
         * From here down every pair belongs to fileSystemApi. Everything above belongs to
         * savedFileApi.
         */
        private const val API_OPEN = "open"
        private const val API_OPEN_SYNC = "openSync"
        private const val API_CLOSE = "close"
        private const val API_CLOSE_SYNC = "closeSync"
        /**
         * The constant is named API_STATS but its value is "stat", which is what callers must
         * send.
         */
        private const val API_STATS = "stat"
        private const val API_STATS_SYNC = "statSync"
        private const val API_FSTAT = "fstat"
        private const val API_FSTAT_SYNC = "fstatSync"
        private const val API_TRUNCATE = "truncate"
        private const val API_TRUNCATE_SYNC = "truncateSync"
        private const val API_FTRUNCATE = "ftruncate"
        private const val API_FTRUNCATE_SYNC = "ftruncateSync"
        private const val API_WRITE = "write"
        private const val API_WRITE_SYNC = "writeSync"
        private const val API_READ = "read"
        private const val API_READ_SYNC = "readSync"
    }

    /**
     * Both handlers are created once per module, so any state they keep lasts as long as this
     * module does.
     */
    private val savedFileApi = FileModuleHandler(context, this, apiListener)
    /**
     * Unlike savedFileApi, this handler is not given the module, so it cannot call back into it
     * through that reference.
     */
    private val fileSystemApi = FileApi(context, apiListener)

    /**
     * The base class runs first. Only savedFileApi is told of activity results; fileSystemApi
     * never receives them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        super.onActivityResult(requestCode, resultCode, data, callback)
        // The same callback passed to onActivityResult is handed on unchanged, so any result
        // savedFileApi reports for an activity goes through it.
        savedFileApi.onActivityResult(requestCode, resultCode, data, callback)
    }

    /**
     * Every name listed here must also be matched in invokeSync or invoke. Sync names are matched
     * only in invokeSync and async names only in invoke. A name sent down the wrong path is not
     * handled: invokeSync returns null and invoke calls onFail.
     */
    override fun apis(): Array<String> {
        // All 47 constants appear here once. That is the 19 Sync names matched in invokeSync plus
        // the 28 async names matched in invoke.
        return arrayOf(
            API_SAVE_FILE,
            API_REMOVE_SAVED_FILE,
            API_GET_FILE_INFO,
            API_GET_SAVED_FILE_LIST,
            API_GET_SAVED_FILE_INFO,
            API_OPEN_DOCUMENT,
            API_CHOOSE_MESSAGE_FILE,
            API_FILE_TO_BASE64,
            API_WRITE_FILE_SYNC,
            API_WRITE_FILE,
            API_READ_FILE_SYNC,
            API_READ_FILE,
            API_ACCESS,
            API_ACCESS_SYNC,
            API_APPEND_FILE,
            API_APPEND_FILE_SYNC,
            API_MKDIR,
            API_MKDIR_SYNC,
            API_RMDIR,
            API_RMDIR_SYNC,
            API_RENAME,
            API_RENAME_SYNC,
            API_COPY_FILE,
            API_COPY_FILE_SYNC,
            API_READDIR,
            API_READDIR_SYNC,
            API_READ_ZIP_ENTRY,
            API_SAVE_FILE_SYNC,
            API_UNLINK,
            API_UNLINK_SYNC,
            API_UNZIP,
            API_OPEN,
            API_OPEN_SYNC,
            API_CLOSE,
            API_CLOSE_SYNC,
            API_STATS,
            API_STATS_SYNC,
            API_FSTAT,
            API_FSTAT_SYNC,
            API_TRUNCATE,
            API_TRUNCATE_SYNC,
            API_FTRUNCATE,
            API_FTRUNCATE_SYNC,
            API_WRITE,
            API_WRITE_SYNC,
            API_READ,
            API_READ_SYNC
        )
    }

    /**
     * Returns the handler's string result. Any event not listed below, including every async name,
     * yields null.
     */
    override fun invokeSync(event: String, param: JSONObject): String? {
        // Logged before matching, so an unknown or wrongly routed event still leaves a trace entry
        // before null is returned.
        FinAppTrace.d(TAG, "invoke(sync) event=$event param=$param")
        // The when is used as an expression, so the handler's return value, or null from else, is
        // what the caller gets.
        return when (event) {
            // Each Sync call passes the event name as well as param to the handler. Returning null
            // from a handler looks the same to the caller as an unknown event.
            API_WRITE_FILE_SYNC -> savedFileApi.writeFileSync(event, param)
            API_READ_FILE_SYNC -> savedFileApi.readFileSync(event, param)
            API_SAVE_FILE_SYNC -> savedFileApi.saveFileSync(event, param)
            API_APPEND_FILE_SYNC -> savedFileApi.appendFileSync(event, param)
            API_ACCESS_SYNC -> savedFileApi.accessSync(event, param)
            API_RMDIR_SYNC -> savedFileApi.rmdirSync(event, param)
            API_MKDIR_SYNC -> savedFileApi.mkdirSync(event, param)
            API_RENAME_SYNC -> savedFileApi.renameSync(event, param)
            API_COPY_FILE_SYNC -> savedFileApi.copyFileSync(event, param)
            API_READDIR_SYNC -> savedFileApi.readdirSync(event, param)
            API_UNLINK_SYNC -> savedFileApi.unlinkSync(event, param)
            // openSync through readSync are the only Sync calls not served by savedFileApi. A new
            // Sync name needs a case here as well as an entry in apis().
            API_OPEN_SYNC -> fileSystemApi.openSync(event, param)
            API_CLOSE_SYNC -> fileSystemApi.closeSync(event, param)
            API_STATS_SYNC -> fileSystemApi.statSync(event, param)
            API_FSTAT_SYNC -> fileSystemApi.fstatSync(event, param)
            API_TRUNCATE_SYNC -> fileSystemApi.truncateSync(event, param)
            API_FTRUNCATE_SYNC -> fileSystemApi.ftruncateSync(event, param)
            API_WRITE_SYNC -> fileSystemApi.writeSync(event, param)
            API_READ_SYNC -> fileSystemApi.readSync(event, param)
            else -> null
        }
    }

    /**
     * The result arrives through callback. Events not listed, including all Sync names, fail with
     * no detail.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke(async) event=$event param=$param")
        // Used as a statement, so this method returns nothing. Any result or failure must come
        // from the chosen handler calling callback.
        when (event) {
            API_SAVE_FILE -> savedFileApi.saveFile(event, param, callback)
            // removeSavedFile, getFileInfo, getSavedFileInfo, openDocument and fileToBase64
            // receive no event name, unlike the other savedFileApi calls.
            API_REMOVE_SAVED_FILE -> savedFileApi.removeSavedFile(param, callback)
            API_GET_FILE_INFO -> savedFileApi.getFileInfo(param, callback)
            // getSavedFileList takes no param, so whatever the caller sent is ignored.
            API_GET_SAVED_FILE_LIST -> savedFileApi.getSavedFileList(callback)
            API_GET_SAVED_FILE_INFO -> savedFileApi.getSavedFileInfo(param, callback)
            API_OPEN_DOCUMENT -> savedFileApi.openDocument(param, callback)
            // openDocument and chooseMessageFile are async only. They are served by savedFileApi,
            // the handler that also receives activity results.
            API_CHOOSE_MESSAGE_FILE -> savedFileApi.chooseMessageFile(event, param, callback)
            API_FILE_TO_BASE64 -> savedFileApi.fileToBase64(param, callback)
            API_WRITE_FILE -> savedFileApi.writeFile(event, param, callback)
            API_READ_FILE -> savedFileApi.readFile(event, param, callback)
            API_ACCESS -> savedFileApi.access(event, param, callback)
            API_APPEND_FILE -> savedFileApi.appendFile(event, param, callback)
            API_RENAME -> savedFileApi.rename(event, param, callback)
            API_MKDIR -> savedFileApi.mkdir(event, param, callback)
            API_COPY_FILE -> savedFileApi.copyFile(event, param, callback)
            API_READDIR -> savedFileApi.readdir(event, param, callback)
            // readZipEntry and unzip have no Sync form, so sending readZipEntrySync or unzipSync
            // falls through to null in invokeSync.
            API_READ_ZIP_ENTRY -> savedFileApi.readZipEntry(event, param, callback)
            API_UNLINK -> savedFileApi.unlink(event, param, callback)
            API_UNZIP -> savedFileApi.unzip(event, param, callback)
            API_RMDIR -> savedFileApi.rmdir(event, param, callback)
            // The fileSystemApi cases here mirror those in invokeSync; keep both lists in step
            // when adding a call.
            API_OPEN -> fileSystemApi.open(event, param, callback)
            // close, stat, fstat, truncate, ftruncate, write and read each keep the event name and
            // callback, as open does.
            API_CLOSE -> fileSystemApi.close(event, param, callback)
            API_STATS -> fileSystemApi.stat(event, param, callback)
            API_FSTAT -> fileSystemApi.fstat(event, param, callback)
            API_TRUNCATE -> fileSystemApi.truncate(event, param, callback)
            API_FTRUNCATE -> fileSystemApi.ftruncate(event, param, callback)
            API_WRITE -> fileSystemApi.write(event, param, callback)
            API_READ -> fileSystemApi.read(event, param, callback)
            else -> callback.onFail()
        }
    }
}
