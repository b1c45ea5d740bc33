/*
 * Pairs license settings with the time they were cached. It round-trips through gSon JSON and
 * treats the cache as stale after 24 hours.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon

data class LicenseConfig(
    val config: LicenseConfigInfo,
    var cacheTime: Long
) {

    companion object {

        private const val CACHE_TIMEOUT = 24 * 60 * 60 * 1000 // 24 hour

        fun fromJson(json: String): LicenseConfig? {
            return try {
                gSon.fromJson(json, LicenseConfig::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
    }

    /**
     * 判断缓存信息是否有效期
     */
    fun isCacheTimeout(): Boolean {
        val currentTime = System.currentTimeMillis()
        var isCacheTime = false
        // Example: cached 23h ago, the gap is 82,800,000 ms, below 86,400,000, so the cache is not
        // timed out. At 24h or later it is timed out.
        if (currentTime - cacheTime < CACHE_TIMEOUT) {
            isCacheTime = true
        }
        return !isCacheTime
    }

    fun toJson(): String {
        return gSon.toJson(this)
    }
}
