/*
 * Holds a component's visual style as nullable fields and merges partial styles into it, where a
 * null field means "leave unchanged".
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class Style(
    var bgColor: String?,
    var borderColor: String?,
    var borderRadius: Float?,
    var borderWidth: Float?,
    var contentSize: ContentSize?,
    var fixed: Boolean?,
    var needScrollEvent: Boolean?,
    var opacity: Float?,
    var overflow: String?,
    var padding: List<Int>?,
    var rotate: Float?,
    var scaleX: Float?,
    var scaleY: Float?,
    var zIndex: Int?
) {

    /**
     * Merges in place, copying only the argument's non-null fields, so a null field can never
     * clear a value already set.
     */
    fun update(style: Style) {
        style.bgColor?.let { this.bgColor = it }
        style.borderColor?.let { this.borderColor = it }
        style.borderRadius?.let { this.borderRadius = it }
        style.borderWidth?.let { this.borderWidth = it }
        // An existing contentSize is merged through its own update instead of being replaced; if
        // none is set yet, the incoming object is adopted.
        style.contentSize?.let {
            if (this.contentSize == null) {
                this.contentSize = it
            } else {
                this.contentSize?.update(it)
            }
        }
        style.fixed?.let { this.fixed = it }
        style.needScrollEvent?.let { this.needScrollEvent = it }
        style.opacity?.let { this.opacity = it }
        style.overflow?.let { this.overflow = it }
        // padding is replaced as a whole list, not merged element by element.
        style.padding?.let { this.padding = it }
        style.rotate?.let { this.rotate = it }
        style.scaleX?.let { this.scaleX = it }
        style.scaleY?.let { this.scaleY = it }
        style.zIndex?.let { this.zIndex = it }
    }
}
