package com.syvonix.lib.applet.main.loader

/**
 * Holds data or an error. Success means only that data is non-null, so any error is ignored when
 * data is present. onSuccess returns this, so calls can be chained.
 */
open class LoadResult<T, E> constructor(val data: T?, val error: E?) {

    fun hasData(): Boolean {
        return data != null
    }

    fun isFailure(): Boolean {
        return !hasData()
    }

    fun onSuccess(block: (T) -> Unit): LoadResult<T, E> {
        if (hasData()) {
            block.invoke(data!!)
        }
        return this
    }

}
