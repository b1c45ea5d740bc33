/*
 * Serves the single bridge event invokeMiniProgramAPI and routes it by the "name" field of its
 * params, either to built-in handlers or to delegate plugins indexed at construction. Built-in
 * handlers mostly check for an "arg" object, rebuild it with just the fields they need, and pass
 * it with the caller's callback to a module handler that is created lazily on first use. Plugin
 * calls get an ErrMsgCallback, so their errMsg reads as if it came from invokeMiniProgramAPI.
 * Lifecycle and activity-result calls are forwarded to every delegate plugin in list order.
 * Request codes 1017 and 1018 also go to the image handler first.
 */
package com.syvonix.lib.applet.api.appinfo

import android.content.Intent
import android.net.Uri

import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.bridge.BridgeCallback
import com.syvonix.lib.applet.api.file.FileModuleHandler
import com.syvonix.lib.applet.api.audio.ImageModuleHandler
import com.syvonix.lib.applet.api.request.DownloadRequestManager
import com.syvonix.lib.applet.api.request.RequestModuleHandler
import com.syvonix.lib.applet.api.apm.AppletNavigateModuleHandler
import com.syvonix.lib.applet.api.storage.StorageHandler
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout

import org.json.JSONException
import org.json.JSONObject

/**
 * Bridge entry point for one activity. The delegatePlugins list is kept for lifecycle forwarding
 * and also indexed by API name in apiMap, while apiListener is only handed to the lazily built
 * module handlers.
 */
