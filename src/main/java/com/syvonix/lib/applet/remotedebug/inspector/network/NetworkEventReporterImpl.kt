/*
 * A single process-wide instance holds the peers that enabled the Network domain. Callers such as
 * ApiInterceptor call the event methods, and each builds its params around a request id and a
 * timestamp. The event is then broadcast as one {"method","params"} text message to all current
 * peers, and ids from nextRequestId tie together the events of one request.
 */
package com.syvonix.lib.applet.remotedebug.inspector.network

import com.syvonix.lib.applet.remotedebug.server.InspectorPeer
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

/**
 * Sends Network-domain events to every inspector peer that enabled the domain. Reporting is on
 * only while at least one peer has it enabled.
 */
class NetworkEventReporterImpl private constructor() {

    /**
     * Copy-on-write, so send can iterate while peers are added or removed on other threads; adding
     * a peer twice keeps one entry.
     */
    private val peers = CopyOnWriteArraySet<InspectorPeer>()
    /**
     * Ids count up from "0"; past Int.MAX_VALUE they wrap to negative numbers.
     */
    private val nextId = AtomicInteger()

    /**
     * ApiInterceptor checks this before each request, so reporting starts with the first added
     * peer and stops once the last is removed.
     */
    val isEnabled: Boolean
        get() = peers.isNotEmpty()

    fun addPeer(peer: InspectorPeer) {
        peers.add(peer)
    }

    fun removePeer(peer: InspectorPeer) {
        peers.remove(peer)
    }

    fun nextRequestId(): String = nextId.getAndIncrement().toString()

    /**
     * A socket to [url] was opened.
     */
    fun webSocketCreated(requestId: String, url: String) {
        send("Network.webSocketCreated", JSONObject().put("requestId", requestId).put("url", url))
    }

    /**
     * A frame was sent.
     */
    fun webSocketFrameSent(frame: InspectorWebSocketFrame) {
        sendFrame("Network.webSocketFrameSent", frame)
    }

    /**
     * A frame was received.
     */
    fun webSocketFrameReceived(frame: InspectorWebSocketFrame) {
        sendFrame("Network.webSocketFrameReceived", frame)
    }

    /**
     * The socket failed.
     */
    fun webSocketFrameError(requestId: String, errorMessage: String?) {
        send("Network.webSocketFrameError", event(requestId).put("errorMessage", errorMessage ?: ""))
    }

    /**
     * The socket was closed.
     */
    fun webSocketClosed(requestId: String) {
        send("Network.webSocketClosed", event(requestId))
    }

    fun requestWillBeSent(requestId: String, url: String, method: String, headers: Map<String, String>) {
        val request = JSONObject().put("url", url).put("method", method).put("headers", JSONObject(headers))
        // Every HTTP request is reported with type XHR, whatever issued it.
        send("Network.requestWillBeSent", event(requestId).put("request", request).put("type", "XHR"))
    }

    fun responseReceived(requestId: String, url: String, status: Int, statusText: String, headers: Map<String, String>, mimeType: String?) {
        val response = JSONObject().put("url", url).put("status", status).put("statusText", statusText)
            .put("headers", JSONObject(headers)).put("mimeType", mimeType ?: "")
        send("Network.responseReceived", event(requestId).put("response", response).put("type", "XHR"))
    }

    fun loadingFinished(requestId: String, encodedDataLength: Long) {
        send("Network.loadingFinished", event(requestId).put("encodedDataLength", encodedDataLength))
    }

    fun loadingFailed(requestId: String, errorText: String?) {
        send("Network.loadingFailed", event(requestId).put("errorText", errorText ?: ""))
    }

    private fun sendFrame(method: String, frame: InspectorWebSocketFrame) {
        // Frames are always reported unmasked; payloadData is the frame's own text or its Base64
        // form.
        val response = JSONObject().put("opcode", frame.opcode).put("mask", false).put("payloadData", frame.payloadData)
        send(method, event(frame.requestId).put("response", response))
    }

    private fun event(requestId: String): JSONObject {
        // Seconds since the epoch as a fraction, taken when the event is built: 1500 ms gives 1.5.
        return JSONObject().put("requestId", requestId).put("timestamp", System.currentTimeMillis() / 1000.0)
    }

    private fun send(method: String, params: JSONObject) {
        // Skips building the message string when no peer listens.
        if (peers.isEmpty()) {
            return
        }
        val message = JSONObject().put("method", method).put("params", params).toString()
        peers.forEach { it.send(message) }
    }

    companion object {
        /**
         * Created on the first get() and shared by every caller in the process.
         */
        private val instance by lazy { NetworkEventReporterImpl() }

        @JvmStatic
        fun get(): NetworkEventReporterImpl = instance
    }
}
