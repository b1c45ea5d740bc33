/*
 * Holds a mutable box whose optional edges and size update merges from another Position, skipping
 * null fields.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class Position(
    var height: Float?,
    var left: Float?,
    var top: Float?,
    var width: Float?
) {

    /**
     * 更新内容
     */
    fun update(position: Position) {
        position.height?.let { height = it }
        position.left?.let { left = it }
        position.top?.let { top = it }
        position.width?.let { width = it }
    }

    /**
     * Lists left and top before width and height, unlike the constructor order.
     */
    override fun toString(): String {
        return "Position(left=$left, top=$top, width=$width, height=$height)"
    }
}
