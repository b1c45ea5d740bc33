/*
 * Immutable value tying a canvas id to its position, scroll flag and stacking order.
 */
package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.page.components.coverview.model.Position

data class CanvasParams(val canvasId: String,
                        val position: Position,
                        val disableScroll: Boolean,
                        val zIndex: Int)
