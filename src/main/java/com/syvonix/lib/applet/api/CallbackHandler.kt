/*
 * Builds the failure and success payloads that API handlers return to an ICallback. Each failure
 * goes through fail, which puts the text under "errMsg" in a JSONObject and calls onFail. Messages
 * follow "<apiName>:fail <reason>", and the apiOk/apiFail helpers build the same shapes as objects
 * or strings without sending them. Top-level wrappers take a nullable callback and carry distinct
 * JVM names for Java callers. callbackDelegate wraps a callback in the IPC delegate that replies
 * on the main thread.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.domain.DomainCheckResult
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONException
import org.json.JSONObject

@JvmOverloads
fun ICallback.unauthorized(apiName: String, deniedPermissions: Array<String>? = null) {
    val sb = StringBuilder()
    // toMutableList makes a new list, so the removal below never changes the caller's array.
    val deniedPermissionList: MutableList<String> = deniedPermissions?.toMutableList() ?: ArrayList<String>()
    // Fine and coarse location produce the same hint, so only one of them is reported
    if (deniedPermissionList.contains("android.permission.ACCESS_FINE_LOCATION")
        && deniedPermissionList.contains("android.permission.ACCESS_COARSE_LOCATION")
    ) {
        deniedPermissionList.remove("android.permission.ACCESS_FINE_LOCATION")
    }
    // Permissions outside this set add nothing. For example, [CAMERA, RECORD_AUDIO, INTERNET]
    // builds "相机、录制音频、".
    deniedPermissionList.forEach {
        when (it) {
            "android.permission.ACCESS_FINE_LOCATION" -> sb.append("获取位置信息").append("、")

            "android.permission.READ_EXTERNAL_STORAGE" -> sb.append("读取外部存储").append("、")

            "android.permission.ACCESS_COARSE_LOCATION" -> sb.append("获取位置信息").append("、")

            "android.permission.CAMERA" -> sb.append("相机").append("、")

            "android.permission.WRITE_EXTERNAL_STORAGE" -> sb.append("读写外部存储").append("、")

            "android.permission.VIBRATE" -> sb.append("震动").append("、")

            "android.permission.RECORD_AUDIO" -> sb.append("录制音频").append("、")

            else -> Unit
        }
    }
    // Drops the trailing separator, so the example above becomes "相机、录制音频".
    if (sb.isNotEmpty() && sb.last() == '、') {
        sb.deleteCharAt(sb.lastIndex)
    }
    // When no denied permission was recognized, the message carries no permission text.
    if (sb.isNotEmpty()) {
        fail("$apiName:fail unauthorized 用户未授予${sb}权限")
    } else {
        fail("$apiName:fail unauthorized")
    }
}

fun ICallback.disableAuthorized(apiName: String) {
    fail("$apiName:fail unauthorized disableauthorized SDK被禁止了主动发起运行时权限申请")
}

fun ICallback.disabled(apiName: String) {
    fail("$apiName:fail disabled")
}

fun ICallback.illegalDomain(apiName: String, checkResult: DomainCheckResult) {
    // If neither check is true, fail is not called and the callback receives nothing.
    when {
        checkResult.isInBlacklist() -> fail("$apiName:fail url in blacklist")
        checkResult.isNotInDomainList() -> fail("$apiName:fail url not in domain list")
    }
}

/**
 * The prefix is always "request", whatever API produced the url.
 */
fun ICallback.illegalDomain(url: String) {
    fail("request:fail invalid url \"${url}\"")
}

fun ICallback.apiUnimplemented(apiName: String) {
    fail("$apiName:fail 该api未实现")
}

fun ICallback.invalidScope(apiName: String) {
    fail("$apiName:fail invalid scope")
}

fun ICallback.authDeny(apiName: String) {
    fail("$apiName:fail auth deny")
}

/**
 * The receiver may be null. The delegate then accepts results and drops them.
 */
fun ICallback?.callbackDelegate(): com.syvonix.lib.applet.ipc.CallbackDelegate {
    return MainThreadCallbackDelegate(this)
}

fun ICallback.fail(errMsg: String) {
    val jsonObject = JSONObject()
    // If put throws, onFail still receives the object, just without errMsg.
    try {
        jsonObject.put("errMsg", errMsg)
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    this.onFail(jsonObject)
}

fun apiOk(apiName: String): JSONObject = apiMsg("$apiName:ok")

fun apiOkString(apiName: String): String = apiMsg("$apiName:ok").toString()

fun apiFail(apiName: String): JSONObject = apiMsg("$apiName:fail")

fun apiFail(apiName: String, failMsg: String): JSONObject =
    apiMsg("$apiName:fail $failMsg")

/**
 * Falls back to the class name when the throwable has no message, so the reason text is never
 * null.
 */
fun apiFail(apiName: String, e: Throwable): JSONObject =
    apiFail(apiName, e.localizedMessage ?: e.javaClass.name)

/**
 * JSONObject.put returns the same object, so this yields the populated object.
 */
fun apiMsg(errMsg: String): JSONObject = JSONObject().put("errMsg", errMsg)

fun apiFailString(apiName: String): String =
    apiMsg("$apiName:fail").toString()

fun apiFailString(apiName: String, failMsg: String): String =
    apiMsg("$apiName:fail $failMsg").toString()

/*
 * The same helpers with the callback as first argument, the form most callers use. A null
 * callback gets no answer.
 */
@JvmName("unauthorizedTo")
@JvmOverloads
fun unauthorized(callback: ICallback?, apiName: String, deniedPermissions: Array<String>? = null) {
    callback?.unauthorized(apiName, deniedPermissions)
}

@JvmName("disableAuthorizedTo")
fun disableAuthorized(callback: ICallback?, apiName: String) {
    callback?.disableAuthorized(apiName)
}

@JvmName("disabledTo")
fun disabled(callback: ICallback?, apiName: String) {
    callback?.disabled(apiName)
}

@JvmName("illegalDomainTo")
fun illegalDomain(callback: ICallback?, apiName: String, checkResult: DomainCheckResult) {
    callback?.illegalDomain(apiName, checkResult)
}

@JvmName("apiUnimplementedTo")
fun apiUnimplemented(callback: ICallback?, apiName: String) {
    callback?.apiUnimplemented(apiName)
}

@JvmName("invalidScopeTo")
fun invalidScope(callback: ICallback?, apiName: String) {
    callback?.invalidScope(apiName)
}

@JvmName("authDenyTo")
fun authDeny(callback: ICallback?, apiName: String) {
    callback?.authDeny(apiName)
}

@JvmName("failTo")
fun fail(callback: ICallback?, errMsg: String) {
    callback?.fail(errMsg)
}

@JvmName("callbackDelegateOf")
fun callbackDelegate(callback: ICallback?): com.syvonix.lib.applet.ipc.CallbackDelegate {
    return callback.callbackDelegate()
}
