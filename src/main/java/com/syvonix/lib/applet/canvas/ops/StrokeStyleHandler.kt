/*
 * Turns a call's JSON arguments into a NamedStep: StyleFactory builds the Style from that data,
 * the draw block applies it to the paint as a stroke, and recycling resets it through
 * StyleApplier.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.action.NamedStep
import org.json.JSONArray

internal class StrokeStyleHandler(
    val map: CanvasMethodMap
    ) : Function2<String, JSONArray, NamedStep> {

    override fun invoke(name: String, data: JSONArray): NamedStep {
        return Canvas2DContext.TypedAction.Factory
            .create(StyleFactory(this, data))
            .withDrawBlock { canvas, paint, style ->
                style.applyStroke(map.canvas2DContext.context(), paint)
            }
            .withRecycleBlock(StyleApplier::resetStyle)
            .toAction(map.canvas2DContext)
    }
}
