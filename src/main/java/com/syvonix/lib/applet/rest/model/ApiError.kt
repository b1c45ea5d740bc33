/*
 * Holds a store server error (errcode and message) and turns status codes or server error names
 * into a user-facing title. httpStatusCode is another view of errorCode, which only its setter can
 * change. getErrorTitle looks the code up in ERROR_TITLE_MAP and falls back to a caller-given
 * text, and getErrorTitleByErrorName first maps an error name to one of those codes. Message and
 * title both pass through replaceAppletName.
 */
package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.ext.screen.replaceAppletName
import com.syvonix.uniplugins_mopsdk.R

internal data class ApiError(
    val errcode: String,
    val error: String
) {
    /**
     * Stays 0 until httpStatusCode is set; 0 has no entry in ERROR_TITLE_MAP, so the title is then
     * the raw error text.
     */
    var errorCode: Int = 0
        private set

    val errorMsg: String
        get() = error.replaceAppletName()

    var httpStatusCode: Int
        get() = errorCode
        set(statusCode) {
            this.errorCode = statusCode
        }

    fun getErrorTitle(context: Context): String {
        return getErrorTitle(context, errorCode, error)
    }

    companion object {
        private val TAG = ApiError::class.java.simpleName

        private val ERROR_TITLE_MAP = mapOf(
            404 to R.string.fin_applet_launch_title_error,
            403 to R.string.fin_applet_launch_title_forbidden,
            500 to R.string.fin_applet_launch_title_internal_server_error
        )

        /**
         * Example: 403 gives the forbidden resource string, while 401 or -1 finds no entry and
         * keeps defaultValue.
         */
        fun getErrorTitle(context: Context, errorCode: Int, defaultValue: String): String {
            var title = defaultValue
            ERROR_TITLE_MAP[errorCode]?.let {
                title = context.getString(it)
            }
            return title.replaceAppletName()
        }

        fun withError(error: String): ApiError {
            return ApiError("", error)
        }

        /**
         * Unknown names become -1, which has no map entry, so defaultValue is used;
         * FS_BIND_NOT_FOUND gives 500 and so the internal server error title.
         */
        fun getErrorTitleByErrorName(context: Context, errorName: String, defaultValue: String): String {
            return getErrorTitle(
                context = context,
                errorCode = when (errorName) {
                    "FS_LICENSE_INVALID_ERR" -> 403
                    "FS_SIGNATURE_SDKKEY_INVAILD" -> 403
                    "FS_APP_ID_NOT_FOUND" -> 404
                    "FS_APP_NOT_ASS_BIND" -> 403
                    "FS_BIND_NOT_FOUND" -> 500
                    "FS_ORGAN_STATUS_INVALID" -> 403
                    "FS_BIND_IS_FORBIDDEN" -> 403
                    "FS_COOPERATION_TERMINATED" -> 403
                    "FS_APP_PAY_EXPIRE" -> 403
                    "FS_SERVICE_UNAVAILABLE" -> 403
                    "FS_BIND_PAY_EXPIRE" -> 403
                    "FS_APP_IS_FORBIDDEN" -> 403
                    "FS_DB_ERR" -> 500
                    "FS_GET_DOMAIN_INFO_ERROR" -> 500
                    "FS_APP_SEQUENCE_NOT_FOUND" -> 404
                    "FS_SYSTEM_CALL" -> 500
                    "FS_GET_GROUP_FAILED" -> 500
                    else -> {
                        -1
                    }
                },
                defaultValue = defaultValue
            )
        }
    }
}
