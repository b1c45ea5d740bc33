/*
 * Defines the store server's error code strings, the reply shape ApiResponse, and a parser that
 * reads an error body into ApiResponse<Any> through one shared Gson instance; the String?
 * extension is only another way to call that parser.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

internal const val ERROR_CODE_FS_COOPERATION_TERMINATED = "FS_COOPERATION_TERMINATED"

internal const val ERROR_CODE_FS_SERVICE_UNAVAILABLE = "FS_SERVICE_UNAVAILABLE"

internal const val ERROR_CODE_FS_APP_PAY_EXPIRE = "FS_APP_PAY_EXPIRE"

internal const val ERROR_CODE_FS_BIND_PAY_EXPIRE = "FS_BIND_PAY_EXPIRE"

internal const val ERROR_CODE_FS_APP_ID_NOT_FOUND = "FS_APP_ID_NOT_FOUND"

internal const val ERROR_CODE_FS_BIND_NOT_FOUND = "FS_BIND_NOT_FOUND"

internal const val ERROR_CODE_FS_APP_NOT_ASS_BIND = "FS_APP_NOT_ASS_BIND"

internal const val ERROR_CODE_FS_ORGAN_STATUS_INVALID = "FS_ORGAN_STATUS_INVALID"

internal const val ERROR_CODE_FS_QR_CODE_EXPIRED = "FS_QR_CODE_EXPIRED"

internal const val ERROR_CODE_FS_NOT_TRIAL_INFO = "FS_NOT_TRIAL_INFO"

/**
 * The value starts with FC_, not the FS_ in the constant name, and matching is on the value.
 */
internal const val ERROR_CODE_FS_USERID_NO_MATCH = "FC_DEV_USERID_NO_MATCH"

internal const val ERROR_CODE_BASIC_NOT_EXIST = "BASIC_NOT_EXIST"

internal const val ERROR_CODE_MOP_SDK_FINGERPRINT_CHECK_FAIL = "MOP_SDK_FINGERPRINT_CHECK_FAIL"

internal const val ERROR_CODE_FC_TRIAL_USERID_NO_MATCH = "FC_TRIAL_USERID_NO_MATCH"

internal const val ERROR_CODE_FS_ADMIN_AUTH_ERR = "FS_ADMIN_AUTH_ERR"

internal const val ERROR_CODE_FS_APP_IS_FORBIDDEN = "FS_APP_IS_FORBIDDEN"

private val gSon = GsonBuilder().create()
/**
 * Any exception thrown while parsing, such as on malformed JSON, is printed and returned as null
 * rather than rethrown, so callers always get a nullable result.
 */
internal fun getResponseError(errorBody: String?): ApiResponse<Any>? {
    return try {
        gSon.fromJson<ApiResponse<Any>>(errorBody, object : TypeToken<ApiResponse<Any>>() {}.type)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * The store server's reply: the payload in data; errcode and error (errMsg in some replies) tell
 * of a failure; hashcode is the applet info hash the server returns with applet info.
 */
internal data class ApiResponse<T>(
    val data: T? = null,
    val errcode: String = "",
    val error: String = "",
    val errMsg: String? = null,
    val hashcode: String? = null
)

/**
 * A distinct JVM name is needed because this extension and the top-level getResponseError(String?)
 * would otherwise compile to the same static method signature.
 */
@JvmName("responseErrorOf")
internal fun String?.getResponseError(): ApiResponse<Any>? = getResponseError(this)
