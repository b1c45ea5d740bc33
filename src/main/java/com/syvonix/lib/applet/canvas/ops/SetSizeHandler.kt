/*
 * Handles a size call by ignoring the method name, wrapping the arguments in a ScaleAwareStep and
 * registering it through the shared context, which returns the resulting step.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.action.NamedStep
import org.json.JSONArray

internal class SetSizeHandler(
    val handlers: CanvasHandlers
) : (String, JSONArray) -> NamedStep {
    override fun invoke(method: String, data: JSONArray): NamedStep {
        return handlers.context.createCurrentAction(
            ScaleAwareStep(this, data)
        )
    }
}
