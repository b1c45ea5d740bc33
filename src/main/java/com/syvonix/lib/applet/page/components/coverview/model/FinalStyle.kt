/*
 * Immutable holder for nullable position, opacity, rotation and per-axis scale values.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class FinalStyle(
        val left: Float?,
        val opacity: Float?,
        val rotate: Float?,
        val scaleX: Float?,
        val scaleY: Float?,
        val top: Float?,
)
