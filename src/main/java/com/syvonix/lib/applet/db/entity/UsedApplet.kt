/*
 * Immutable record of an applet's last-use time, use count and optional user id.
 */
package com.syvonix.lib.applet.db.entity

data class UsedApplet(
        val id: String,
        val timeLastUsed: Long,
        val numberUsed: Int,
        val userId: String? = null
)
