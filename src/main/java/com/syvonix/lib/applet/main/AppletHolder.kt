package com.syvonix.lib.applet.main

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.rest.model.MenuInfo

/**
 * The running applet of this (applet) process, under the names this folder's callers use: every
 * value is read from FinAppDataSource, which the applet's container fills.
 */
object AppletHolder {

    val appInfo: FinAppInfo
        @JvmName("appInfo") get() = FinAppDataSource.getFinAppInfo()

    val finAppInfo: FinAppInfo
        @JvmName("finAppInfo") get() = FinAppDataSource.getFinAppInfo()

    val finAppConfig: FinAppConfig
        @JvmName("finAppConfig") get() = FinAppDataSource.getFinAppConfig()

    val appConfig: AppConfig
        @JvmName("appConfig") get() = FinAppDataSource.getAppConfig()

    /**
     * The applet's SDK configuration (page count limit and the other settings).
     */
    val delegate: FinAppConfig
        get() = FinAppDataSource.getFinAppConfig()

    val appRuntime: AppRuntime
        @JvmName("appRuntime") get() = AppRuntime

    fun getAppRuntime(): AppRuntime = AppRuntime

    fun getAppInfo(): FinAppInfo = FinAppDataSource.getFinAppInfo()

    fun getFinAppConfig(): FinAppConfig = FinAppDataSource.getFinAppConfig()

    fun getAppConfig(): AppConfig = FinAppDataSource.getAppConfig()

    fun getAppId(): String? = getCurrentApplet()?.appId

    fun getUserId(): String? = getCurrentApplet()?.let { getFinAppConfig().userId }

    /**
     * The running applet's info; null while no applet runs in this process.
     */
    fun getCurrentApplet(): FinAppInfo? =
        try {
            FinAppDataSource.getFinAppInfo()
        } catch (e: UninitializedPropertyAccessException) {
            null
        }

    /**
     * True in a process started ahead of time, before any applet runs in it.
     */
    fun isPreloadMode(): Boolean = getCurrentApplet() == null

    fun getDomainChecker(): DomainChecker? = FinAppDataSource.getDomainChecker()

    fun getNetworkChecker(): DomainChecker? = FinAppDataSource.getDomainChecker()

    /**
     * Resolves the applet's file paths (source, temp and user-data files).
     */
    fun getFileResolver(): AppConfig = FinAppDataSource.getAppConfig()

    /**
     * The configuration whose custom schemes count first; fallbackConfig gives the client-wide one.
     */
    fun primaryConfig(): FinAppConfig = FinAppDataSource.getFinAppConfig()

    fun fallbackConfig(): FinAppConfig = com.syvonix.lib.applet.client.FinAppClient.finAppConfig ?: primaryConfig()

    fun loadAvatar(context: Context, imageView: ImageView) {
        FinAppDataSource.loadAppAvatar(context, imageView)
    }

    fun loadIcon(context: Context, imageView: ImageView) {
        FinAppDataSource.loadAppAvatar(context, imageView)
    }

    /**
     * The same runtime, under the static names the Java callers use.
     */
    object AppRuntime {

        @JvmStatic
        fun getAppId(): String? = AppletHolder.getAppId()

        @JvmStatic
        fun getCurrentAppId(): String? = AppletHolder.getAppId()

        @JvmStatic
        fun currentAppId(): String? = AppletHolder.getAppId()

        @JvmStatic
        fun appType(): String? = getCurrentApplet()?.appType

        @JvmStatic
        fun getAppInfo(): FinAppInfo = FinAppDataSource.getFinAppInfo()

        @JvmStatic
        fun getFinAppInfo(): FinAppInfo = FinAppDataSource.getFinAppInfo()

        @JvmStatic
        fun getInfo(): Map<String, Any>? = FinAppDataSource.getFinAppInfo().info

        @JvmStatic
        fun getFinAppConfig(): FinAppConfig = FinAppDataSource.getFinAppConfig()

        @JvmStatic
        fun getConfig(): FinAppConfig = FinAppDataSource.getFinAppConfig()

        @JvmStatic
        fun getUiConfig(): FinAppConfig.UIConfig? = FinAppDataSource.getFinAppConfig().uiConfig

        @JvmStatic
        fun getAppConfig(): AppConfig = FinAppDataSource.getAppConfig()

        @JvmStatic
        fun getFileManager(): AppConfig = FinAppDataSource.getAppConfig()

        @JvmStatic
        fun getLocalFileAbsolutePath(context: Context, path: String?): String? =
            FinAppDataSource.getAppConfig().getLocalFileAbsolutePath(context, path)

        @JvmStatic
        fun getDomainChecker(): DomainChecker? = FinAppDataSource.getDomainChecker()

        @JvmStatic
        fun getMenuInfo(): MenuInfo? = FinAppDataSource.getMenuInfo()

        @JvmStatic
        fun getStartParams(): FinAppInfo.StartParams? = FinAppDataSource.getStartParams()

        @JvmStatic
        fun isDebugMode(): Boolean = FinAppDataSource.isDebugMode()

        @JvmStatic
        fun loadAppAvatar(context: Context, imageView: ImageView) {
            FinAppDataSource.loadAppAvatar(context, imageView)
        }

        /**
         * Binds the runtime to the applet's activity (its container).
         */
        @JvmStatic
        fun bind(activity: Activity) {
            FinAppDataSource.initWithActivity(activity as FinAppHomeActivity)
        }

        /**
         * The applet finished launching.
         */
        @JvmStatic
        fun onAppLaunched() {
            FinAppDataSource.markLaunchEnd()
        }
    }
}
