/*
 * Builds a TransformOp from the JSON arguments and registers it as a step through the shared
 * context's createCurrentAction.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.action.NamedStep
import org.json.JSONArray

internal class TransformHandler(val handlers: CanvasHandlers) : (String, JSONArray) -> NamedStep {

    override fun invoke(method: String, data: JSONArray): NamedStep {
        return handlers.context.createCurrentAction(TransformOp(this, data))
    }

}
