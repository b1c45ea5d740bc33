/*
 * Receives page calls and sends each one to a built-in handler or to a delegate plugin. invoke
 * accepts two events. "invokeMiniProgramAPI" goes to handleCommand, which reads "name" from the
 * params and runs the matching built-in method, or else the plugin registered for that name in
 * apiHandlers. "jssdkConfig" goes through apiListener to the AIDL server, and the IPC callback
 * posts the result back on the main thread. Each built-in module is created lazily on first use,
 * while lifecycle and activity-result events go to every delegate plugin in list order.
 */
package com.syvonix.lib.applet.api.domainparams

import android.content.Intent
import android.net.Uri
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.audio.ImageModule
import com.syvonix.lib.applet.api.bridge.BridgeCallback
import com.syvonix.lib.applet.api.file.FileModuleHandler
import com.syvonix.lib.applet.api.apm.AppletNavigateModuleHandler
import com.syvonix.lib.applet.api.storage.StorageHandler
import com.syvonix.lib.applet.api.task.DownloadTaskManager
import com.syvonix.lib.applet.api.request.RequestModuleHandler
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.FinAppAidlServer
import com.syvonix.lib.applet.ipc.CallbackDelegate
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebLayout
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Invoke api from applet page; distribute to plugin's handler.
 */
