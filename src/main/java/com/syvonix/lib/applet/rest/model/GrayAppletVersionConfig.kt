/*
 * Key/value pair typed Any, so callers must check the value's runtime type.
 */
package com.syvonix.lib.applet.rest.model

data class GrayAppletVersionConfig(
    val key: String,
    val value: Any
)
