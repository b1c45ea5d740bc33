/*
 * Turns SDK and applet activity into one-line FLog messages, each tagged by area and prefixed with
 * the applet id. The network helpers render request and response bodies as readable text. Form
 * bodies become name=value pairs, and text types are read in full from a cloned buffer, gunzipped
 * when the header says gzip. Other bodies are shown only as a formatted byte size. Applet state
 * objects are mapped to fixed labels by a type-checking lookup before a transition is logged.
 */
package com.syvonix.xlog

import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Buffer
import okio.GzipSource
import retrofit2.Call
import retrofit2.Response
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.state.FinAppletState
import com.syvonix.lib.applet.main.state.FinAppletStateManagerApi
import com.syvonix.lib.applet.main.launch.startup.AppletUpdateChecker
import com.syvonix.lib.applet.main.launch.RemoteAppletLauncher
import com.syvonix.lib.applet.main.launch.LocalAppletLauncher
import com.syvonix.lib.applet.main.launch.PreviewLauncher
import com.syvonix.lib.applet.main.launch.TrialLauncher
import com.syvonix.lib.applet.main.launch.DevLauncher
import com.syvonix.lib.applet.main.launch.AppletLauncher
import com.syvonix.lib.applet.main.launch.StableLauncher
import com.syvonix.lib.applet.main.launch.GrayLauncher
import com.syvonix.lib.applet.main.launch.NormalDownloadState
import com.syvonix.lib.applet.main.launch.WaitingState
import com.syvonix.lib.applet.main.launch.RunningState
import com.syvonix.lib.applet.main.launch.StoppedState
import com.syvonix.lib.applet.main.state.home.AppletHomeState
import com.syvonix.lib.applet.main.startup.HomeTask
import com.syvonix.lib.applet.main.state.PageLoadState
import com.syvonix.lib.applet.main.state.ServiceLoadingState
import com.syvonix.lib.applet.main.state.ServiceReadyState
import com.syvonix.lib.applet.main.state.ServiceStartState
import com.syvonix.lib.applet.main.page.state.ErrorAlertPage
import com.syvonix.lib.applet.main.page.state.PageNotFoundPage
import com.syvonix.lib.applet.main.page.state.AppStartPage
import com.syvonix.lib.applet.main.launch.state.ColdStartState
import com.syvonix.lib.applet.main.launch.state.WarmStartState
import com.syvonix.lib.applet.main.launch.state.BaseStartState
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.google.gson.Gson
import java.nio.charset.Charset
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * Serializes the whole config into JSON with a fresh Gson instance, so every field Gson reaches is
 * written to the info log.
 */
internal fun logSdkInit(finAppConfig: FinAppConfig) {
    FLog.i("sdkInit", Gson().toJson(finAppConfig))
}

internal fun FinAppletStateManagerApi.logAppletStatus(
    appId: String?,
    from: FinAppletState,
    to: FinAppletState
) {
    // Both states pass through StateNameMapper, so a state type with no matching branch logs as
    // "unknown state".
    FLog.i(
        "appletStatus",
        "[appId=${appId}] " +
                "from ${StateNameMapper(from)} " +
                "to ${StateNameMapper(to)}"
    )
}

/**
 * Service事件
 * @param type 事件类型
 * @param event 事件名称
 * @param params 携带的数据字符串
 */
internal fun logServiceEvent(
    appId: String?,
    type: String,
    event: String?,
    params: String?) {

    // A null appId, event or params is printed as the text null by the string template.
    FLog.i(
        "service",
        "[appId=${appId}] " +
                "[type=$type] " +
                "event:$event params:$params"
    )
}

/**
 * Page事件
 * @param type 事件类型
 * @param event 事件名称
 * @param params 参数数据字符串
 */
internal fun logPageEvent(appId: String?, type: String, event: String?, params: String?) {
    FLog.i(
        "page",
        "[appId=${appId}] " +
                "[type=$type] " +
                "event:$event params:$params"
    )
}

internal fun logWebViewEvent(
    appId: String?,
    type: String,
    event: String?,
    params: String?
) {
    FLog.i(
        "webview",
        "[appId=${appId}] " +
                "[type=$type] event:$event params:$params"
    )
}

// 参数js为js字符串
internal fun logServiceCallJs(appId: String?, js: String?) {
    // The script text is logged whole, with no truncation.
    FLog.i(
        "serviceCallJS",
        "[appId=${appId}] js:$js"
    )
}

// 参数js为js字符串
internal fun logPageCallJs(appId: String?, js: String?) {
    FLog.i(
        "pageCallJS",
        "[appId=${appId}] js:$js"
    )
}

// 参数js为js字符串
internal fun logWebViewCallJs(appId: String?, js: String?) {
    FLog.i(
        "webViewCallJS",
        "[appId=${appId}] js:$js"
    )
}

