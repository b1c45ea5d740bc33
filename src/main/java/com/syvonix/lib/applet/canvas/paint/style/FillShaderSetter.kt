package com.syvonix.lib.applet.canvas.paint.style

import android.graphics.Shader
import com.syvonix.lib.applet.canvas.ops.StyledPaint

// Hands a created shader to the paint as its fill shader.
internal class FillShaderSetter(private val paint: StyledPaint) : (Shader) -> Unit {

    /**
     * This lets the fill setter be passed wherever a (Shader) -> Unit callback is expected.
     */
    override fun invoke(shader: Shader) {
        paint.setFillShader(shader)
    }

}
