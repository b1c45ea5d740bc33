package com.syvonix.lib.applet.canvas.ops

import android.graphics.Matrix

/**
 * Each call returns a new identity matrix, never a shared instance.
 */
private object IdentityMatrixSupplier : () -> Matrix {

    override fun invoke(): Matrix {
        return Matrix()
    }
}
