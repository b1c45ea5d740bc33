package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.TypedAction
import com.syvonix.lib.applet.canvas.action.NamedStep
import org.json.JSONArray

internal class PaintOpFactory(private val methodMap: Canvas2DContext.CanvasMethodMap) :
    (String, JSONArray) -> NamedStep {
    /**
     * Builds a new step for each call from the given data; the step fills with its style, running
     * against the method map's context.
     */
    override fun invoke(method: String, data: JSONArray): NamedStep {
        return TypedAction.Factory.create(
            ScopedStyleFactory(this, data)
        ).drawer { _, paint, style ->
            style.applyFill(methodMap.context.getContext(), paint)
        }.applier(ScopedStyleApplier.instance).execute(methodMap.context)
    }
}
