/*
 * Iterates a snapshot copy, so the callback may change the original collection mid-loop.
 */
@file:JvmName("CollectionsKt2")

package com.syvonix.lib.applet.ui

inline fun <T> Collection<T>.copyForEach(onEach: T.() -> Unit) {
    val cache: ArrayList<T> = ArrayList(this)
    for (element: T in cache) {
        element.onEach()
    }
    cache.clear()
}

inline fun <T> Collection<T>.copyForEachSafety(onEach: T.() -> Unit, onError: (T) -> Unit) {
    val cache: ArrayList<T> = ArrayList(this)
    for (element: T in cache) {
        try {
            element.onEach()
        } catch (e: Throwable) {
            // Any Throwable is printed and passed to onError with its element, then the loop
            // continues.
            e.printStackTrace()
            onError(element)
        }
    }
    cache.clear()
}
