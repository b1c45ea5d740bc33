/*
 * Base type for applet start requests. Its companion factories pick the concrete subclass for an
 * app id, QR code, local FinAppInfo or decrypt string. Callers chain setters on the result, and
 * the internal startApplet is later given an IAppStarter to launch with.
 */
package com.syvonix.lib.applet.sdk.api.request

import android.content.Context

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback

abstract class IFinAppletRequest {

    internal var isSingleTask: Boolean = false

    companion object {

        /**
         * The single-argument form goes through internalRequest, while the two-argument form
         * passes apiServer straight to the constructor.
         */
        fun fromAppId(appId: String): RemoteFinAppletRequest {
            return RemoteFinAppletRequest.internalRequest(appId)
        }

        fun fromAppId(apiServer: String, appId: String): RemoteFinAppletRequest {
            return RemoteFinAppletRequest(apiServer, appId)
        }

        fun fromQrCode(qrCode: String): QrCodeFinAppletRequest {
            return QrCodeFinAppletRequest(qrCode)
        }

        fun fromLocal(
            appId: String,
            appVersion: String?,
            appTitle: String?,
            appAvatar: String?,
            startParams: FinAppInfo.StartParams?,
            frameworkPath: String
        ): LocalFinAppletRequest {
            return LocalFinAppletRequest(appId, appVersion, appTitle, appAvatar, startParams, frameworkPath)
        }

        fun fromDecrypt(info: String): DecryptFinAppletRequest {
            return DecryptFinAppletRequest(info)
        }

    }

    /**
     * This returns the base type, so subclass setters such as setCustomScheme must be chained
     * before this call or reached through a cast.
     */
    fun setSingleTask(isSingleTask: Boolean): IFinAppletRequest {
        this.isSingleTask = isSingleTask
        return this
    }

    internal abstract fun startApplet(context: Context, appStarter: IAppStarter?, callback: FinCallback<String>? = null)
}
