package com.syvonix.lib.applet.client

import android.app.Application
import com.syvonix.lib.applet.network.MopServiceProvider

/**
 * For tests of the jobs that start behind FinAppClient.init's SDK key check (the licence
 * stand-in refuses every key, so init itself always fails): sets what init sets once the check
 * has passed (application, config, the FinAppManager it creates) and rebuilds the store clients
 * as FinAppInitializer's initRetrofit does. Nothing of the check is touched.
 */
internal object LicenceCheckPassed {

    fun config(apiServer: String): FinAppConfig =
        FinAppConfig.Builder()
            .setSdkKey("sdk-key")
            .setSdkSecret("sdk-secret")
            .setApiUrl(apiServer)
            .setApiPrefix("/api/v1/mop/")
            .build()

    fun start(application: Application, finAppConfig: FinAppConfig) {
        set("application", application)
        set("finAppConfig", finAppConfig)
        set("finAppManager", FinAppManager(application, finAppConfig))
        MopServiceProvider.reset()
    }

    fun stop() {
        set("finAppManager", null)
        set("finAppConfig", null)
        set("application", null)
        MopServiceProvider.reset()
    }

    private fun set(name: String, value: Any?) {
        FinAppClient::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
}
