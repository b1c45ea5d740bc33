/*
 * Immutable value identifying an unzipped app package by id, type, version and MD5.
 */
package com.syvonix.lib.applet.model

data class FinAppUnzippedInfo(
        val appId: String,
        val appType: String,
        val appVersion: String,
        val appMd5: String)
