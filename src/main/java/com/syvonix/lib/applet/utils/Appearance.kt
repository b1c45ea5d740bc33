package com.syvonix.lib.applet.utils

import android.content.Context

/**
 * "dark" or "light", as the system shows this context.
 */
val Context.currentAppearance: String
    get() = ThemeUtil.getSystemThemeMode(this)
