package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.action.NamedStep

/**
 * Empties the list, then releases every step it held, in list order.
 */
private object StepRunner : (MutableList<out NamedStep>) -> Unit {
    override fun invoke(steps: MutableList<out NamedStep>) {
        // Copy first so the list is already empty while the steps are released.
        val snapshot = ArrayList(steps)
        steps.clear()
        snapshot.forEach { it.release() }
    }
}
