package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.TypedAction
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.UnsupportedAction
import com.syvonix.lib.applet.canvas.action.StepFactory

/**
 * Factory mapping for canvas operations from `Canvas2DContext`.
 */
internal class CanvasHandlers(
    private val context: Canvas2DContext
) : () -> Map<String, StepFactory> {

    /**
     * Builds a new map on every call; the keys are canvas method names, and a name with no key has
     * no factory.
     */
    override fun invoke(): Map<String, StepFactory> {
        return mapOf(
            "setSize" to Canvas2DContext.createActionFactory(context, SetSizeHandler(context)),
            "clearRect" to Canvas2DContext.createActionFactory(context) { _, opData ->
                Canvas2DContext.createCurrentAction(context, ClearRectOp(opData))
            },
            "fillText" to Canvas2DContext.createActionFactory(context) { _, opData ->
                TypedAction.Factory.create(FillTextSupplier(opData))
                    .onDraw(FillTextDrawer())
                    .attachTo(context)
            },
            "strokeText" to Canvas2DContext.createActionFactory(context) { _, opData ->
                TypedAction.Factory.create(StrokeTextSupplier(opData))
                    .onDraw(StrokeTextDrawer())
                    .attachTo(context)
            },
            "save" to Canvas2DContext.createActionFactory(context) { _, _ ->
                TypedAction.Factory.create(PaintFactory())
                    .onDraw { canvas, sp, t ->
                        t.set(sp)
                        // Each save pushes one style snapshot and one canvas save count, so both
                        // stacks stay the same depth for restore.
                        context.saveStack.push(t)
                        context.drawState.saveStack.push(canvas.save())
                    }
                    .attachTo(context)
            },
            "restore" to Canvas2DContext.createActionFactory(context) { _, _ ->
                Canvas2DContext.createCanvasAction(context) { canvas, sp ->
                    if (context.saveStack.isEmpty()) {
                        // A restore with no matching save is ignored, so neither stack is popped.
                        return@createCanvasAction
                    }
                    // The style is restored before the canvas state, and both pops pair with the
                    // pushes made by the same save.
                    val state = context.saveStack.pop()
                    sp.set(state)

                    val count = context.drawState.saveStack.pop()
                    canvas.restoreToCount(count)
                }
            },
            "rotate" to Canvas2DContext.createActionFactory(context) { _, opData ->
                Canvas2DContext.createCurrentAction(context, RotateOp(opData))
            },
            "scale" to Canvas2DContext.createActionFactory(context) { _, opData ->
                TypedAction.Factory.create(IdentityMatrixSupplier(opData))
                    .onDraw { canvas, _, q ->
                        canvas.getMatrix(q.matrix)
                        // Scale, then skew, then translate are post-applied on top of the canvas's
                        // current matrix.
                        q.matrix.postScale(q.scaleX, q.scaleY)
                        q.matrix.postSkew(q.skewX, q.skewY)
                        // The translation is multiplied by the context scale, e.g. translateX 10
                        // with scaleX 2 moves 20 units.
                        q.matrix.postTranslate(
                            q.translateX * context.scaleX,
                            q.translateY * context.scaleY
                        )
                        // setMatrix replaces the whole matrix, which is why the current one was
                        // read into q.matrix first.
                        canvas.setMatrix(q.matrix)
                    }
                    .attachTo(context)
            },
            "translate" to Canvas2DContext.createActionFactory(context) { _, opData ->
                Canvas2DContext.createCurrentAction(context, TranslateOp(opData))
            },
            "setTransform" to Canvas2DContext.createActionFactory(context, SetTransformHandler(context)),
            "transform" to Canvas2DContext.createActionFactory(context, TransformHandler(context)),
            "drawImage" to Canvas2DContext.createActionFactory(context, DrawImageHandler(context)),
            "preloadImage" to Canvas2DContext.createActionFactory(context) { method, opData ->
                Canvas2DContext.createCurrentAction(context, UnsupportedAction(method, opData))
            }
        )
    }
}
