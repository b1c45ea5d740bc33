/*
 * Pairs nullable data with a nullable error; onSuccess runs only when data is non-null and returns
 * the same wrapper.
 */
package com.syvonix.lib.applet.main.load

open class ResultWrapper<out T, out E>(
    val data: T?,
    val error: E?
) {

    fun hasData(): Boolean = data != null

    fun isEmpty(): Boolean = data == null

    fun onSuccess(block: (data: T) -> Unit): ResultWrapper<T, E> {
        if (hasData()) block(data!!)
        return this
    }
}
