package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.TypedAction
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.UnsupportedAction
import com.syvonix.lib.applet.canvas.action.StepFactory

// 通用 Setter 操作映射表
internal class CanvasMethodMap(private val canvas2DContext: Canvas2DContext) : () -> Map<String, StepFactory> {
    override fun invoke(): Map<String, StepFactory> {
        // Every typed entry pairs a reader built from extra with a drawer object and binds the
        // result to this same context. The method name argument is ignored by all of them.
        // setLineDashOffset is listed, but its factory wraps the method and arguments in
        // UnsupportedAction instead of a typed reader and drawer.
        return mapOf(
            "setStrokeStyle" to canvas2DContext.registerAction(DrawerBuilder(this)),
            "setFillStyle" to canvas2DContext.registerAction(PaintOpFactory(this)),
            "setLineWidth" to canvas2DContext.registerAction { _, extra ->
                TypedAction.Factory.create(StrokeWidthReader(extra))
                    .setDrawer(StrokeWidthSetter)
                    .bindTo(canvas2DContext)
            },
            "setFont" to canvas2DContext.registerAction  { method, extra ->
                TypedAction.Factory.create(FontSizeParser(extra))
                    .setDrawer(PositiveTextSizeSetter)
                    .bindTo(canvas2DContext)
            },
            "setFontSize" to canvas2DContext.registerAction { _, extra ->
                TypedAction.Factory.create(TextSizeReader(extra))
                    .setDrawer(TextSizeSetter)
                    .bindTo(canvas2DContext)
            },
            "setFontStyle" to canvas2DContext.registerAction { _, extra ->
                TypedAction.Factory.create(TextContentReader(extra))
                    .setDrawer(TextContentSetter)
                    .bindTo(canvas2DContext)
            },
            "setFontFamily" to canvas2DContext.registerAction { _, extra ->
                TypedAction.Factory.create(SecondaryTextReader(extra))
                    .setDrawer(SecondaryTextSetter)
                    .bindTo(canvas2DContext)
            },
            "setFontWeight" to canvas2DContext.registerAction{ _, extra ->
                TypedAction.Factory.create(TertiaryTextReader(extra))
                    .setDrawer(TertiaryTextSetter)
                    .bindTo(canvas2DContext)
            },
            "setLineCap" to canvas2DContext.registerAction { _, extra ->
                TypedAction.Factory.create(LineCapReader(extra))
                    .setDrawer(LineCapSetter)
                    .bindTo(canvas2DContext)
            },
            "setLineDash" to canvas2DContext.registerAction { _, extra ->
                TypedAction.Factory.create(DashEffectFactory(extra))
                    .setDrawer(DashEffectApplier)
                    .bindTo(canvas2DContext)
            },
            "setLineJoin" to canvas2DContext.registerAction{ _, extra ->
                TypedAction.Factory.create(JoinValueSupplier(extra))
                    .setDrawer(StrokeJoinApplier)
                    .bindTo(canvas2DContext)
            },
            "setMiterLimit" to canvas2DContext.registerAction{ _, extra ->
                TypedAction.Factory.create(MiterValueSupplier(extra))
                    .setDrawer(MiterApplier)
                    .bindTo(canvas2DContext)
            },
            "setShadow" to canvas2DContext.registerAction { _, extra ->
                TypedAction.Factory.create(ShadowFactory(extra))
                    .setDrawer(ShadowApplier)
                    .bindTo(canvas2DContext)
            },
            "setTextAlign" to canvas2DContext.registerAction { _, extra ->
                TypedAction.Factory.create(AlignValueSupplier(extra))
                    .setDrawer(TextAlignApplier)
                    .bindTo(canvas2DContext)
            },
            "setTextBaseline" to canvas2DContext.registerAction { _, extra ->
                TypedAction.Factory.create(FontValueSupplier(extra))
                    .setDrawer(FontApplier)
                    .bindTo(canvas2DContext)
            },
            "setGlobalAlpha" to canvas2DContext.registerAction { _, extra ->
                TypedAction.Factory.create(AlphaValueSupplier(extra))
                    .setDrawer(AlphaApplier)
                    .bindTo(canvas2DContext)
            },
            "setGlobalCompositeOperation" to canvas2DContext.registerAction { _, extra ->
                TypedAction.Factory.create(XfermodeFactory(extra))
                    .setDrawer(XfermodeApplier)
                    .bindTo(canvas2DContext)
            },
            "setLineDashOffset" to canvas2DContext.registerAction { m, e ->
                canvas2DContext.createCurrentAction(UnsupportedAction(m, e))
            }
        )
    }
}
