/*
 * Stores PrivacySetting records under "/privacysetting", one encrypted file per appId; the
 * MapCache memory map is always on because cacheEnabled keeps its default.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.rest.model.PrivacySetting

class PrivacySettingCache(context: Context) : MapCache<PrivacySetting>(context) {

    override fun getSubDir(): String {
        return "/privacysetting"
    }

    override fun keyOf(setting: PrivacySetting): String {
        return setting.appId
    }

    override fun deserialize(content: String): PrivacySetting? {
        return gson.fromJson(content, PrivacySetting::class.java)
    }
}
