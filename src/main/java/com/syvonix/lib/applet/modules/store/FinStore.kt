package com.syvonix.lib.applet.modules.store

import android.app.Application
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.LicenseConfigManager

/**
 * One store server the SDK talks to: its configuration and its licence configuration.
 */
internal class FinStore(
    application: Application,
    finStoreConfig: FinStoreConfig
) {

    val finStoreConfig: FinStoreConfig = finStoreConfig
        @JvmName("finStoreConfig") get

    private val licenseConfigManager by lazy { LicenseConfigManager(application, finStoreConfig) }

    fun getFinStoreConfig(): FinStoreConfig = finStoreConfig

    fun getStoreConfig(): FinStoreConfig = finStoreConfig

    fun getLicenseProvider(): LicenseConfigManager = licenseConfigManager
}
