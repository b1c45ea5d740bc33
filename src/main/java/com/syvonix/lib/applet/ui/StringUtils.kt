package com.syvonix.lib.applet.ui

import android.text.TextUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.ext.screen.ensureHtmlPath
import com.syvonix.lib.applet.ext.screen.fileExt
import com.syvonix.lib.applet.ext.screen.replaceApplet

object StringUtils {

    @JvmStatic
    fun isNotEmpty(text: CharSequence?): Boolean = !TextUtils.isEmpty(text)

    @JvmStatic
    fun isNetworkUrl(url: String?): Boolean = URLUtil.isNetworkUrl(url)

    @JvmStatic
    fun isNetUrl(url: String?): Boolean = isNetworkUrl(url)

    /**
     * The extension without its dot, e.g. "png" for "a/b.png"; null when there is none.
     */
    @JvmStatic
    fun getFileExtension(name: String?): String? = name?.fileExt

    /**
     * The page path as the file that holds it, e.g. "pages/index" gives "/pages/index.html".
     */
    @JvmStatic
    fun toHtmlFilePath(path: String?): String = path.ensureHtmlPath

    @JvmStatic
    fun replaceAppletText(text: String, appletText: String?): String = text.replaceApplet(appletText)

    @JvmStatic
    fun formatWith(text: String, appletText: String?): String = text.replaceApplet(appletText)

    /**
     * [value] unless it is null or "".
     */
    @JvmStatic
    fun orDefault(value: String?, defaultValue: String): String = if (TextUtils.isEmpty(value)) defaultValue else value!!

    @JvmStatic
    fun getOrDefault(value: String?, defaultValue: String): String = orDefault(value, defaultValue)
}
