/*
 * Declares the internal contract that request objects use to launch applets. An applet can be
 * started by app id (optionally with an explicit apiServer, app type and QR sign), from a decrypt
 * request, from a QR code, from offline paths, or from a locally built FinAppInfo. Most variants
 * come in pairs that differ only by a customScheme parameter placed before the callback. The
 * callback is wildcard-typed except in the QR-code entries, which take FinCallback<String>.
 */
package com.syvonix.lib.applet.sdk.api.request

import android.content.Context

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest

internal interface IAppStarter {

    /**
     * Sequence defaults to null but callback has no default, so a caller that skips sequence must
     * pass callback by name.
     */
    fun startApp(
        context: Context,
        appId: String,
        sequence: Int? = null,
        callback: FinCallback<*>?
    )

    fun startApp(
        context: Context,
        appId: String,
        sequence: Int? = null,
        startParams: Map<String, String>?,
        callback: FinCallback<*>? = null
    )

    fun startApp(
        context: Context,
        appId: String,
        sequence: Int? = null,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String? = null,
        isSingleTask: Boolean,
        callback: FinCallback<*>? = null
    )

    /**
     * The customScheme twin of the previous overload. customScheme has no default, so naming it,
     * even as null, selects this variant.
     */
    fun startApp(
        context: Context,
        appId: String,
        sequence: Int? = null,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String? = null,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>? = null
    )

    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int? = null,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String? = null,
        isSingleTask: Boolean,
        callback: FinCallback<*>? = null
    )

    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int? = null,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String? = null,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>? = null
    )

    /**
     * The fullest remote form. sequence and fromAppId lose their defaults here, and appType and
     * mopQrCodeSign are added, so every argument before isSingleTask must be supplied.
     */
    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isSingleTask: Boolean,
        callback: FinCallback<*>? = null
    )

    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>? = null
    )

    /**
     * isFromManager, fromAppId, targetAppId and isSingleTask all have defaults, so context and the
     * request alone are enough.
     */
    fun startApplet(
        context: Context,
        startAppletDecryptRequest: StartAppletDecryptRequest,
        isFromManager: Boolean = false,
        fromAppId: String? = null,
        targetAppId: String = "",
        isSingleTask: Boolean = false,
        callback: FinCallback<*>? = null
    )

    /**
     * DecryptFinAppletRequest reaches this overload by passing customScheme by name.
     */
    fun startApplet(
        context: Context,
        startAppletDecryptRequest: StartAppletDecryptRequest,
        isFromManager: Boolean = false,
        fromAppId: String? = null,
        targetAppId: String = "",
        isSingleTask: Boolean = false,
        customScheme: Array<String>?,
        callback: FinCallback<*>? = null
    )

    /**
     * offlineLibraryPath and offlineAppletPath are required and non-null, and unlike the other
     * startApp forms there is no sequence parameter.
     */
    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        startParams: FinAppInfo.StartParams?,
        offlineLibraryPath: String,
        offlineAppletPath: String,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    )

    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        startParams: FinAppInfo.StartParams?,
        offlineLibraryPath: String,
        offlineAppletPath: String,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    )

    /**
     * The callback is typed FinCallback<String>, matching what IFinAppletRequest.startApplet
     * receives.
     */
    fun startAppletByQrcode(
        context: Context,
        qrCode: String,
        isSingleTask: Boolean,
        callback: FinCallback<String>?
    )

    fun startAppletByQrcode(
        context: Context,
        qrCode: String,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<String>?
    )

    /**
     * LocalFinAppletRequest calls this overload when no applet(...) config was set.
     */
    fun startLocalApplet(
        context: Context,
        appInfo: FinAppInfo,
        appRuntimeDomain: AppRuntimeDomain?,
        packages: List<Package>?,
        frameworkPath: String,
        frameworkUseCache: Boolean,
        appApiWhiteList: List<String>?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    )

    /**
     * appletPath, appletPassword and appletUseCache are nullable here, although
     * LocalFinAppletRequest always passes non-null values.
     */
    fun startLocalApplet(
        context: Context,
        appInfo: FinAppInfo,
        appRuntimeDomain: AppRuntimeDomain?,
        packages: List<Package>?,
        frameworkPath: String,
        frameworkUseCache: Boolean,
        appletPath: String?,
        appletPassword: String?,
        appletUseCache: Boolean?,
        appApiWhiteList: List<String>?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    )

}
