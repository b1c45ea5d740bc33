/*
 * Hands a scanned QR code's text to the app starter, which starts the applet it names.
 */
package com.syvonix.lib.applet.sdk.api.request

import android.content.Context

import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * Starts the applet a scanned QR code names.
 */
class QrCodeFinAppletRequest(
    private val qrCode: String
) : IFinAppletRequest() {

    override fun startApplet(context: Context, appStarter: IAppStarter?, callback: FinCallback<String>?) {
        // Without a starter nothing happens and the callback is never called.
        appStarter?.startAppletByQrcode(context, qrCode, isSingleTask, callback)
    }
}
