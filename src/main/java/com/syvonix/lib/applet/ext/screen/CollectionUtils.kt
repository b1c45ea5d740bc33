/*
 * Iterates over a snapshot copy, so callbacks may change the original collection without
 * disturbing the loop. In the Safety variant each failure is printed, the element goes to onError,
 * and the loop goes on.
 */
@file:JvmName("CollectionUtils")

package com.syvonix.lib.applet.ext.screen

import java.util.ArrayList

fun <T> Collection<T>.copyForEach(onEach: (T) -> Unit) {
    ArrayList(this).let { list ->
        list.forEach {
            onEach(it)
        }
        list.clear()
    }
}

fun <T> Collection<T>.copyForEachSafety(onEach: (T) -> Unit, onError: (T) -> Unit) {
    ArrayList(this).let { list ->
        list.forEach {
            try {
                onEach(it)
            } catch (tr: Throwable) {
                tr.printStackTrace()
                onError(it)
            }
        }
        list.clear()
    }
}
