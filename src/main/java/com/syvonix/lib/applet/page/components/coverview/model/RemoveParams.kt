package com.syvonix.lib.applet.page.components.coverview.model

/**
 * param -- remove
 */
data class RemoveParams(
        val viewId: String
)
