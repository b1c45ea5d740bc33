/*
 * Wraps a factory lambda as a StepFactory and sets each produced step's name to the method it was
 * created for, replacing any name the lambda gave it.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.action.NamedStep
import com.syvonix.lib.applet.canvas.action.StepFactory
import org.json.JSONArray

class MethodHandlerAdapter(private val factory: (String, JSONArray) -> NamedStep) : StepFactory {
    override fun createStep(method: String, data: JSONArray): NamedStep {
        val step = factory.invoke(method, data)
        step.name = method
        return step
    }
}
