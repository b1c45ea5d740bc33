/*
 * Pairs each provided value with the path it should build into: the context's tempPath while
 * clipping is set, otherwise its main path.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.coverview.path.RoundedRectPath

internal class PathPairProvider<T>(
    private val context: Canvas2DContext, private val provider: () -> T
) : () -> Pair<RoundedRectPath, T> {
    override fun invoke(): Pair<RoundedRectPath, T> {
        // Clipping is read on every call, not at construction, so a later change takes effect.
        return Pair(
            if (context.clipping) {
                context.tempPath
            } else {
                context.path
            },
            provider()
        )
    }
}
