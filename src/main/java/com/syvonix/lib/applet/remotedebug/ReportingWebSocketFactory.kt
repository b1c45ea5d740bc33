/*
 * Wraps OkHttp WebSocket creation so that traffic is reported to the NetworkEventReporterImpl
 * singleton. newWebSocket takes a fresh request id, opens the real socket with a listener wrapper
 * and returns a socket wrapper. Both wrappers are tagged with that id so sent and received frames
 * line up. Every report depends on reporter.isEnabled, checked again at each event.
 */
package com.syvonix.lib.applet.remotedebug

import com.syvonix.lib.applet.remotedebug.inspector.network.NetworkEventReporterImpl
import com.syvonix.lib.applet.remotedebug.inspector.network.SimpleBinaryInspectorWebSocketFrame
import com.syvonix.lib.applet.remotedebug.inspector.network.SimpleTextInspectorWebSocketFrame
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class ReportingWebSocketFactory(private val httpClient: OkHttpClient) :
    WebSocket.Factory {
    private val reporter = NetworkEventReporterImpl.get()

    /**
     * The caller's listener gets events through ReportingListener, and the caller holds
     * ReportingWebSocket. The callbacks receive the socket made by httpClient, not this wrapper.
     */
    override fun newWebSocket(request: Request, listener: WebSocketListener): WebSocket {
        val requestId = reporter.nextRequestId()
        val reportingListener = ReportingListener(listener, requestId)
        val socket = httpClient.newWebSocket(request, reportingListener)
        return ReportingWebSocket(socket, requestId)
    }

    inner class ReportingWebSocket(private val wrappedSocket: WebSocket, private val requestId: String) :
        WebSocket {
        private val reporter = NetworkEventReporterImpl.get()

        /**
         * The frame is reported before it is handed to the wrapped socket, and the wrapped
         * socket's result is returned as is.
         */
        override fun send(text: String): Boolean {
            if (reporter.isEnabled) {
                // outgoing frame
                reporter.webSocketFrameSent(SimpleTextInspectorWebSocketFrame(requestId, text))
            }
            return wrappedSocket.send(text)
        }

        override fun send(bytes: ByteString): Boolean {
            if (reporter.isEnabled) {
                reporter.webSocketFrameSent(SimpleBinaryInspectorWebSocketFrame(requestId, bytes.toByteArray()))
            }
            return wrappedSocket.send(bytes)
        }

        /**
         * close, cancel, request and queueSize only delegate. Closure is reported later, from
         * onClosed.
         */
        override fun close(code: Int, reason: String?): Boolean {
            return wrappedSocket.close(code, reason)
        }

        override fun cancel() {
            wrappedSocket.cancel()
        }

        override fun request(): Request {
            return wrappedSocket.request()
        }

        override fun queueSize(): Long {
            return wrappedSocket.queueSize()
        }
    }

    inner class ReportingListener(private val listener: WebSocketListener, private val requestId: String) :
        WebSocketListener() {

        /**
         * Each callback delegates to the caller's listener first and reports afterwards. The
         * socket is reported as created on open, using the URL of its request.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) {
            listener.onOpen(webSocket, response)
            if (reporter.isEnabled) {
                reporter.webSocketCreated(requestId, webSocket.request().url().toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            listener.onMessage(webSocket, text)
            if (reporter.isEnabled) {
                // incoming frame
                reporter.webSocketFrameReceived(SimpleTextInspectorWebSocketFrame(requestId, text))
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            listener.onMessage(webSocket, bytes)
            if (reporter.isEnabled) {
                reporter.webSocketFrameReceived(SimpleBinaryInspectorWebSocketFrame(requestId, bytes.toByteArray()))
            }
        }

        /**
         * t.message can be null and is passed on as given.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            listener.onFailure(webSocket, t, response)
            if (reporter.isEnabled) {
                reporter.webSocketFrameError(requestId, t.message)
            }
        }

        /**
         * onClosing is forwarded without a report.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            listener.onClosing(webSocket, code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            listener.onClosed(webSocket, code, reason)
            if (reporter.isEnabled) {
                reporter.webSocketClosed(requestId)
            }
        }
    }
}
