/*
 * Turns a fill-style call and its JSON arguments into a step. A ScopedStyleFactory built from this
 * handler and the data supplies the style. Drawing passes the paint to applyFill with the context
 * from methodMap's canvas2DContext, and recycling calls ScopedStyleApplier.resetStyle.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.TypedAction
import com.syvonix.lib.applet.canvas.action.NamedStep
import org.json.JSONArray

internal class FillStyleHandler(val methodMap: CanvasMethodMap) :
    (String, JSONArray) -> NamedStep {
    override fun invoke(method: String, data: JSONArray): NamedStep {
        return TypedAction.Factory.create(
            ScopedStyleFactory(this, data)
        ).withDrawBlock { _, paint, style ->
            style.applyFill(methodMap.canvas2DContext.context(), paint)
        }.withRecycleBlock(ScopedStyleApplier::resetStyle).toAction(methodMap.canvas2DContext)
    }
}
