/*
 * Holds mutable text content and styling for a label. update merges a partial Label into this one,
 * field by field, so callers can send only the values that change.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class Label(
    var color: String?,
    var content: String?,
    var fontSize: Float?,
    var letterSpacing: Float?,
    var fontWeight: String?,
    var lineBreak: String?,
    var lineHeight: Double?,
    var textAlign: String?,
    var whiteSpace: String?
) {

    /**
     * 更新内容
     */
    fun update(label: Label) {
        // Only non-null fields of the argument overwrite this label's fields, and null fields
        // leave the current value in place, so update can never reset a field to null.
        label.color?.let { color = it }
        label.content?.let { content = it }
        label.fontSize?.let { fontSize = it }
        label.letterSpacing?.let { letterSpacing = it }
        label.fontWeight?.let { fontWeight = it }
        label.lineBreak?.let { lineBreak = it }
        label.lineHeight?.let { lineHeight = it }
        label.textAlign?.let { textAlign = it }
        label.whiteSpace?.let { whiteSpace = it }
    }
}
