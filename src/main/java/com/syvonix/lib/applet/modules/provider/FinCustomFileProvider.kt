package com.syvonix.lib.applet.modules.provider

import android.content.Context
import android.net.Uri
import android.support.v4.content.FileProvider
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.utils.ProcessUtils
import java.io.File

/**
 * The file provider of a host that sets a product identification: it serves the same paths under
 * the authority "<package>.<productIdentification>.provider", which that host declares.
 */
class FinCustomFileProvider : FileProvider() {

    companion object {
        fun getFileUri(context: Context, file: File): Uri {
            val config = if (ProcessUtils.isAppletProcess(context)) {
                AppletHolder.AppRuntime.getFinAppConfig()
            } else {
                FinAppClient.finAppConfig
            }
            val authority = "${context.packageName}.${config?.productIdentification}.provider"
            return getUriForFile(context, authority, file)
        }
    }
}
