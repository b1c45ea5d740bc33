package com.syvonix.lib.applet.db.entity

/**
 * A page's initial rendering data, kept by key (MD5 of applet id and page path).
 */
data class RenderingCache(
    val id: String,
    val data: String?
)
