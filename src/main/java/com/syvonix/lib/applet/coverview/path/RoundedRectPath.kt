/*
 * A Path that remembers its last point so it can append a corner rounded by a circle of a given
 * radius. addRoundedCorner draws a straight line from the current point to the circle's first
 * tangent point, then an arc to the second, using geometry computed by the inner CornerArc. The
 * overridden moveTo, lineTo, quadTo and cubicTo keep endPoint current, so a corner must follow one
 * of them. addRoundedRect adds plain rectangles whose direction alternates, and reset or close
 * restarts that alternation at clockwise.
 */
package com.syvonix.lib.applet.coverview.path

import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.sin
import kotlin.math.tan

/**
 * addRoundedRect 添加的矩形方向在 CW / CCW 间交替
 */
class RoundedRectPath : Path() {

    /**
     * Reuses its points and vectors across calls, so one instance serves every corner of its path
     * without allocating.
     */
    private class CornerArc(private val owner: RoundedRectPath) {
        private val start = PointF()
        private val corner = PointF()
        private val end = PointF()
        private val tangentOut = PointF()
        val arcStart = PointF()
        val arcEnd = PointF()
        private val toStart = VectorLineF()
        private val toEnd = VectorLineF()
        private val bisector = VectorLineF()
        private val centerOffset = VectorLineF()
        private val startOffset = VectorLineF()
        private val endOffset = VectorLineF()
        var startAngle = 0f
            private set
        var sweepAngle = 0f
            private set
        val bounds = RectF()
        private val xAxis = VectorLineF()
        private val radial = VectorLineF()

        /**
         * The arc center is placed radius / sin(θ/2) from the corner along the direction of the
         * summed edge vectors, and the tangent points radius / tan(θ/2) along each edge. For a
         * right angle and radius 10, θ/2 is 45°, so the center is 14.14 away and the tangent
         * points 10 away.
         */
        fun compute(cornerX: Float, cornerY: Float, endX: Float, endY: Float, radius: Float) {
            start.set(owner.endPoint.x, owner.endPoint.y)
            corner.set(cornerX, cornerY)
            end.set(endX, endY)

            toStart.setFromPoints(corner, start)
            toEnd.setFromPoints(corner, end)
            bisector.setXY(toStart.x + toEnd.x, toStart.y + toEnd.y)

            val θ = toStart.angleTo(toEnd)
            val θ2 = θ / 2
            val dCenter = radius / sin(θ2)
            val dTan = radius / tan(θ2)

            centerOffset.setXY(bisector.point.x * dCenter, bisector.point.y * dCenter)

            // center
            tangentOut.set(corner.x + centerOffset.x, corner.y + centerOffset.y)

            startOffset.setXY(toStart.point.x * dTan, toStart.point.y * dTan)

            // tangentIn
            arcStart.set(corner.x + startOffset.x, corner.y + startOffset.y)

            endOffset.setXY(toEnd.point.x * dTan, toEnd.point.y * dTan)

            // tangentOut
            arcEnd.set(corner.x + endOffset.x, corner.y + endOffset.y)

            // arc
            val startAngle = angleBetween(arcStart, tangentOut, radius)
            // The sweep is normalized into (-180, 180), e.g. a start of 170° and an end of -100°
            // give -270, corrected to 90; exactly 180 becomes 0, which draws no arc.
            val arcAngle = angleBetween(arcEnd, tangentOut, radius) - startAngle
            val sweepAngle = when {
                arcAngle < -180f -> arcAngle + 360f
                arcAngle > 180f -> arcAngle - 360f
                arcAngle == 180f -> 0f
                else -> arcAngle
            }
            this.sweepAngle = sweepAngle
            bounds.set(
                tangentOut.x - radius,
                tangentOut.y - radius,
                tangentOut.x + radius,
                tangentOut.y + radius
            )
            this.startAngle = startAngle
        }

        /**
         * 点相对圆心的角度（度），以 x 轴正方向为 0
         */
        fun angleBetween(point: PointF, origin: PointF, radius: Float): Float {
            xAxis.setXY(radius, 0f)
            radial.setFromPoints(origin, point)
            // acos yields 0 to 180 degrees; negating it for points with negative y extends the
            // range to (-180, 180], matching arcTo, whose angles grow clockwise on a y-down
            // screen.
            var angle = xAxis.angleToDegrees(radial)
            when (radial.signY()) {
                -1 -> angle =- angle
                // With y at zero the result is 0 when x is non-negative, including a point at the
                // center itself, and 180 otherwise.
                0 -> when (radial.signX()) {
                    1, 0 -> angle = 0f
                    else -> angle = 180f
                }
            }
            return angle
        }
    }

    /**
     * The last point added to the path; addRoundedCorner takes it as the start of the corner's
     * incoming edge.
     */
    private val endPoint = PointF()
    private var directionIndex = 0
    private val corner = CornerArc(this)

    companion object PathDefaults {
        private val directions = arrayOf(Path.Direction.CW, Path.Direction.CCW)
    }

    /**
     * (x1,y1) is the vertex being rounded and (x2,y2) a point on the outgoing edge. arcTo with
     * forceMoveTo false joins the arc to the line just drawn, and endPoint is set by hand because
     * arcTo is not overridden.
     */
    fun addRoundedCorner(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float) {
        corner.compute(x1, y1, x2, y2, radius)
        lineTo(corner.arcStart.x, corner.arcStart.y)
        arcTo(corner.bounds, corner.startAngle, corner.sweepAngle, false)
        endPoint.set(corner.arcEnd)
    }

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        endPoint.set(x, y)
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x, y)
        endPoint.set(x, y)
    }

    override fun cubicTo(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        x3: Float,
        y3: Float
    ) {
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        endPoint.set(x3, y3)
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        super.quadTo(x1, y1, x2, y2)
        endPoint.set(x2, y2)
    }

    fun addRoundedRect(rectF: RectF) {
        // Under the default winding fill, an area covered by one clockwise and one
        // counter-clockwise rectangle sums to zero and stays unfilled.
        super.addRect(rectF, directions[directionIndex])
        directionIndex = (directionIndex + 1) % directions.size
    }

    override fun reset() {
        super.reset()
        directionIndex = 0
    }

    override fun close() {
        super.close()
        directionIndex = 0
    }
}
