/*
 * Forwards each prepare, draw and release call to every wrapped step in list order, so a group of
 * steps behaves as one NamedStep.
 */
package com.syvonix.lib.applet.canvas.action

import android.graphics.Canvas

/**
 * 组合多个步骤
 */
internal class CompositeStep(private val steps: List<NamedStep>) : NamedStep {

    override var name: String = ""

    override fun prepare() {
        steps.forEach { it.prepare() }
    }

    override fun draw(canvas: Canvas) {
        steps.forEach { it.draw(canvas) }
    }

    override fun release() {
        steps.forEach { it.release() }
    }

}
