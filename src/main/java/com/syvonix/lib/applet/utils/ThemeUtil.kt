/*
 * Tracks whether the system is in light or dark mode for mini-apps. It reads the night bit of the
 * current configuration, stores the last seen mode in the app's SharedPreferences and picks
 * theme-specific JSON out of a config. applyDarkModeUpdate compares the system mode with the
 * stored one and notifies the service view of a change. applyNightMode sets the AppCompat night
 * mode from the UI config.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration
import android.support.v7.app.AppCompatDelegate
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.service.ServiceView
import org.json.JSONObject

object ThemeUtil {

    @JvmStatic
    fun getSystemThemeMode(context: Context): String {
        // Any overlap with the UI_MODE_NIGHT_YES bit counts as dark; otherwise the mode is light.
        return if ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_YES) != 0) {
            "dark"
        } else {
            "light"
        }
    }

    @JvmStatic
    fun saveThemeMode(context: Context, themeMode: String) {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                .edit()
                .putString("theme_mode", themeMode)
                .apply()
    }

    @JvmStatic
    fun getSavedThemeMode(context: Context): String {
        // Returns an empty string when nothing has been saved yet.
        return context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                .getString("theme_mode", null) ?: ""
    }

    @JvmStatic
    fun getThemeConfig(context: Context, config: JSONObject): JSONObject? {
        // uiConfig 为空或未开启自动适配深色模式时，不跟随系统主题
        val uiConfig = FinAppDataSource.getFinAppConfig().uiConfig ?: return null
        if (!uiConfig.isAutoAdaptDarkMode) {
            return null
        }

        val themeConfig = config.optJSONObject("__theme__")
                ?: return null
        // Picks the light or dark object under __theme__; a missing object yields null.
        return when (getSystemThemeMode(context)) {
            "light" -> themeConfig.optJSONObject("light")
            "dark" -> themeConfig.optJSONObject("dark")
            else -> null
        }
    }

    @JvmStatic
    fun applyDarkModeUpdate(context: Context, appService: ServiceView, config: AppConfig) {
        if (!config.darkMode) {
            return
        }
        val themeMode = getSystemThemeMode(context)
        val cachedThemeMode = getSavedThemeMode(context)
        // On the first call the saved mode is empty, so nothing is sent and only the save runs.
        // Example: with light saved and the system now dark, onThemeUpdate is sent with
        // {"theme":"dark"}.
        if (cachedThemeMode.isNotEmpty() && themeMode != cachedThemeMode) {
            val data = JSONObject()
            data.put("theme", themeMode)
            appService.subscribeHandler("onThemeUpdate", data.toString())
        }
        saveThemeMode(context, themeMode)
    }

    @JvmStatic
    fun isDarkModeAdaptEnabled(uiConfig: FinAppConfig.UIConfig?): Boolean {
        if (uiConfig == null) {
            return false
        }
        return uiConfig.isAutoAdaptDarkMode
    }

    @JvmStatic
    fun applyNightMode(delegate: AppCompatDelegate, uiConfig: FinAppConfig.UIConfig?) {
        // Follows the system when adaptation is on. Otherwise it forces day mode, and a null
        // config counts as off.
        if (isDarkModeAdaptEnabled(uiConfig)) {
            delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        } else {
            delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }
}
