/*
 * Builds the table that maps canvas method names to step factories, each built through
 * Canvas2DContext. Simple ops become current actions directly. Text and scale ops pair a supplier
 * that reads opData with a draw block. Several ops delegate to handler classes that receive this
 * instance. The save and restore entries share two stacks: context.saveStack for paint state and
 * drawState's save stack for native canvas save counts, which are pushed and popped together so
 * they stay aligned.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.TypedAction
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.UnsupportedAction
import com.syvonix.lib.applet.canvas.action.StepFactory

/**
 * Factory mapping for canvas operations from `Canvas2DContext`.
 */
internal class CanvasHandlers(
    val context: Canvas2DContext
) : () -> Map<String, StepFactory> {

    /**
     * A new map, with new handler instances, is built on every call.
     */
    override fun invoke(): Map<String, StepFactory> {
        return mapOf(
            "setSize" to context.createActionFactory(SetSizeHandler(this)),
            "clearRect" to context.createActionFactory { _, opData ->
                context.createCurrentAction(ClearRectOp(opData))
            },
            "fillText" to context.createActionFactory { _, opData ->
                TypedAction.Factory.create(FillTextSupplier(opData))
                    .withDrawBlock(FillTextDrawer)
                    .toAction(context)
            },
            "strokeText" to context.createActionFactory { _, opData ->
                TypedAction.Factory.create(StrokeTextSupplier(opData))
                    .withDrawBlock(StrokeTextDrawer)
                    .toAction(context)
            },
            "save" to context.createActionFactory { _, _ ->
                TypedAction.Factory.create(PaintFactory)
                    .withDrawBlock { canvas, sp, t ->
                        t.set(sp)
                        // The paint snapshot and the canvas save count are pushed in the same
                        // step, so restore can pop them as a pair.
                        context.saveStack.push(t)
                        context.drawState.getSaveStack().push(canvas.save())
                    }
                    .toAction(context)
            },
            "restore" to context.createActionFactory { _, _ ->
                context.createCanvasAction { canvas, sp ->
                    if (context.saveStack.isEmpty()) {
                        // A restore with no matching save is ignored instead of popping from an
                        // empty stack. Only context.saveStack is checked, on the basis that both
                        // stacks have the same depth.
                        return@createCanvasAction
                    }
                    val state = context.saveStack.pop()
                    sp.set(state)

                    // restoreToCount returns the canvas to the count recorded by the matching
                    // save, which also undoes any later saves still open.
                    val count = context.drawState.getSaveStack().pop()
                    canvas.restoreToCount(count)
                }
            },
            "rotate" to context.createActionFactory { _, opData ->
                context.createCurrentAction(RotateOp(opData))
            },
            "scale" to context.createActionFactory { _, opData ->
                TypedAction.Factory.create(ScaleTransformSupplier(opData))
                    .withDrawBlock { canvas, _, q ->
                        canvas.getMatrix(q.matrix)
                        // Scale, then skew, then translate are applied after the current matrix,
                        // in that order. The translation is multiplied by the context's scale
                        // factors, so translateX 10 with scaleX 2 moves by 20.
                        q.matrix.postScale(q.scaleX, q.scaleY)
                        q.matrix.postSkew(q.skewX, q.skewY)
                        q.matrix.postTranslate(
                            q.translateX * context.scaleX,
                            q.translateY * context.scaleY
                        )
                        canvas.setMatrix(q.matrix)
                    }
                    .toAction(context)
            },
            "translate" to context.createActionFactory { _, opData ->
                context.createCurrentAction(TranslateOp(opData))
            },
            "setTransform" to context.createActionFactory(SetTransformHandler(this)),
            "transform" to context.createActionFactory(TransformHandler(this)),
            "drawImage" to context.createActionFactory(DrawImageHandler(this)),
            "preloadImage" to context.createActionFactory { method, opData ->
                context.createCurrentAction(UnsupportedAction(method, opData))
            }
        )
    }
}
