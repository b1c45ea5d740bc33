package com.syvonix.lib.applet.remote

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IApi

/**
 * Serves the host's extension APIs (FinAppClient.extensionApiManager) to the applet's service layer.
 */
class ExtensionApiService : ExtensionServiceBase() {
    override fun registeredApis(): Map<String, IApi> = FinAppClient.extensionApiManager.getRegisteredApis()
}
