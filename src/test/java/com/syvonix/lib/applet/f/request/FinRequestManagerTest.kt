/*
 * Checks that FinRequestManager groups FinRequests by key. The first enqueue under a key runs its
 * start block, and later ones only wait. A success is delivered to every waiter. On a failure,
 * only the failed request hears the error, and the next waiter is handed back so it can run. Once
 * the key is settled, a fresh enqueue starts a new run.
 */
package com.syvonix.lib.applet.f.request

import com.syvonix.lib.applet.interfaces.FinCallback
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One network call per key, its outcome handed to every caller queued under the key. */
@RunWith(RobolectricTestRunner::class)
class FinRequestManagerTest {

    /**
     * Records each callback as "ok:<result>" or "err:<code>", so each caller's outcomes can be
     * compared by kind and order.
     */
    private class Recorder : FinCallback<String> {
        val events = mutableListOf<String>()
        override fun onSuccess(result: String) { events += "ok:$result" }
        override fun onError(code: Int, error: String?) { events += "err:$code" }
    }

    private val manager = FinRequestManager<String>()
    private val request = Request.Builder().url("http://127.0.0.1/a.zip").build()
    private val first = Recorder()
    private val second = Recorder()
    private val firstRequest = FinRequest("a", request, first)
    /**
     * Both requests share key "a" and the same OkHttp request; only their callbacks differ.
     */
    private val secondRequest = FinRequest("a", request, second)

    @Test
    fun requestsUnderOneKeyRunOnceAndAllGetTheResult() {
        var runs = 0
        manager.enqueue(firstRequest) { runs++ }
        manager.enqueue(secondRequest) { runs++ }
        manager.dispatchSuccess("a", "file", 0)
        assertEquals(1, runs)
        assertEquals(listOf("ok:file"), first.events)
        assertEquals(listOf("ok:file"), second.events)
    }

    @Test
    fun afterAFailureTheNextWaiterRunsAndGetsItsResult() {
        manager.enqueue(firstRequest) {}
        manager.enqueue(secondRequest) {}
        var retried: FinRequest<String>? = null
        // The failed request alone gets err:-2, and secondRequest is handed to the retry lambda
        // instead of failing with it.
        manager.dispatchFailure(-2, "down", firstRequest) { retried = it }
        assertEquals(secondRequest, retried)
        manager.dispatchSuccess("a", "file", 0)
        assertEquals(listOf("err:-2"), first.events)
        assertEquals(listOf("ok:file"), second.events)
        var runs = 0
        // After the success, key "a" has no queue, so this new request starts its own run.
        manager.enqueue(FinRequest("a", request, Recorder())) { runs++ }
        assertEquals(1, runs)
    }
}