/**
 * Logs the value returned by request() through the Request overload below.
 */
internal fun Call<*>.logRequest(appId: String?) {
    val request: Request = request()
    request.logRequest(appId)
}

/**
 * The body goes through requestBodyToString. Text bodies are written out in full, while form,
 * multipart, binary and missing bodies each get their own short form.
 */
internal fun Request.logRequest(appId: String?) {
    FLog.i(
        "request",
        "[appId=${appId}] will request url:${url()} body:${requestBodyToString(body())}"
    )
}

// appId为小程序ID，url为请求地址
internal fun Response<*>.logResponse(appId: String?, url: String) {
    // Only successful responses have their body rendered. The Content-Encoding header is passed
    // along so gzip bodies can be decoded. Failures log at warning level with the status message
    // in place of the body.
    if (isSuccessful()) {
        val bodyText: String = bodyToString(
            body(),
            headers().get("Content-Encoding")
        )
        FLog.i(
            "request",
            "[appId=${appId}]" +
                    " request success url:$url body:$bodyText"
        )
    } else {
        FLog.w("request", "[appId=${appId}] request fail url:$url error:${message()}")

    }
}

// appId为小程序ID，url为下载地址
internal fun logDownloadStart(appId: String?, url: String) {
    FLog.i("download", "[appId=${appId}] will download url:$url")
}

// appId为小程序ID，url为下载地址，fileName为文件名称
internal fun logDownloadResult(
    success: Boolean,
    appId: String?,
    url: String,
    fileName: String?,
    error: String?
) {
    // Success logs at info level and failure at warning level; only the failure line carries the
    // error text.
    if (success) {
        FLog.i(
            "download",
            "[appId=${appId}] download success url:$url fileName:$fileName"
        )
    } else {
        FLog.w(
            "download",
            "[appId=${appId}] download fail " +
                    "url:$url fileName:$fileName error:$error"
        )
    }
}

private fun bodyToString(o: Any?, contentEncoding: String?): String {
    // Checks run in order. An ApiResponse uses its own toString, and a ResponseBody is read as
    // text or summarised by size depending on its content type. Null gives "null", and anything
    // else gets a fixed placeholder.
    return if (o is ApiResponse<*>) {
        o.toString()
    } else if (o is ResponseBody) {
        val body = o
        val contentType: String = body.contentType()?.toString() ?: ""
        if (isTextType(contentType)) {
            readResponseBody(
                body,
                contentEncoding
            )
        } else {
            var size = body.contentLength()
            // When contentLength() reports -1, the size is taken from the source's buffer instead.
            if (size == -1L) {
                size = body.source().buffer().size()
            }
            body.source().buffer().size()
            "(binary, size=${formatByteSize(size)})"
        }
    } else if (o == null) {
        "null"
    } else {
        "unrecognizable body"
    }
}

