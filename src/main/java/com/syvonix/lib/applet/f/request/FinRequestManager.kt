package com.syvonix.lib.applet.f.request

import com.syvonix.lib.applet.client.FinAppTrace
import java.util.concurrent.ConcurrentHashMap

/**
 * Coalesces requests by key so only one call runs per key and every queued caller receives its
 * outcome.
 */
class FinRequestManager<T> {

    companion object {
        private const val TAG = "FinRequestManager"
    }

    private val finRequestCache by lazy {
        ConcurrentHashMap<String, MutableList<FinRequest<T>>>()
    }

    fun enqueue(finRequest: FinRequest<T>, request: () -> Unit) {
        val key = finRequest.key
        val isFirst = synchronized(finRequestCache) {
            val finRequests = finRequestCache.getOrPut(key) { mutableListOf() }
            finRequests.add(finRequest)
            finRequests.size == 1
        }
        // Only the first request for a key is actually executed; later ones wait for its result
        if (isFirst) {
            request()
        }
    }

    /**
     * Drops the key so a later enqueue runs again, then delivers value to every queued callback in
     * arrival order, sleeping callbackInterval ms after each when positive.
     */
    fun dispatchSuccess(key: String, value: T, callbackInterval: Long) {
        val finRequests = synchronized(finRequestCache) { finRequestCache.remove(key) }
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequests : $finRequests")
        if (finRequests.isNullOrEmpty()) {
            return
        }

        finRequests.forEach {
            it.callback?.onSuccess(value)
            if (callbackInterval > 0) {
                try {
                    Thread.sleep(callbackInterval)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        finRequests.clear()
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequestCache : $finRequestCache")
    }

    /**
     * Only the failed request gets onError; the others stay queued and the oldest is passed to
     * action to run next.
     */
    fun dispatchFailure(code: Int, error: String, finRequest: FinRequest<T>, action: (FinRequest<T>) -> Unit) {
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure finRequest : $finRequest")

        finRequest.callback?.onError(code, error)

        val key = finRequest.key
        val nextFinRequest = synchronized(finRequestCache) {
            val finRequests = finRequestCache[key]
            FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure finRequests : $finRequests")
            if (finRequests.isNullOrEmpty()) {
                return
            }

            finRequests.remove(finRequest)
            if (finRequests.isEmpty()) {
                finRequestCache.remove(key)
                null
            } else {
                finRequests[0]
            }
        } ?: return
        // Hand the next waiting request over to be executed
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure nextFinRequest : $nextFinRequest")
        action(nextFinRequest)
    }

}
