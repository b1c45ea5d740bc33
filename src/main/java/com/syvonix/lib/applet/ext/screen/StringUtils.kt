/*
 * String helpers for applet text and page paths. They replace the word 小程序 with a configured
 * applet label and fall back to a default for null or empty strings. They also reduce URLs to page
 * paths, with or without a .html suffix.
 */
package com.syvonix.lib.applet.ext.screen

import android.net.Uri
import android.text.TextUtils
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppDataSource

/**
 * Takes the text after the last slash, then after its last dot. For example, "a/b.tar.gz" gives
 * "gz", while "a.b/c" gives null because "c" has no dot.
 */
val String.fileExt: String?
    inline get() = substringAfterLast("/").substringAfterLast(".", "").takeIf { it.isNotBlank() }

fun String.replaceApplet(replacement: String?): String {
    replacement ?: return this
    return replace("小程序", replacement)
}

fun String?.replaceAppletName(): String {
    // The label comes from the applet-process config when running in that process, otherwise from
    // the client config, which may be null.
    val appletName = if (FinAppProcessClient.isFinAppProcess) {
        FinAppDataSource.finAppConfig.appletText
    } else {
        FinAppClient.finAppConfig?.appletText
    }

    return if (this != null && this.contains("小程序") && appletName?.isNotBlank() == true) {
        this.replace("小程序", appletName)
    } else {
        this ?: ""
    }
}

fun String?.orDefault(defaultValue: String): String {
    return if (TextUtils.isEmpty(this)) defaultValue else this!!
}

fun String?.orDefaultProvider(defaultValueProvider: (String?) -> String): String {
    if (TextUtils.isEmpty(this)) {
        return defaultValueProvider.invoke(this)
    }
    return this!!
}

val String?.toPath: String
    inline get() {
        if (this.isNullOrBlank()) return ""
        return Uri.parse(this).path?.removeSuffix(".html")?.takeIf {
            it.isNotBlank()
        } ?: ""
    }

val String?.ensureHtmlPath: String
    inline get() {
        if (this.isNullOrBlank()) return ""
        return Uri.parse(this).path?.takeIf {
            it.isNotBlank()
        }?.let {
            // For example, "pages/a" becomes "pages/a.html". Any query or fragment is dropped
            // along with the rest of the URL.
            if (it.endsWith(".html")) it else "$it.html"
        } ?: ""
    }

fun CharSequence?.isNotEmpty(): Boolean = this != null && !TextUtils.isEmpty(this)

fun CharSequence?.isFinFile() = this?.startsWith("finfile://") == true
