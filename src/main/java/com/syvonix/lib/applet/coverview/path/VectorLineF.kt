/*
 * A mutable 2D vector that caches its length and unit direction, used by the rounded-corner
 * geometry for angles and signs between points.
 */
package com.syvonix.lib.applet.coverview.path

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

class VectorLineF(x: Float, y: Float) {
    val point = PointF()
    var x = 0f
    private set
    var y = 0f
    private set
    var length = 0f
    private set

    init {
        setXY(x, y)
    }

    constructor() : this(0f, 0f)

    /**
     * 向量长度
     */
    private fun computeLength(): Float = sqrt(x.pow(2) + y.pow(2))

    fun setXY(newX: Float, newY: Float) {
        this.x = newX
        this.y = newY
        this.length = computeLength()
        // point holds the unit vector, e.g. (3,4) gives length 5 and (0.6,0.8); a zero vector
        // makes it NaN, since 0/0 is NaN for floats.
        this.point.set(newX / length, newY / length)
    }

    fun setFromPoints(from: PointF, to: PointF) {
        setXY(to.x - from.x, to.y - from.y)
    }

    fun dot(line: VectorLineF): Float = x * line.x + y * line.y

    /**
     * Returns radians from 0 to π, taken from the normalized dot product.
     */
    fun angleTo(line: VectorLineF): Float = acos(dot(line) / (computeLength() * line.computeLength()))

    fun angleToDegrees(line: VectorLineF): Float = Math.toDegrees(angleTo(line).toDouble()).toFloat()

    /**
     * Yields -1, 0 or 1.
     */
    fun signX(): Int = if (x == 0f) 0 else (x / abs(x)).toInt()

    fun signY(): Int = if (y == 0f) 0 else (y / abs(y)).toInt()

    override fun toString(): String {
        return "VectorLineF(x=$x, y=$y)"
    }

}
