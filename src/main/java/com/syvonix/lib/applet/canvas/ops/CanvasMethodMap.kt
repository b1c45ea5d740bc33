/*
 * Builds a table from canvas setter method names to StepFactory values, each made through the
 * shared Canvas2DContext by createActionFactory. Most entries get a lambda that takes the raw
 * extra payload, wraps a reader for it with TypedAction.Factory.create, attaches a drawer with
 * withDrawBlock, and finishes with toAction on the same context, so every action built here
 * belongs to the context passed to the constructor. The stroke and fill style entries differ: they
 * hand a handler object to createActionFactory instead of a lambda, and each handler is built with
 * this CanvasMethodMap instance.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.TypedAction
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.UnsupportedAction
import com.syvonix.lib.applet.canvas.action.StepFactory

// 通用 Setter 操作映射表
internal class CanvasMethodMap(val canvas2DContext: Canvas2DContext) : () -> Map<String, StepFactory> {
    /**
     * Each call builds a new read-only map, so callers that look names up often may want to keep
     * the result. Keys are matched as exact strings, and a name that is not listed, or is spelled
     * with different case, finds no entry. Keys must stay unique, because mapOf keeps only the
     * last pair for a repeated key and would silently drop the earlier factory. Inside invoke,
     * this refers to the CanvasMethodMap, and that is what the two style handlers receive. setFont
     * and setFontSize take different paths: the first pairs FontSizeParser with
     * PositiveTextSizeSetter, the second pairs TextSizeReader with TextSizeSetter. A new setter is
     * added as one more pair here, with its own reader and drawer.
     */
    override fun invoke(): Map<String, StepFactory> {
        // Every typed entry pairs a reader built from extra with a drawer object and binds the
        // result to this same context. The method name argument is ignored by all of them.
        // setLineDashOffset is listed, but its factory wraps the method and arguments in
        // UnsupportedAction instead of a typed reader and drawer.
        return mapOf(
            "setStrokeStyle" to canvas2DContext.createActionFactory(StrokeStyleHandler(this)),
            "setFillStyle" to canvas2DContext.createActionFactory(FillStyleHandler(this)),
            "setLineWidth" to canvas2DContext.createActionFactory { _, extra ->
                TypedAction.Factory.create(StrokeWidthReader(extra))
                    .withDrawBlock(StrokeWidthSetter)
                    .toAction(canvas2DContext)
            },
            "setFont" to canvas2DContext.createActionFactory  { method, extra ->
                TypedAction.Factory.create(FontSizeParser(extra))
                    .withDrawBlock(PositiveTextSizeSetter)
                    .toAction(canvas2DContext)
            },
            "setFontSize" to canvas2DContext.createActionFactory { _, extra ->
                TypedAction.Factory.create(TextSizeReader(extra))
                    .withDrawBlock(TextSizeSetter)
                    .toAction(canvas2DContext)
            },
            "setFontStyle" to canvas2DContext.createActionFactory { _, extra ->
                TypedAction.Factory.create(FontStyleReader(extra))
                    .withDrawBlock(FontStyleSetter)
                    .toAction(canvas2DContext)
            },
            "setFontFamily" to canvas2DContext.createActionFactory { _, extra ->
                TypedAction.Factory.create(FontFamilyReader(extra))
                    .withDrawBlock(FontFamilySetter)
                    .toAction(canvas2DContext)
            },
            "setFontWeight" to canvas2DContext.createActionFactory{ _, extra ->
                TypedAction.Factory.create(FontWeightReader(extra))
                    .withDrawBlock(FontWeightSetter)
                    .toAction(canvas2DContext)
            },
            "setLineCap" to canvas2DContext.createActionFactory { _, extra ->
                TypedAction.Factory.create(LineCapReader(extra))
                    .withDrawBlock(LineCapSetter)
                    .toAction(canvas2DContext)
            },
            "setLineDash" to canvas2DContext.createActionFactory { _, extra ->
                TypedAction.Factory.create(DashEffectFactory(extra))
                    .withDrawBlock(DashEffectApplier::applyPathEffect)
                    .toAction(canvas2DContext)
            },
            "setLineJoin" to canvas2DContext.createActionFactory{ _, extra ->
                TypedAction.Factory.create(JoinValueSupplier(extra))
                    .withDrawBlock(StrokeJoinApplier::applyStrokeJoin)
                    .toAction(canvas2DContext)
            },
            "setMiterLimit" to canvas2DContext.createActionFactory{ _, extra ->
                TypedAction.Factory.create(MiterValueSupplier(extra))
                    .withDrawBlock(MiterApplier::applyStrokeMiter)
                    .toAction(canvas2DContext)
            },
            "setShadow" to canvas2DContext.createActionFactory { _, extra ->
                TypedAction.Factory.create(ShadowFactory(extra))
                    .withDrawBlock(ShadowApplier::applyShadow)
                    .toAction(canvas2DContext)
            },
            "setTextAlign" to canvas2DContext.createActionFactory { _, extra ->
                TypedAction.Factory.create(AlignValueSupplier(extra))
                    .withDrawBlock(TextAlignApplier::applyTextAlign)
                    .toAction(canvas2DContext)
            },
            "setTextBaseline" to canvas2DContext.createActionFactory { _, extra ->
                TypedAction.Factory.create(BaselineValueSupplier(extra))
                    .withDrawBlock(TextBaselineApplier::applyTextBaseline)
                    .toAction(canvas2DContext)
            },
            "setGlobalAlpha" to canvas2DContext.createActionFactory { _, extra ->
                TypedAction.Factory.create(AlphaValueSupplier(extra))
                    .withDrawBlock(AlphaApplier::applyAlpha)
                    .toAction(canvas2DContext)
            },
            "setGlobalCompositeOperation" to canvas2DContext.createActionFactory { _, extra ->
                TypedAction.Factory.create(XfermodeFactory(extra))
                    .withDrawBlock(XfermodeApplier::applyXfermode)
                    .toAction(canvas2DContext)
            },
            "setLineDashOffset" to canvas2DContext.createActionFactory { m, e ->
                canvas2DContext.createCurrentAction(UnsupportedAction(m, e))
            }
        )
    }
}
