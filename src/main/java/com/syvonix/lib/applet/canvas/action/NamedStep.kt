/*
 * A named drawing unit with a prepare, draw and release lifecycle.
 */
package com.syvonix.lib.applet.canvas.action

import android.graphics.Canvas

interface NamedStep {
    var name: String
    fun prepare()
    fun draw(canvas: Canvas)
    fun release()
}
