package com.syvonix.lib.applet.remote

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IApi

/**
 * Serves the host's web extension APIs (FinAppClient.extensionWebApiManager) to the applet's web views.
 */
class ExtensionWebApiService : ExtensionServiceBase() {
    override fun registeredApis(): Map<String, IApi> = FinAppClient.extensionWebApiManager.getRegisteredApis()
}