class InnerApi(
    private val activity: FinAppHomeActivity,
    private val delegatePlugins: List<IApi>,
    apiListener: ApiListener
) : SyncApi(activity) {

    companion object {

        /**
         * Event name that this class registers through apis(). It is also passed as the event
         * argument to the storage, image and request handlers, so their results are reported under
         * this name.
         */
        private const val InvokeMiniProgramAPI = "invokeMiniProgramAPI"

        /**
         * 个别 API 的 callback 需要特殊处理
         * */
        class ErrMsgCallback(private val callback: ICallback, private val apiName: String) : ICallback {
            /**
             * Mutates and returns the given object, or a new one when data is null. Example: with
             * no errMsg and status "ok" it adds "invokeMiniProgramAPI:ok"; with errMsg
             * "scanCode:fail no camera" and apiName "scanCode" it becomes
             * "invokeMiniProgramAPI:fail no camera". replace swaps every occurrence of apiName,
             * not just the prefix.
             */
            private fun assembleResult(data: JSONObject?, apiName: String, status: String): JSONObject {
                val result = data ?: JSONObject()
                try {
                    if (!result.has("errMsg")) {
                        result.put("errMsg", String.format("%s:%s", InvokeMiniProgramAPI, status))
                    } else {
                        val errMsg = result.getString("errMsg").replace(apiName, InvokeMiniProgramAPI)
                        result.put("errMsg", errMsg)
                    }
                } catch (e: JSONException) {
                    // On a JSON error the object is still returned, with whatever errMsg it had
                    // before.
                    FinAppTrace.e("Api", "assemble result exception!")
                }

                return result
            }

            /**
             * Every outcome funnels through assembleResult with its own status word, so the caller
             * always receives a non-null object carrying errMsg.
             */
            override fun onSuccess(data: JSONObject?) {
                callback.onSuccess(assembleResult(data, apiName, "ok"))
            }

            /**
             * Routing the no-data form through onFail(null) makes the caller get
             * {"errMsg":"invokeMiniProgramAPI:fail"} instead of a bare failure.
             */
            override fun onFail() {
                onFail(null)
            }

            override fun onFail(data: JSONObject?) {
                callback.onFail(assembleResult(data, apiName, "fail"))
            }

            /**
             * Same as onFail: a data-less cancel still produces an errMsg ending in ":cancel".
             */
            override fun onCancel() {
                onCancel(null)
            }

            override fun onCancel(data: JSONObject?) {
                callback.onCancel(assembleResult(data, apiName, "cancel"))
            }

            /**
             * Activity launches are passed through untouched so the plugin's request codes reach
             * the wrapped callback's owner.
             */
            override fun startActivity(intent: Intent?) {
                callback.startActivity(intent)
            }

            override fun startActivityForResult(intent: Intent?, requestCode: Int) {
                callback.startActivityForResult(intent, requestCode)
            }
        }
    }

    /**
     * FileModuleHandler and StorageHandler receive this InnerApi as well as the activity. None of
     * these handlers exists until its first API call, except that onActivityResult with code 1017
     * or 1018 creates the image handler.
     */
    private val mFileModuleHandler by lazy {
        FileModuleHandler(activity, this, apiListener)
    }

    private val mDownloadModuleHandler by lazy {
        DownloadRequestManager(activity, apiListener)
    }

    private val imageModuleHandler by lazy {
        ImageModuleHandler(activity, apiListener)
    }

    private val appletNavigateModuleHandler by lazy {
        AppletNavigateModuleHandler(activity, apiListener)
    }

    private val storageModuleHandler by lazy {
        StorageHandler(activity, this, apiListener)
    }

    private val requestModuleHandler by lazy {
        RequestModuleHandler(activity)
    }

    /**
     * Maps each API name a plugin declares to that plugin. If two plugins declare the same name,
     * the later one in delegatePlugins wins.
     */
    private val apiMap = mutableMapOf<String, IApi>()

    /**
     * Filled once here and never changed afterwards, so plugins must list all their names in
     * apis() before this class is built.
     */
    init {
        delegatePlugins.forEach { plugin ->
            plugin.apis().forEach {
                apiMap[it] = plugin
            }
        }
    }

    /**
     * Fails with no data when param is empty or "name" is missing or blank; optString yields ""
     * for a missing key, so the blank check covers both cases. Names in the when are checked
     * before apiMap, so a plugin cannot override a built-in name such as "request".
     */
    private fun dispatch(event: String, param: JSONObject, original: ICallback) {
        if (param.length() < 1) {
            original.onFail()
            return
        }

        val innerApiName = param.optString("name")

        if (innerApiName.isNullOrBlank()) {
            original.onFail()
            return
        }

        when (innerApiName) {
            "navigateTo" -> {
                navigateTo(param, original)
            }
            "navigateBack" -> {
                navigateBack(param, original)
            }
            "redirectTo" -> {
                redirectTo(param, original)
            }
            "switchTab" -> {
                switchTab(param, original)
            }
            "reLaunch" -> {
                reLaunch(param, original)
            }
            "getEnv" -> {
                getEnv(original)
            }
            "postMessage" -> {
                postMessage(param, original)
            }
            "getAppletInfo" -> {
                getAppletInfo(original)
            }
            "downloadFile" -> {
                downloadFile(event, param, original)
            }
            "openDocument" -> {
                openDocument(param, original)
            }
            "chooseImage" -> {
                chooseImage(param, original)
            }
            "getLocalImgData" -> {
                getLocalImgData(param, original)
            }
            "close", "exitMiniProgram" -> {
                close(original)
            }
            "navigateToMiniProgram" -> {
                navigateToMiniProgram(param, original)
            }
            "navigateBackMiniProgram" -> {
                navigateBackMiniProgram(param, original)
            }
            "canGoBack" -> {
                canGoBack(param, original)
            }
            "canNavigateBack" -> {
                canNavigateBack(param, original)
            }
            "setNavigationBarTitle" -> {
                setNavigationBarTitle(param, original)
            }
            "setStorage" -> {
                setStorage(param, original)
            }
            "getStorageInfo" -> {
                getStorageInfo(original)
            }
            "getStorage" -> {
                getStorage(param, original)
            }
            "removeStorage" -> {
                removeStorage(param, original)
            }
            "clearStorage" -> {
                clearStorage(original)
            }
            "request" -> {
                request(param, original)
            }
            else -> {
                // Only plugin calls are wrapped in ErrMsgCallback. Built-in handlers get the
                // original callback and set their own messages. An unknown name fails without
                // data.
                if (apiMap.keys.contains(innerApiName)) {
                    val plugin = apiMap[innerApiName]
                    val callback = ErrMsgCallback(original, innerApiName)

                    plugin?.invoke(innerApiName, param, callback)
                } else {
                    original.onFail()
                }
            }
        }
    }

    private fun navigateTo(param: JSONObject, original: ICallback) {
        navigate("navigateTo", param, original)
    }

    private fun navigateBack(param: JSONObject, original: ICallback) {
        navigate("navigateBack", param, original)
    }

    private fun redirectTo(param: JSONObject, original: ICallback) {
        navigate("redirectTo", param, original)
    }

    private fun switchTab(param: JSONObject, original: ICallback) {
        navigate("switchTab", param, original)
    }

    private fun reLaunch(param: JSONObject, original: ICallback) {
        navigate("reLaunch", param, original)
    }

    /**
     * Requires "arg" to be an object. For navigateBack it is forwarded unchanged. For the other
     * kinds the url is rewritten to an .html page path. Example: "/pages/index?id=1" loses its
     * leading slash, Uri gives encodedPath "pages/index", the rest is "?id=1", and the url becomes
     * "pages/index.html?id=1".
     */
    private fun navigate(name: String, param: JSONObject, original: ICallback) {
        val opJson = param.optJSONObject("arg")

        if (opJson == null) {
            original.onFail()
            return
        }

        if (name != "navigateBack"){
            //页面跳转，要获取url指定的页面pagePath
            var url = opJson.optString("url")

            FinAppTrace.d("InnerApi", "onPageEvent url : $url")

            if (url.isNullOrBlank()) {
                original.onFail()
                return
            }

            // removePrefix drops only one leading slash, so "//a" keeps one.
            if(url.startsWith("/")){
                url = url.removePrefix("/")
            }

            val uri = Uri.parse(url)
            var path = uri.encodedPath
            FinAppTrace.d("InnerApi", "onPageEvent path : $path")

            if (path.isNullOrBlank()) {
                original.onFail()
                return
            }

            // Everything after the path in the raw url, including the "?" and any fragment. A path
            // that already ends in ".html" gets nothing added.
            val query = url.removePrefix(path)
            FinAppTrace.d("InnerApi", "onPageEvent rest : $query")

            if(!path.endsWith(".html")){
                path += ".html"
            }
            val pathWithQuery =  path + query

            try {
                //替换url
                opJson.put("url", pathWithQuery)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        // The container receives the kind name and the possibly rewritten arg as JSON text,
        // together with the original callback, which it is left to complete.
        activity.finAppletContainer.onPageEvent(original, name, opJson.toString())
    }

    /**
     * Always reports {"miniprogram":true}, which lets page code tell it is running inside this
     * container.
     */
    private fun getEnv(original: ICallback) {
        try {
            val result = JSONObject().put("miniprogram", true)
            original.onSuccess(result)
        } catch (e: Exception) {
            e.printStackTrace()
            original.onFail()
        }
    }

    /**
     * The target web view id comes from the bridge only when it is an HtmlWebLayout and is 0
     * otherwise. Success is reported as soon as the message is posted, without waiting for any
     * subscriber.
     */
    private fun postMessage(param: JSONObject, original: ICallback) {
        val webViewId = (original as? BridgeCallback)?.getBridge()?.let { bridge ->
            if (bridge is HtmlWebLayout) bridge.getPageWebViewId() else 0
        } ?: 0
        // optString turns an object value into its JSON text, so object args parse below and are
        // sent as is. Any other value, for example hello or even a JSON array text, fails to parse
        // as an object and is quoted, becoming "\"hello\"".
        val argStr = param.optString("arg")
        var jsonObj: JSONObject? = null
        try {
            jsonObj = JSONObject(argStr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // string 类型（未经过 json 转换的）需要给它补上 双引号 以作为 json 属性值
        val arg = if (jsonObj != null) argStr else JSONObject.quote(argStr)
        activity.notifyServiceSubscribeHandler("onBindMessage", arg, webViewId)
        original.onSuccess(null)
    }

    /**
     * Null info fields are sent as empty strings, so every key is always present. "path" is the
     * current page's path, or "" when there is no current page.
     */
    private fun getAppletInfo(original: ICallback) {
        val info = activity.mFinAppInfo

        try {
            val result = JSONObject().apply {
                put("appId", info.appId ?: "")
                put("appTitle", info.appTitle ?: "")
                put("appAvatar", info.appAvatar ?: "")
                put("appDescription", info.appDescription ?: "")
                put("appThumbnail", info.appThumbnail ?: "")
                put("userId", info.userId ?: "")

                // 补充 path 字段。
                put("path", activity.currentPage?.pagePath ?: "")
            }
            original.onSuccess(result)
        } catch (e: Exception) {
            e.printStackTrace()
            original.onFail()
        }
    }

    /**
     * Only url and header are copied, both as strings, so an object header is passed as its JSON
     * text and a missing url as "". The event passed on is invokeMiniProgramAPI.
     */
    private fun downloadFile(event: String, param: JSONObject, original: ICallback) {
        val arg = param.optJSONObject("arg")

        if (arg == null) {
            original.onFail()
            return
        }

        try {
            val dat = JSONObject().apply {
                put("url", arg.optString("url"))
                put("header", arg.optString("header"))
            }
            mDownloadModuleHandler.download(event, dat, original)
        } catch (e: Exception) {
            e.printStackTrace()
            original.onFail()
        }
    }

    /**
     * Passes only filePath and fileType, with "" for missing values, to the file handler.
     */
    private fun openDocument(param: JSONObject, original: ICallback) {
        val arg = param.optJSONObject("arg")

        if (arg == null) {
            original.onFail()
            return
        }

        try {
            val dat = JSONObject().apply {
                put("filePath", arg.optString("filePath"))
                put("fileType", arg.optString("fileType"))
            }
            mFileModuleHandler.openDocument(dat, original)
        } catch (e: Exception) {
            e.printStackTrace()
            original.onFail()
        }
    }

    /**
     * count becomes 0 when absent. put with a null array removes the key, so a missing sizeType or
     * sourceType is left out of the object rather than sent as null.
     */
    private fun chooseImage(param: JSONObject, original: ICallback) {
        FinAppTrace.d("InnerApi", "chooseImage param=$param")

        val arg = param.optJSONObject("arg")

        if (arg == null) {
            original.onFail()
            return
        }

        try {
            val dat = JSONObject().apply {
                put("count", arg.optInt("count"))
                put("sizeType", arg.optJSONArray("sizeType"))
                put("sourceType", arg.optJSONArray("sourceType"))
            }

            imageModuleHandler.chooseImage(InvokeMiniProgramAPI, dat, original)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            original.onFail()
        }

    }

    /**
     * Forwards only "path" to the image handler, which reads the image as base64.
     */
    private fun getLocalImgData(param: JSONObject, original: ICallback) {
        val arg = param.optJSONObject("arg")

        if (arg == null) {
            original.onFail()
            return
        }

        try {
            val dat = JSONObject().apply {
                put("path", arg.optString("path"))
            }
            imageModuleHandler.getImageBase64Data(dat, original)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            original.onFail()
        }
    }

    /**
     * Both "close" and "exitMiniProgram" move the whole task to the background instead of
     * finishing the activity, and success is reported straight away.
     */
    private fun close(original: ICallback) {
        FinAppTrace.e("invoke mini-close")
        activity.moveTaskToBack(true)
        original.onSuccess(null)
    }

    /**
     * arg is only checked for presence. The full param, including "name", goes to the handler.
     */
    private fun navigateToMiniProgram(param: JSONObject, original: ICallback) {
        val arg = param.optJSONObject("arg")

        if (arg == null) {
            original.onFail()
            return
        }

        try {
            appletNavigateModuleHandler.navigateToMiniProgram(param, original)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            original.onFail()
        }
    }

    /**
     * Same pattern as navigateToMiniProgram: the arg check gates the call, but the whole param is
     * forwarded.
     */
    private fun navigateBackMiniProgram(param: JSONObject, original: ICallback) {
        val arg = param.optJSONObject("arg")

        if (arg == null) {
            original.onFail()
            return
        }

        try {
            appletNavigateModuleHandler.navigateBackMiniProgram(param, original)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            original.onFail()
        }
    }

    /**
     * Reports whether the current page's HTML web view has history, and false when there is no
     * current page. param is not read.
     */
    private fun canGoBack(param: JSONObject, original: ICallback) {
        var canGoBack = activity.currentPage?.canHtmlWebViewGoBack() ?: false

        val result = JSONObject().apply {
            put("canGoBack", canGoBack)
        }

        original.onSuccess(result)
    }

    /**
     * Unlike canGoBack, this asks the applet container rather than a single web view. param is not
     * read.
     */
    private fun canNavigateBack(param: JSONObject, original: ICallback) {
        var canNavigateBack = activity.finAppletContainer.canGoBack()

        val result = JSONObject().apply {
            put("canNavigateBack", canNavigateBack)
        }

        original.onSuccess(result)
    }

    /**
     * The whole param text, not just arg, is passed to the container, which completes the callback
     * itself.
     */
    private fun setNavigationBarTitle(param: JSONObject, original: ICallback) {
        activity.finAppletContainer.invokeCallback(original, param.toString(), "setNavigationBarTitle")
    }

    /**
     * setStorage, getStorage and removeStorage share one rule: a missing arg object fails with no
     * data, and otherwise only arg goes to the storage handler.
     */
    private fun setStorage(param: JSONObject, original: ICallback) {
        val arg = param.optJSONObject("arg")

        if (arg == null) {
            original.onFail()
            return
        }

        storageModuleHandler.setStorage(InvokeMiniProgramAPI, arg, original)
    }

    /**
     * Needs no arguments, so param is not checked.
     */
    private fun getStorageInfo(original: ICallback) {
        storageModuleHandler.getStorageInfo(InvokeMiniProgramAPI, original)
    }

    private fun getStorage(param: JSONObject, original: ICallback) {
        val arg = param.optJSONObject("arg")

        if (arg == null) {
            original.onFail()
            return
        }

        storageModuleHandler.getStorage(InvokeMiniProgramAPI, arg, original)
    }

    private fun removeStorage(param: JSONObject, original: ICallback) {
        val arg = param.optJSONObject("arg")

        if (arg == null) {
            original.onFail()
            return
        }

        storageModuleHandler.removeStorage(InvokeMiniProgramAPI, arg, original)
    }

    private fun clearStorage(original: ICallback) {
        storageModuleHandler.clearStorage(InvokeMiniProgramAPI, original)
    }

    /**
     * Only arg is forwarded, and the request handler reports its result under
     * invokeMiniProgramAPI.
     */
    private fun request(param: JSONObject, original: ICallback) {
        val arg = param.optJSONObject("arg")

        if (arg == null) {
            original.onFail()
            return
        }

        requestModuleHandler.request(InvokeMiniProgramAPI, arg, original)
    }

    /**
     * No synchronous calls are served, so this always returns null.
     */
    override fun invokeSync(name: String?, param: JSONObject?): String? {
        return null
    }

    /**
     * The bridge sends this class only this one event; every other name is reached through the
     * "name" field inside its params.
     */
    override fun apis(): Array<String> {
        return arrayOf(InnerApi.InvokeMiniProgramAPI)
    }

    /**
     * Any other event is ignored and its callback is never called.
     */
    override fun invoke(event: String, param: JSONObject, original: ICallback) {
        when (event) {
            InnerApi.InvokeMiniProgramAPI -> {
                dispatch(event, param, original)
            }
        }
    }

    /**
     * Plugins get their lifecycle calls only through this forwarding, in list order.
     */
    override fun onCreate() {
        delegatePlugins.forEach { plugin ->
            plugin.onCreate()
        }
    }

    override fun onDestroy() {
        delegatePlugins.forEach { plugin ->
            plugin.onDestroy()
        }
    }

    /**
     * The image handler sees the result first, and every delegate plugin then receives the same
     * result and callback, including for 1017 and 1018.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        // these request codes belong to the image module
        when (requestCode) {
            1017, 1018 ->
                imageModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
        }
        delegatePlugins.forEach { plugin ->
            plugin.onActivityResult(requestCode, resultCode, data, callback)
        }
    }

    /**
     * New intents go only to the plugins. The built-in module handlers are not told.
     */
    override fun onNewIntent(intent: Intent?) {
        delegatePlugins.forEach { plugin ->
            plugin.onNewIntent(intent)
        }
    }

    /**
     * Pause and resume are forwarded to plugins only, in list order.
     */
    override fun onPause() {
        delegatePlugins.forEach { plugin ->
            plugin.onPause()
        }
    }

    override fun onResume() {
        delegatePlugins.forEach { plugin ->
            plugin.onResume()
        }
    }
}
