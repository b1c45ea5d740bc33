/*
 * Supplies a new identity Matrix on every call, so no caller shares an instance.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Matrix

internal object IdentityMatrixFactory : () -> Matrix {
    override fun invoke(): Matrix = Matrix()
}
