/*
 * Wraps the setTransform arguments in a MatrixStep and registers it through the shared context's
 * createCurrentAction, returning the resulting step.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.action.NamedStep
import org.json.JSONArray

internal class SetTransformHandler(val handlers: CanvasHandlers) : (String, JSONArray) -> NamedStep {
    override fun invoke(method: String, data: JSONArray): NamedStep {
        return handlers.context.createCurrentAction(
            MatrixStep(
                this,
                data
            )
        )
    }
}