class ApiDispatcher(
    private val activity: FinAppHomeActivity,
    private val delegatePlugins: List<IApi>,
    private val apiListener: ApiListener
) : SyncApi(activity) {

    /**
     * COMMAND is the event routed to handleCommand. It is also the event name passed to the
     * storage, request and image modules, and the prefix that ApiResultCallback writes into every
     * plugin errMsg.
     */
    companion object {
        private const val COMMAND = "invokeMiniProgramAPI"
        private const val JSSDK_CONFIG = "jssdkConfig"
    }

    /**
     * Built lazily on the first openDocument call. The module receives this dispatcher as well as
     * the activity and listener.
     */
    private val documentModule: FileModuleHandler by lazy {
        FileModuleHandler(
            activity,
            this,
            apiListener
        )
    }

    private val downloadModule: DownloadTaskManager by lazy {
        DownloadTaskManager(
            activity,
            apiListener
        )
    }

    /**
     * Created on the first chooseImage or getLocalImgData call, or on the first onActivityResult
     * with request code 1017 or 1018.
     */
    private val imageModule: ImageModule by lazy {
        ImageModule(
            activity,
            apiListener
        )
    }

    private val navigateMiniProgramModule: AppletNavigateModuleHandler by lazy {
        AppletNavigateModuleHandler(
            activity,
            apiListener
        )
    }

    private val storageModule: StorageHandler by lazy {
        StorageHandler(
            activity,
            this,
            apiListener
        )
    }

    private val requestModule: RequestModuleHandler by lazy {
        RequestModuleHandler(activity)
    }

    /**
     * Maps an API name to the plugin that serves it. If two plugins declare the same name, the
     * later plugin in delegatePlugins overwrites the earlier one.
     */
    private val apiHandlers = linkedMapOf<String, IApi>()

    /**
     * Runs once at construction, so only the names each plugin's apis() returns at that moment get
     * registered.
     */
    init {
        for (plugin in delegatePlugins) {
            plugin.apis().forEach { api ->
                this.apiHandlers[api] = plugin
            }
        }
    }

    /**
     * Built-in names are checked before apiHandlers, so a plugin that declares one of them, such
     * as "request", is never reached through this path. Empty params, a missing or blank name, or
     * an unknown name all end in onFail() with no payload.
     */
    private fun handleCommand(apiName: String, params: JSONObject, callback: ICallback) {
        if (params.length() < 1) {
            callback.onFail()
            return
        }
        // optString gives "" for a missing key, so the blank check below also covers an absent
        // "name".
        val command = params.optString("name")
        if (command.isNullOrBlank()) {
            callback.onFail()
            return
        }
        when (command) {
            "navigateTo" -> navigateTo(params, callback)
            "navigateBack" -> navigateBack(params, callback)
            "redirectTo" -> redirectTo(params, callback)
            "switchTab" -> switchTab(params, callback)
            "reLaunch" -> reLaunch(params, callback)
            "getEnv" -> getEnv(callback)
            "postMessage" -> postMessage(params, callback)
            "getAppletInfo" -> getAppletInfo(callback)
            "downloadFile" -> downloadFile(apiName, params, callback)
            "openDocument" -> openDocument(params, callback)
            "chooseImage" -> chooseImage(params, callback)
            "getLocalImgData" -> getLocalImgData(params, callback)
            "close", "exitMiniProgram" -> closeApplet(callback)
            "navigateToMiniProgram" -> navigateToMiniProgram(params, callback)
            "navigateBackMiniProgram" -> navigateBackMiniProgram(params, callback)
            "canGoBack" -> canGoBack(params, callback)
            "canNavigateBack" -> canNavigateBack(params, callback)
            "setNavigationBarTitle" -> setNavigationBarTitle(params, callback)
            // region 存储空间
            "setStorage" -> setStorage(params, callback)
            "getStorageInfo" -> getStorageInfo(callback)
            "getStorage" -> getStorage(params, callback)
            "removeStorage" -> removeStorage(params, callback)
            "clearStorage" -> clearStorage(callback)
            // endregion
            // region 网络
            "request" -> request(params, callback)
            // endregion
            else -> {
                if (apiHandlers.keys.contains(command)) {
                    // The plugin receives the whole params object, including "name" and "arg", not
                    // just arg. Its results are wrapped so that errMsg is rewritten to the COMMAND
                    // prefix.
                    apiHandlers[command]?.invoke(command, params,
                        ApiResultCallback(callback, command)
                    )
                } else {
                    // callback fail: api not exists.
                    callback.onFail()
                }
            }
        }
    }

    private fun navigateTo(params: JSONObject, callback: ICallback) {
        openPage("navigateTo", params, callback)
    }

    private fun navigateBack(params: JSONObject, callback: ICallback) {
        openPage("navigateBack", params, callback)
    }

    private fun redirectTo(params: JSONObject, callback: ICallback) {
        openPage("redirectTo", params, callback)
    }

    private fun switchTab(params: JSONObject, callback: ICallback) {
        openPage("switchTab", params, callback)
    }

    private fun reLaunch(params: JSONObject, callback: ICallback) {
        openPage("reLaunch", params, callback)
    }

    /**
     * Rewrites arg.url to point at an .html page, then hands the modified arg to the container as
     * a string. Example: "/pages/index?x=1" loses its slash and becomes "pages/index?x=1". Its
     * path is "pages/index" and the rest is "?x=1", so the final url is "pages/index.html?x=1".
     * navigateBack skips the rewrite and forwards arg unchanged.
     */
    private fun openPage(apiName: String, params: JSONObject, callback: ICallback) {
        val arg = params.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
        } else {
            if (apiName != "navigateBack") {
                val argUrl = arg.optString("url")
                FinAppTrace.d("WebModule", "onPageEvent url : $argUrl")
                if (argUrl.isNullOrBlank()) {
                    callback.onFail()
                    return
                }
                // Dropping one leading slash makes the url relative. Its encodedPath is then an
                // exact prefix of url, so removePrefix(path) leaves only the query and fragment.
                val url = argUrl.removePrefix("/")
                val path = Uri.parse(url).encodedPath
                FinAppTrace.d("WebModule", "onPageEvent path : $path")
                if (path.isNullOrBlank()) {
                    callback.onFail()
                    return
                }
                val rest = url.removePrefix(path)
                FinAppTrace.d("WebModule", "onPageEvent rest : $rest")
                // ".html" is appended only when it is missing, so "a.html" stays "a.html" and is
                // not doubled.
                val path1 = if (!path.endsWith(".html")) path + ".html" else path
                val realUrl = path1 + rest
                try {
                    arg.put("url", realUrl)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            activity.finAppletContainer.onPageEvent(callback, apiName, arg.toString())
        }
    }

    private fun getEnv(callback: ICallback) {
        try {
            // Always answers {"miniprogram": true}.
            callback.onSuccess(JSONObject().put("miniprogram", true))
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * viewId is taken from the bridge only when the callback is a BridgeCallback whose bridge is a
     * FinHTMLWebLayout; otherwise it is 0. A missing arg arrives here as "".
     */
    private fun postMessage(params: JSONObject, callback: ICallback) {
        val bridge = (callback as? BridgeCallback)?.getBridge()
        val viewId = (bridge as? FinHTMLWebLayout)?.getViewId() ?: 0
        var arg = params.optString("arg")
        // Only text that parses as a JSON object is forwarded raw. For example, '{"a":1}' is sent
        // unchanged, while hello becomes "hello" with quotes added. An array like "[1]" or an
        // empty arg is quoted too.
        val obj = try {
            JSONObject(arg)
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
        if (obj == null) {
            // not a JSON object: send it as an escaped JSON string literal
            arg = JSONObject.quote(arg)
        }
        activity.notifyServiceSubscribeHandler("onBindMessage", arg, viewId)
        // Success is reported as soon as the message is handed to the activity, without waiting
        // for any reply.
        callback.onSuccess(null)
    }

    private fun getAppletInfo(callback: ICallback) {
        // Every null info field becomes "", and path is "" when there is no current page, so the
        // result always has all seven keys.
        val finAppInfo = activity.mFinAppInfo
        try {
            val result = JSONObject().apply {
                put("appId", finAppInfo.appId ?: "")
                put("appTitle", finAppInfo.appTitle ?: "")
                put("appAvatar", finAppInfo.appAvatar ?: "")
                put("appDescription", finAppInfo.appDescription ?: "")
                put("appThumbnail", finAppInfo.appThumbnail ?: "")
                put("userId", finAppInfo.userId ?: "")
                put("path", activity.currentPage?.pagePath ?: "")
            }
            callback.onSuccess(result)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun request(params: JSONObject, callback: ICallback) {
        val arg = params.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }
        // Only arg is forwarded, not the outer params, and COMMAND is passed as the event name.
        requestModule.request(COMMAND, arg, callback)
    }

    /**
     * apiName here is the event that invoke received, which is always COMMAND.
     */
    private fun downloadFile(apiName: String, params: JSONObject, callback: ICallback) {
        val arg = params.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
        } else {
            try {
                // Only url and header are copied. header goes through optString, so an object
                // header is passed as its JSON text, and a missing key becomes "".
                val json = JSONObject().apply {
                    put("url", arg.optString("url"))
                    put("header", arg.optString("header"))
                }
                downloadModule.request(apiName, json, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail()
            }
        }
    }

    private fun openDocument(params: JSONObject, callback: ICallback) {
        val arg = params.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
        } else {
            try {
                // Only filePath and fileType are copied; a missing key becomes "".
                val json = JSONObject().apply {
                    put("filePath", arg.optString("filePath"))
                    put("fileType", arg.optString("fileType"))
                }
                documentModule.openDocument(json, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail()
            }
        }
    }

    private fun chooseImage(params: JSONObject, callback: ICallback) {
        FinAppTrace.d("WebModule", "chooseImage param=$params")
        val arg = params.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
        } else {
            try {
                // A missing count becomes 0 via optInt. A missing sizeType or sourceType yields
                // null, and put with a null value leaves that key out of json.
                val json = JSONObject().apply {
                    put("count", arg.optInt("count"))
                    put("sizeType", arg.optJSONArray("sizeType"))
                    put("sourceType", arg.optJSONArray("sourceType"))
                }
                imageModule.chooseImage(COMMAND, json, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail()
            }
        }
    }

    private fun getLocalImgData(params: JSONObject, callback: ICallback) {
        val arg = params.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
        } else {
            try {
                val json = JSONObject().apply {
                    // Only path is copied into the request, with "" if it is absent.
                    put("path", arg.optString("path"))
                }
                imageModule.readImageBase64(json, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail()
            }
        }
    }

    private fun closeApplet(callback: ICallback) {
        FinAppTrace.e("invoke mini-close")
        // Success is reported after closeApplet returns, so the page may already be going away
        // when the callback fires.
        activity.closeApplet()
        callback.onSuccess(null)
    }

    private fun navigateToMiniProgram(params: JSONObject, callback: ICallback) {
        val arg = params.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
        } else {
            try {
                // arg is only checked for presence; the module receives the full params object,
                // including "name".
                navigateMiniProgramModule.navigateToMiniProgram(params, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail()
            }
        }
    }

    private fun navigateBackMiniProgram(params: JSONObject, callback: ICallback) {
        val arg = params.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
        } else {
            try {
                navigateMiniProgramModule.navigateBackMiniProgram(params, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail()
            }
        }
    }

    private fun canGoBack(params: JSONObject, callback: ICallback) {
        // true only while the current page's HTML web view is visible; false when there is no
        // current page.
        val result = activity.currentPage?.isHtmlWebViewVisible() ?: false
        val json = JSONObject().apply {
            put("canGoBack", result)
        }
        callback.onSuccess(json)
    }

    private fun canNavigateBack(params: JSONObject, callback: ICallback) {
        // Unlike canGoBack above, this asks the applet container about page-stack back navigation.
        val result = activity.finAppletContainer.canGoBack()
        val json = JSONObject().apply {
            put("canNavigateBack", result)
        }
        callback.onSuccess(json)
    }

    private fun setNavigationBarTitle(params: JSONObject, callback: ICallback) {
        // No arg check is done: the whole params object, as a string, goes to the container under
        // this name.
        activity.finAppletContainer.invokeCallback(callback, params.toString(), "setNavigationBarTitle")
    }

    // region 存储空间
    private fun setStorage(params: JSONObject, callback: ICallback) {
        // setStorage, getStorage and removeStorage all reject a missing arg and forward only arg
        // with COMMAND to the storage module.
        val arg = params.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
        } else {
            storageModule.setStorage(COMMAND, arg, callback)
        }
    }

    private fun getStorageInfo(callback: ICallback) {
        // getStorageInfo and clearStorage need no arg and go straight to the storage module.
        storageModule.getStorageInfo(COMMAND, callback)
    }

    private fun getStorage(params: JSONObject, callback: ICallback) {
        val arg = params.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
        } else {
            storageModule.getStorage(COMMAND, arg, callback)
        }
    }

    private fun removeStorage(params: JSONObject, callback: ICallback) {
        val arg = params.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
        } else {
            storageModule.removeStorage(COMMAND, arg, callback)
        }
    }

    private fun clearStorage(callback: ICallback) {
        storageModule.clearStorage(COMMAND, callback)
    }
    // endregion

    override fun apis(): Array<String> = arrayOf(COMMAND, JSSDK_CONFIG)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Events other than the two in apis() are ignored, and their callback is never called.
        when(event) {
            COMMAND -> handleCommand(event, param, callback)
            JSSDK_CONFIG -> {
                // The invoker carries params and callback, and apiListener runs it against the
                // AIDL server under the name "getJSSDKConfig".
                apiListener.invokeAidlServerApi("getJSSDKConfig", JssdkConfigInvoker(param, callback))
            }
        }
    }

    /**
     * Every event returns null; no API here answers synchronously.
     */
    override fun invokeSync(event: String?, param: JSONObject?): String? {
        return null
    }

    override fun onCreate() {
        // Lifecycle events reach only the delegate plugins; the built-in modules are not notified.
        for (p in delegatePlugins) {
            p.onCreate()
        }
    }

    override fun onDestroy() {
        for (p in delegatePlugins) {
            p.onDestroy()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        // request codes answered by the image module
        if (requestCode == 1017 || requestCode == 1018) {
            imageModule.onActivityResult(requestCode, resultCode, data, callback)
        }
        for (p in delegatePlugins) {
            p.onActivityResult(requestCode, resultCode, data, callback)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        for (p in delegatePlugins) {
            p.onNewIntent(intent)
        }
    }

    override fun onPause() {
        for (p in delegatePlugins) {
            p.onPause()
        }
    }

    override fun onResume() {
        for (p in delegatePlugins) {
            p.onResume()
        }
    }

    /**
     * Implements a function type so it can be handed to apiListener. It keeps callback public so
     * the IPC callback can reach the page callback through it.
     */
    private class JssdkConfigInvoker(
        private val params: JSONObject,
        val callback: ICallback
    ) : (FinAppAidlServer) -> Unit {

        override fun invoke(serverApi: FinAppAidlServer) {
            serverApi.getJSSDKConfig(params.toString(), JssdkConfigIpcCallback(this))
        }
    }

    /**
     * Binder calls on a Stub arrive on a binder thread, so each result is posted to the main
     * handler before the page callback is touched.
     */
    private class JssdkConfigIpcCallback(
        private val invoker: JssdkConfigInvoker
    ) : CallbackDelegate.Stub() {

        /**
         * Example: data '{"k":1}' yields {"errMsg":"jssdkConfig:ok","data":{"k":1}}. Null data
         * yields an empty data object.
         */
        override fun onSuccess(data: String?) {
            ThreadUtils.getMainHandler().post {
                invoker.callback.onSuccess(
                    JSONObject().put("errMsg", "jssdkConfig:ok")
                        .put("data", if (data != null) JSONObject(data) else JSONObject())
                )
            }
        }

        /**
         * A failure still reaches the page through onSuccess, with code and message in errMsg. For
         * example, code 2 with message x gives "jssdkConfig:fail, code=2, message=x".
         */
        override fun onFailure(code: Int, message: String?) {
            ThreadUtils.getMainHandler().post {
                invoker.callback.onSuccess(
                    JSONObject().put("errMsg", "jssdkConfig:fail, code=$code, message=$message")
                )
            }
        }

        override fun onCancel() {
            ThreadUtils.getMainHandler().post {
                invoker.callback.onCancel()
            }
        }
    }

    /**
     * Wraps a plugin's callback so that every success, fail and cancel result carries an errMsg
     * under the COMMAND name, whatever the plugin called itself.
     */
    private class ApiResultCallback(
        private val callback: ICallback,
        private val apiName: String
    ) : ICallback {

        /**
         * Mutates and returns the plugin's object, or a new one if it is null. With no errMsg,
         * status "fail" gives "invokeMiniProgramAPI:fail". An existing "scanCode:ok" from api
         * "scanCode" becomes "invokeMiniProgramAPI:ok", and replace swaps every occurrence of the
         * name.
         */
        private fun assembleResult(params: JSONObject?, name: String, status: String): JSONObject {
            val result = params ?: JSONObject()
            try {
                if (!result.has("errMsg")) {
                    result.put("errMsg", String.format("%s:%s", COMMAND, status))
                } else {
                    val errMsg = result.getString("errMsg")
                    result.put("errMsg", errMsg.replace(name, COMMAND))
                }
            } catch (e: JSONException) {
                FinAppTrace.e("Api", "assemble result exception!")
            }
            return result
        }

        override fun onSuccess(params: JSONObject?) {
            callback.onSuccess(assembleResult(params, apiName, "ok"))
        }

        override fun onFail() {
            // The no-argument forms route through the parameter forms, so they still produce an
            // errMsg object instead of passing null on.
            onFail(null)
        }

        override fun onFail(params: JSONObject?) {
            callback.onFail(assembleResult(params, apiName, "fail"))
        }

        override fun onCancel() {
            onCancel(null)
        }

        override fun onCancel(params: JSONObject?) {
            callback.onCancel(assembleResult(params, apiName, "cancel"))
        }

        override fun startActivity(intent: Intent?) {
            // Activity launches pass straight through unchanged, so result codes stay the plugin's
            // own.
            callback.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent?, requestCode: Int) {
            callback.startActivityForResult(intent, requestCode)
        }
    }

}
