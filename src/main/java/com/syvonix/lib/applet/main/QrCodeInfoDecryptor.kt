/*
 * Turns a scanned QR code URL into decrypted applet start info. decodeQrCode either takes the
 * "info" query parameter straight from the URL or, when it is missing, runs QrInfoFetcher in the
 * background. The fetcher sends a signed request to the store whose apiServer matches the URL's
 * host and reads "info" from the URL the server returns. decryptInfo then decodes that string
 * through the license service and parses it as JSON, and decryptQrCode chains both steps.
 * Background fetches are kept in a shared list so cancelAll can cancel them, and network results
 * are posted back through context.runOnUiThread.
 */
package com.syvonix.lib.applet.main

import android.content.Context
import android.net.Uri
import android.webkit.URLUtil
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.ui.RequestBuilder
import com.syvonix.lib.applet.ui.StringUtils
import com.syvonix.lib.applet.ui.WeakHolder
import com.syvonix.lib.applet.ui.doAsync
import com.syvonix.lib.applet.ext.screen.runOnUiThread
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.xlog.FLog
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class QrCodeInfoDecryptor(finAppConfig: FinAppConfig) {

    /**
     * The client is only built on the first fetch. It uses 100-second connect, read and write
     * timeouts, and the builder passes through the RequestBuilder helpers in the order debug mode,
     * common config, default config.
     */
    private val clientLazy = lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(100L, TimeUnit.SECONDS)
            .readTimeout(100L, TimeUnit.SECONDS)
            .writeTimeout(100L, TimeUnit.SECONDS)
        RequestBuilder.applyDefaultConfig(
            RequestBuilder.applyCommonConfig(RequestBuilder.applyDebugMode(builder, finAppConfig.isDebugMode))
        ).build()
    }

    /**
     * The list of pending fetch futures is created on first use by RequestListFactory. Each entry
     * is added in fetchQrInfo and removed by the callback in decodeQrCode, or dropped all at once
     * by cancelAll.
     */
    private val requestsLazy = lazy(RequestListFactory)

    private val client by clientLazy

    private val requests by requestsLazy

    private fun encodeUrl(url: String): String {
        // 支持二维码带#号
        return url.replaceFirst("#", "%23")
            .replace("+", "%2B")
    }

    /**
     * processRequest runs on the doAsync background thread, and the future is recorded so
     * cancelAll can cancel it while it is still running.
     */
    private fun fetchQrInfo(context: Context, uri: Uri, storeConfigs: List<FinStoreConfig>?, callback: FinCallback<Uri>): Future<Unit> {
        val future = doAsync {
            QrInfoFetcher(
                this@QrCodeInfoDecryptor,
                uri,
                context,
                callback,
                storeConfigs
            ).processRequest(this)
        }
        requests.add(future)
        return future
    }

    /**
     * decryptInfo runs synchronously on whatever thread delivers the decode result. A non-null
     * error resource id becomes a localized message, with applet text substituted only when a
     * config is given, and is reported with code -1.
     */
    fun decryptQrCode(context: Context, config: FinAppConfig?, qrCode: String, callback: FinCallback<StartAppletDecryptInfo>) {
        decodeQrCode(context, qrCode, config?.finStoreConfigs, object : FinSimpleCallback<StartAppletDecryptRequest>() {
            override fun onSuccess(result: StartAppletDecryptRequest) {
                val (errorResId, info) = decryptInfo(result)
                if (errorResId != null) {
                    var msg = context.getString(errorResId)
                    if (config != null) {
                        msg = StringUtils.replaceAppletText(msg, config.appletText)
                    }
                    callback.onError(-1, msg)
                } else {
                    callback.onSuccess(info!!)
                }
            }

            override fun onError(code: Int, message: String?) {
               callback.onError(code, message)
            }
        })
    }

    fun decodeQrCode(context: Context, qrCode: String, storeConfigs: List<FinStoreConfig>?, callback: FinCallback<StartAppletDecryptRequest>) {
        if (qrCode.isEmpty()) {
            callback.onError(-1, "二维码内容无效")
            return
        }
        // URLUtil.isNetworkUrl accepts only http and https URLs, so any other scheme is rejected
        // before parsing.
        if (!URLUtil.isNetworkUrl(qrCode)) {
            callback.onError(-1, "二维码内容无效")
            return
        }
        val uri = Uri.parse(encodeUrl(qrCode))
        var urlInfo: String? = uri.getQueryParameter("info")
        if (urlInfo.isNullOrBlank()) {
            // The variable is declared first so the anonymous callback can refer to the future and
            // remove it from requests once a result arrives.
            var future: Future<Unit>? = null
            future = fetchQrInfo(context, uri, storeConfigs, object : FinSimpleCallback<Uri>() {
                override fun onSuccess(result: Uri) {
                    // The server's answer is a URL, and the applet info is expected in its own
                    // "info" query parameter.
                    urlInfo = result.getQueryParameter("info")
                    if (urlInfo.isNullOrBlank()) {
                        callback.onError(-1, "二维码内容无效：" + urlInfo)
                    } else {
                        callback.onSuccess(StartAppletDecryptRequest(urlInfo!!))
                    }
                    requests.remove(future)
                }

                override fun onError(code: Int, msg: String?) {
                    callback.onError(code, msg)
                    requests.remove(future)
                }
            })
        } else {
            // When the code already carries info, success is reported at once on the caller's
            // thread and no network request is made.
            callback.onSuccess(StartAppletDecryptRequest(urlInfo!!))
        }
    }

    /**
     * Exactly one half of the returned pair is non-null: either an error string resource id or the
     * parsed info. The three failures are checked in order: empty input, blank decoded text, and
     * JSON that cannot be parsed into StartAppletDecryptInfo.
     */
    fun decryptInfo(
        requestInfo: StartAppletDecryptRequest
    ): Pair<Int?, StartAppletDecryptInfo?> {
        val info = requestInfo.info
        FLog.d(TAG, "decryptStartAppletDecryptInfo requestInfo:$info")
        if (info.isNullOrEmpty()) {
            return R.string.fin_applet_app_info_is_empty to null
        }

        val decodedInfo =
            FinoChatSDKCoreClient.getInstance().finoLicenseService().decodeAESContent(info, info.length)
        FLog.d(TAG, "decryptStartAppletDecryptInfo decodedInfo:$decodedInfo")
        if (decodedInfo.isNullOrBlank()) {
            return R.string.fin_applet_decrypt_app_info_is_empty to null
        }

        // A JSON syntax error is caught and turned into null, so it ends up as the app data error
        // instead of being thrown to the caller.
        val startAppletDecryptInfo = try {
            gSon.fromJson(decodedInfo, StartAppletDecryptInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (startAppletDecryptInfo == null) {
            return R.string.fin_applet_app_data_error to null
        }

        return null to startAppletDecryptInfo
    }

    /**
     * cancel(true) interrupts fetches still running, and clearing the list afterwards drops every
     * tracked future.
     */
    fun cancelAll() {
        requests.forEach {
            it.cancel(true)
        }
        requests.clear()
    }

    private class QrInfoFetcher(
        private val decryptor: QrCodeInfoDecryptor,
        private val uri: Uri,
        private val context: Context,
        private val callback: FinCallback<Uri>,
        private val storeConfigs: List<FinStoreConfig>?
    ) {

        fun processRequest(holder: WeakHolder<QrCodeInfoDecryptor>) {
            val url = uri.toString()
            val endIndex = url.indexOf("/", "https://".length)
            val apiServerPrefix = if (endIndex != -1) {
                url.substring(0, endIndex)
            } else {
                ""
            }
            if (apiServerPrefix.isBlank()) {
                context.runOnUiThread {
                    callback.onError(-1, "未获取服务器信息")
                }
                return
            }
            // The QR id is the last path segment, "abc" in the example above. A trailing slash
            // gives an empty segment and is rejected.
            val infoId = uri.path?.split("/")?.lastOrNull()
            if (infoId.isNullOrBlank()) {
                context.runOnUiThread {
                    callback.onError(-1, "未获取二维码id")
                }
                return
            }
            if (storeConfigs.isNullOrEmpty()) {
                context.runOnUiThread {
                    callback.onError(-1, "未配置服务器")
                }
                return
            }
            // The first configured store whose apiServer matches the prefix is used.
            val config = storeConfigs.find { matchesApiServer(it.apiServer, apiServerPrefix) }
            if (config != null) {
                val sdkSecret = config.sdkSecret
                val uuid = UUID.randomUUID().toString()
                val timestamp = System.currentTimeMillis()
                // The secret only goes into the digest and is never appended to the URL. The
                // server can check the sign value against the infoid, timestamp and uuid it
                // receives.
                val origin = "infoid=${infoId}&timestamp=$timestamp&uuid=$uuid&secret=$sdkSecret"
                val cryptType = config.cryptType
                // An "SM" crypt type uses the license service's messageDigest, and any other type
                // uses MD5. Either result is uppercased with the default locale.
                val signature = if (cryptType == KEY_CRYPT_TYPE_SM) {
                    FinoChatSDKCoreClient.getInstance().finoLicenseService()
                        .messageDigest(origin)
                } else {
                    Md5Utils.md5(origin)
                }?.toUpperCase(Locale.getDefault())
                if (signature.isNullOrBlank()) {
                    context.runOnUiThread {
                        callback.onError(-1, "签名失败")
                    }
                    return
                }
                // The uuid, timestamp and sign are appended to the already escaped QR uri, so its
                // original path and query are kept.
                val apiPath = URL(
                    uri.buildUpon()
                        .appendQueryParameter("uuid", uuid)
                        .appendQueryParameter("timestamp", timestamp.toString())
                        .appendQueryParameter("sign", signature)
                        .build()
                        .toString()
                )
                val request = RequestBuilder.applySdkCredentials(Request.Builder(), config.sdkKey, config.fingerprint, cryptType)
                    .url(apiPath)
                    .build()
                // The call is enqueued on OkHttp's own threads, so processRequest returns at once
                // and the result arrives in QrInfoResponseCallback.
                decryptor.client.newCall(request).enqueue(QrInfoResponseCallback(this))
            } else {
                context.runOnUiThread {
                    callback.onError(-1, "未找到对应服务器配置")
                }
            }
        }

        private fun matchesApiServer(apiServer: String, serverPrefix: String): Boolean {
            if (!apiServer.startsWith(serverPrefix)) {
                return false
            }
            if (apiServer.length == serverPrefix.length) {
                return true
            }
            return apiServer[serverPrefix.length] in "/:?#"
        }

        /**
         * Both methods run on OkHttp threads, and every outcome is posted to the UI thread before
         * the fetcher callback is called.
         */
        private class QrInfoResponseCallback(private val fetcher: QrInfoFetcher) : Callback {

            override fun onFailure(call: Call, e: IOException) {
                fetcher.context.runOnUiThread {
                    fetcher.callback.onError(-1, "获取二维码信息失败：${e.localizedMessage}")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body becomes "", which JSONObject rejects, so json is null and later
                // lookups yield null.
                val jsonString: String = response.body()?.string() ?: ""
                val json = try {
                    JSONObject(jsonString)
                } catch (err: Exception) {
                    err.printStackTrace()
                    null
                }
                // data.url is only read on HTTP 200. Any other status reports the body's "error"
                // field, which may be null.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    val appUrl = json?.optJSONObject("data")?.optString("url")
                    val openUrlStr = if (appUrl?.isNotEmpty() == true) {
                        fetcher.decryptor.encodeUrl(appUrl)
                    } else ""
                    if (openUrlStr.isNullOrEmpty()) {
                        fetcher.context.runOnUiThread {
                            fetcher.callback.onError(-1, "获取二维码信息失败：" + openUrlStr)
                        }
                        return
                    }
                    val parsedUri = Uri.parse(openUrlStr)
                    // Because encodeUrl escaped the first '#', a fragment remains only if the URL
                    // had a second '#'. In that case the fragment text is parsed as its own Uri
                    // and used instead of the whole URL.
                    val fragment = parsedUri.fragment
                    val uri =
                        if (!fragment.isNullOrBlank()) Uri.parse(fragment) else parsedUri
                    if (uri == null) {
                        fetcher.context.runOnUiThread {
                            fetcher.callback.onError(-1, "openUri err:" + openUrlStr + " " + fragment)
                        }
                        return
                    }

                    fetcher.context.runOnUiThread {
                        fetcher.callback.onSuccess(uri)
                    }
                } else {
                    fetcher.context.runOnUiThread {
                        fetcher.callback.onError(-1, json?.optString("error"))
                    }
                }
            }
        }
    }

    companion object {

        private const val TAG = "FinAppletInfoDecryptor"

        /**
         * This value is compared against FinStoreConfig.cryptType to choose the digest used for
         * the request signature.
         */
        private const val KEY_CRYPT_TYPE_SM = "SM"

        /**
         * This function object is passed to lazy and creates the future list when requests is
         * first read.
         */
        private object RequestListFactory : () -> MutableList<Future<Unit>> {
            override fun invoke(): MutableList<Future<Unit>> = ArrayList()
        }
    }
}
