/*
 * Manages canvas views placed over a page, driven by JSON requests. Each method parses
 * CanvasParams with Gson and creates a CanvasView or finds one by the canvasId stored as its view
 * tag. It converts dp positions to pixels and reports success to the PageView with the given
 * callback id. setPageCore must be called first, since pageCore is lateinit. Null JSON, unparsable
 * JSON or an unknown id returns without any callback.
 */
package com.syvonix.lib.applet.canvas

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.canvas.ops.CanvasView
import com.syvonix.lib.applet.ext.screen.dp2pixels as dpToPixels
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.model.CanvasParams
import com.syvonix.lib.applet.pagecore.PageView
import com.syvonix.lib.applet.widget.FrameContainer
import com.google.gson.Gson

internal class CanvasLayout(context: Context) : FrameContainer(context) {
    companion object

    private lateinit var pageCore: PageView

    private val gson = Gson()

    @JvmName("attachPageCore")
    fun setPageCore(pageCore: PageView) {
        this.pageCore = pageCore
    }

    fun insertCanvas(json: String?, callbackId: String?) {
        if (json == null) return

        val params = try {
            gson.fromJson(json, CanvasParams::class.java)
        } catch (t: Throwable) {
            // Parse failures are only logged, and the caller gets no callback.
            t.printStackTrace()
            return
        }
        val position = params.position
        val canvas = CanvasView(context).apply {
            // The tag is the key updateCanvas and removeCanvas search for. If two canvases share
            // an id, only the first one found is reached.
            tag = params.canvasId
        }
        addView(
            canvas, FrameLayout.LayoutParams(
                position.width?.dpToPixels(context).orZero(),
                position.height?.dpToPixels(context).orZero()
            ).apply {
                leftMargin = position.left?.dpToPixels(context).orZero()
                topMargin = position.top?.dpToPixels(context).orZero()
            }
        )

        pageCore.invokeCallbackHandler(callbackId, apiOkString("insertCanvas"))
    }

    fun updateCanvas(json: String?, callbackId: String?) {
        if (json == null) return

        val params = try {
            gson.fromJson(json, CanvasParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }
        // An unknown canvasId returns silently, with no callback.
        val canvas = findViewWithTag<CanvasView>(params.canvasId) ?: return
        val position = params.position
        // The cast holds because insertCanvas added the view with FrameLayout.LayoutParams.
        val layoutParams = canvas.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = position.width?.dpToPixels(context).orZero()
        layoutParams.height = position.height?.dpToPixels(context).orZero()
        layoutParams.leftMargin = position.left?.dpToPixels(context).orZero()
        layoutParams.topMargin = position.top?.dpToPixels(context).orZero()
        // Needed so the changed size and margins are applied.
        canvas.requestLayout()

        pageCore.invokeCallbackHandler(callbackId, apiOkString("updateCanvas"))
    }

    fun removeCanvas(json: String?, callbackId: String?) {
        if (json == null) return

        val params = try {
            gson.fromJson(json, CanvasParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }
        val canvas = findViewWithTag<CanvasView>(params.canvasId) ?: return

        // The canvas context's actions are reset before the view leaves the layout.
        canvas.canvasContext.resetActions()
        removeView(canvas)

        pageCore.invokeCallbackHandler(callbackId, apiOkString("removeCanvas"))
    }
}
