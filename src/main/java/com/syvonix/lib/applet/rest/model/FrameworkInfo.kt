/*
 * Holds framework version and download details; unset fields default to empty strings, and
 * sequence to -1.
 */
package com.syvonix.lib.applet.rest.model

data class FrameworkInfo(
        val sdkVer: String = "",
        val sdkPlat: String = "",
        val version: String = "",
        val downUrl: String = "",
        val downMd5: String = "",
        val sequence: Int = -1
)
