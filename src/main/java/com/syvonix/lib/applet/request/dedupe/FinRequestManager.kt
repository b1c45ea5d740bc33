/*
 * Deduplicates requests that share a key. enqueueRequest lists each request under its key and runs
 * the network call only for the first; onRequestSuccess hands the result to every waiter and drops
 * the key; onRequestFailure reports the error to the failed request and passes the next waiter to
 * an action for another attempt. The map is guarded by synchronized(this), while callbacks run
 * outside the lock.
 */
package com.syvonix.lib.applet.request.dedupe

import com.syvonix.lib.applet.client.FinAppTrace

class FinRequestManager<T> {

    companion object {

        private const val TAG = "FinRequestManager"

    }

    /**
     * Per-key waiting list; its first element is the request whose call is in flight.
     */
    private val finRequestCache by lazy {
        HashMap<String, MutableList<FinRequest<T>>>()
    }

    // Only the first request queued for a key is actually sent; later ones wait for its result.
    fun enqueueRequest(finRequest: FinRequest<T>, request: () -> Unit) {
        val key = finRequest.key
        var isEmpty = false
        synchronized(this) {
            val finRequests = finRequestCache.getOrPut(key) {
                mutableListOf()
            }
            // Checked inside the lock so only one caller per key sees an empty list and starts the
            // call.
            isEmpty = finRequests.isEmpty()
            finRequests.add(finRequest)
        }

        if (isEmpty) {
            request.invoke()
        }
    }

    /**
     * sleep, when positive, pauses the calling thread after each waiter's callback.
     */
    fun onRequestSuccess(finRequest: FinRequest<T>, data: T, sleep: Long = 0) {
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequest : $finRequest")
        val key = finRequest.key
        val finRequests = synchronized(this) {
            val result = finRequestCache[key]
            FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequests : $result")
            result?.let {
                if (it.isNotEmpty()) {
                    it.remove(finRequest)
                }
            }
            // Dropping the key first means requests enqueued from now on start a fresh call
            // instead of joining this finished one.
            finRequestCache.remove(key)
            FinAppTrace.d(TAG, "onRequestWithoutDuplicateSuccess finRequestCache : $finRequestCache")
            result
        }

        // finRequest was removed from the list above, so it is not called twice.
        finRequest.callback?.onSuccess(data)
        finRequests?.forEach { req ->
            req.callback?.onSuccess(data)
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        finRequests?.clear()
    }

    fun onRequestFailure(
        code: Int,
        error: String,
        finRequest: FinRequest<T>,
        action: (FinRequest<T>) -> Unit
    ) {
        FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure finRequest : $finRequest")
        val key = finRequest.key
        // Example: list [A, B, C] and A fails; A gets onError, the list becomes [B, C], and action
        // receives B, which stays queued under the key.
        val nextFinRequest = synchronized(this) {
            val finRequests = finRequestCache[key]
            FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure finRequests : $finRequests")
            finRequests?.let {
                if (it.isNotEmpty()) {
                    it.remove(finRequest)
                }
            }
            // No waiters left, so the key is dropped and the next enqueue starts a new call.
            if (finRequests.isNullOrEmpty()) {
                finRequestCache.remove(key)
                null
            } else {
                val nextFinRequest = finRequests[0]
                FinAppTrace.d(TAG, "onRequestWithoutDuplicateFailure nextFinRequest : $nextFinRequest")
                nextFinRequest
            }
        }

        finRequest.callback?.onError(
            code,
            error
        )
        nextFinRequest?.let {
            action.invoke(it)
        }
    }

}
