/*
 * Turns a draw-image call into a step by building a DrawImageOp from the method name and JSON
 * arguments and registering it through createCurrentAction.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.action.NamedStep
import org.json.JSONArray

internal class DrawImageHandler(val handlers: CanvasHandlers) : (String, JSONArray) -> NamedStep {

    override fun invoke(method: String, data: JSONArray): NamedStep {
        return handlers.context.createCurrentAction(
            DrawImageOp(
                this, method, data, handlers.context.context(),
                data
            ).apply {
                // apply runs before createCurrentAction, so loading starts first; when the
                // callback receives the bitmap, it invalidates the canvas.
                loadBitmap(
                    handlers.context.context(),
                    DrawImageCallback(
                        this@DrawImageHandler,
                        method
                    )
                )
            }
        )
    }
}
