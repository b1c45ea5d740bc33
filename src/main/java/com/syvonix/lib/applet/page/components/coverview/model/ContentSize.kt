/*
 * Optional width and height; update copies in only the non-null values.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class ContentSize(
    var width: Float?,
    var height: Float?
) {
    fun update(contentSize: ContentSize) {
        contentSize.width?.also { width = it }
        contentSize.height?.also { height = it }
    }
}
