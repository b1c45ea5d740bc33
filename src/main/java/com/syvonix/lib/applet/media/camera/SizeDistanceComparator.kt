/*
 * Ranks IndexedSize candidates ascending by (shorter side − minSide + 1) × longer side, so sizes
 * just above minSide sort first; any other type fails the cast.
 */
package com.syvonix.lib.applet.media.camera

internal class SizeDistanceComparator<T>(
    private val minSide: Int
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        o1 as IndexedSize
        o2 as IndexedSize
        val r1 = Math.min(o1.width, o1.height).let { (it - minSide + 1) * Math.max(o1.width, o1.height) }
        val r2 = Math.min(o2.width, o2.height).let { (it - minSide + 1) * Math.max(o2.width, o2.height) }
        return r1.compareTo(r2)
    }
}