private fun readResponseBody(body: ResponseBody, contentEncoding: String?): String {
    val source = body.source()
    // Asks the source to buffer the entire body first. The buffer is then cloned so the logged
    // copy is read without consuming the bytes the caller still needs from the body.
    source.request(Long.MAX_VALUE)
    // The header is compared ignoring case. Gzip content is decoded with the charset from contentType(),
    // falling back to UTF-8. Any other encoding is decoded with the platform default charset.
    return if ("gzip".equals(contentEncoding, true)) {
        val uncompressedBuffer =
            Buffer()
        GzipSource(source.buffer().clone()).use { uncompressedBuffer.writeAll(it) }
        // An empty decompressed buffer yields an empty string without reading.
        if (uncompressedBuffer.size() != 0L) {
            uncompressedBuffer.readString(body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
        } else {
            ""
        }
    } else {
        val buffer =
            source.buffer().clone()
        buffer.readString(Charset.defaultCharset())
    }
}

/**
 * Returns "null" for no body and a fixed word for multipart. Other bodies are read in full when
 * their type is text, or shown only by their content length.
 */
private fun requestBodyToString(requestBody: RequestBody?): String {
    // Entries from name(i) and value(i) are joined as name=value pairs separated by '&'. For example,
    // (a,1) and (b,2) give "a=1&b=2".
    return if (requestBody is FormBody) {
        val bodyBuilder = StringBuilder()
        for (i in 0 until requestBody.size()) {
            bodyBuilder.append(requestBody.name(i)).append("=").append(requestBody.value(i)).append("&")
        }
        // Drops the trailing separator. An empty form leaves the builder empty and gives an empty
        // string.
        if (bodyBuilder.isNotEmpty() && bodyBuilder[bodyBuilder.length - 1] == '&') {
            bodyBuilder.deleteCharAt(bodyBuilder.length - 1)
        }
        bodyBuilder.toString()
    } else if (requestBody is MultipartBody) {
        "MultipartBody"
    } else if (requestBody != null) {
        val contentType: String = requestBody.contentType()?.toString() ?: ""
        if (isTextType(contentType)) {
            readRequestBody(requestBody)
        } else {
            "(binary, size:${formatByteSize(requestBody.contentLength())})"
        }
    } else {
        "null"
    }
}

private fun readRequestBody(requestBody: RequestBody): String {
    val bufferedSink =
        Buffer()
    // writeTo copies the whole body into a fresh in-memory buffer, which is decoded with the
    // platform default charset, not the content type's charset.
    requestBody.writeTo(bufferedSink)
    return bufferedSink.readString(Charset.defaultCharset())
}

private fun isTextType(contentType: String): Boolean {
    // An empty content type counts as text, so a body without a type is read in full rather than
    // summarised by size.
    return contentType.isEmpty() ||
            contentType.contains("text/") ||
            contentType.contains("application/json") ||
            contentType.contains("text/xml")
}

/**
 * Takes the first range that contains size and divides by 1024, 1024000 or 1024000000 for KB, MB
 * or GB. The bounds overlap: 1024 hits the first branch and gives "1024.00Byte", while 2048 gives
 * 2048/1024 = 2.0, or "2.00KB". Negative sizes and sizes above 1024000000000 match no branch and
 * give an empty string.
 */
private fun formatByteSize(size: Long): String {
    val stringBuilder =
        StringBuilder()
    when {
        0 <= size && size <= 1024 -> {
            stringBuilder.append(formatNumber(size.toFloat(), 2)).append("Byte")
        }
        1024 <= size && size <= 1024000 -> {
            stringBuilder.append(formatNumber(size / 1024f, 2)).append("KB")
        }
        1024000 <= size && size <= 1024000000 -> {
            stringBuilder.append(formatNumber(size / 1024000f, 2)).append("MB")
        }
        1024000000 <= size && size <= 1024000000000 -> {
            stringBuilder.append(formatNumber(size / 1024000000f, 2)).append("GB")
        }
    }
    return stringBuilder.toString()
}

/**
 * For two places the pattern is "#.00", with half-up rounding. Because "#" allows no integer
 * digit, 0.5 first formats as ".50" and then gains a leading zero, giving "0.50"; zero gives
 * "0.00".
 */
private fun formatNumber(value: Float, decimalPlaces: Int): String {
    val pattern: String = StringBuilder().let { stringBuilder ->
        stringBuilder.append("#.")
        for (j in 0 until decimalPlaces) {
            stringBuilder.append("0")
        }
        stringBuilder
    }.toString()
    val df = DecimalFormat(pattern)
    df.roundingMode = RoundingMode.HALF_UP
    return StringBuilder(df.format(value)).let { stringBuilder ->
        if (stringBuilder[0] == '.') {
            stringBuilder.insert(0, "0")
        }
        stringBuilder.toString()
    }
}

/**
 * The when tests each state's type in order, and the first matching branch supplies the label. A
 * state matching several checks therefore gets the earliest one, and anything unmatched becomes
 * "unknown state".
 */
private val StateNameMapper = { state: FinAppletState ->
    when (state) {
        is AppletUpdateChecker -> "FinAppletCheckUpdateState"
        is RemoteAppletLauncher -> "FinAppletCryptDownloadState"
        is LocalAppletLauncher -> "FinAppletDirectDownloadState"
        is AppletLauncher -> "FinAppletDownloadState"
        is StableLauncher -> "FinAppletGetAppletInfoState"
        is GrayLauncher -> "FinAppletGetFrameworkInfoState"
        is TrialLauncher -> "FinAppletDownloadFrameworkState"
        is RunningState -> "FinAppletUnzipFrameworkState"
        is PreviewLauncher -> "FinAppletDownloadAppletState"
        is WaitingState -> "FinAppletUnzipAppletState"
        is DevLauncher -> "FinAppletDownloadPackageState"
        is StoppedState -> "FinAppletUnzipPackageState"
        is NormalDownloadState -> "FinAppletNormalDownloadState"
        is AppletHomeState -> "FinAppletIdleState"
        is HomeTask -> "FinAppletLoadState"
        is PageLoadState -> "FinAppletPageLoadState"
        is ServiceLoadingState -> "FinAppletServiceLoadState"
        is ServiceReadyState -> "FinAppletServiceReadyState"
        is ServiceStartState -> "FinAppletServiceStartState"
        is ErrorAlertPage -> "FinAppletFailureState"
        is PageNotFoundPage -> "FinAppletPageFailureState"
        is AppStartPage -> "FinAppletSuccessState"
        is ColdStartState -> "FinAppletColdStartState"
        is WarmStartState -> "FinAppletHotStartState"
        is BaseStartState -> "FinAppletStartState"
        else -> "unknown state"
    }
}
