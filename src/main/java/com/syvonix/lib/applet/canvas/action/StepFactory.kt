package com.syvonix.lib.applet.canvas.action

import org.json.JSONArray

/**
 * Builds a NamedStep from a step name and its JSON argument array.
 */
interface StepFactory {
    fun createStep(name: String, params: JSONArray): NamedStep
}
