/*
 * Runs a remote debugging session for the applet by relaying Chrome DevTools Protocol messages
 * between a remote debug server and the WebView DevTools sockets of this process. startDebugging
 * opens the network inspector socket and starts one server WebSocket per URL; the first to open is
 * kept, sends a channel-join message and becomes serverSocket, and the others are cancelled.
 * Server messages of type 0 are routed by their target to the network, dom or runtime socket, and
 * frames from those sockets are wrapped with their target and sent back up. The dom and runtime
 * sockets are attached per page by fetching the DevTools page list and matching a page title to a
 * WebView id. Listener callbacks hop to the main thread before changing the socket fields, but
 * handleServerMessage and the forwarding listeners read those fields on OkHttp threads; a lost or
 * failed server connection stops debugging and offers to exit the applet.
 */
package com.syvonix.lib.applet.remotedebug

import android.os.Process
import android.os.RemoteException
import android.webkit.WebView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.remotedebug.RemoteDebugBootstrap
import com.syvonix.lib.applet.debugger.inspector.protocol.dom.DOMWSRequest
import com.syvonix.lib.applet.remotedebug.json.ObjectMapper
import com.syvonix.lib.applet.websocket.channel.ChannelMessageFactory
import com.syvonix.lib.applet.debugger.remote.model.CDPWSEnvelope
import com.syvonix.lib.applet.debugger.remote.model.CDPWSRequest
import com.syvonix.lib.applet.remotedebug.server.DebugSessionIds
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.main.AppletHolder.AppRuntime
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.utils.ThreadUtils
import com.syvonix.lib.applet.widget.ModalDialog
import com.syvonix.xlog.FLog
import org.json.JSONArray
import org.json.JSONObject
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 远程调试核心流程管理
 *
 * <p>管理 WebSocket 连接和 CDP 消息的双向转发: <br>
 *  - 作为客户端连接调试服务端(serverSocket) <br>
 *  - 连接安卓原生RemoteDebug支持的WebSocket调试服务(networkSocket、domSocket、runtimeSocket) <br>
 *  - 负责调试业务流程 <br>
 *
 */
object RemoteDebugManager {

    private const val TAG = "RemoteDebugManager"

    /**
     * Turns the envelope objects built below into a JSONObject before sending; it is created on
     * first use.
     */
    private val objectMapper by lazy {
        ObjectMapper()
    }

    /**
     * Shared only by the server sockets, which sends a WebSocket ping every 20 seconds; the local
     * DevTools connections use createClient instead, so they get neither these timeouts nor pings.
     */
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build()
    }

    /**
     * Set per session and cleared first thing in stopDebugging, so showExitDialog finds no
     * activity once a session has ended.
     */
    private var currentActivity: FinAppHomeActivity? = null

    /**
     * Guards the public entry points and connectToServerSocket; while it is false, stopDebugging
     * returns at once, so a second stop does nothing.
     */
    private var debugging = false

    /**
     * Assigned in startDebugging before any server socket exists, which is before
     * activateServerSocket or handleServerMessage can read it.
     */
    private lateinit var channelId: String

    /**
     * Makes the WebView debugging flag and the bootstrap run once for the life of this object;
     * stopDebugging never resets it.
     */
    private var initialized = false

    // 连接本地 DevTools 所用的 SocketFactory 与 DNS 解析
    private var socketFactory: DebugDnsSocketFactory? = null

    // 基础调试模块( ServerSocket 尝试连接时列表)
    private val serverSockets = mutableListOf<WebSocket>()

    // 基础调试模块( ServerSocket )
    private var serverSocket: WebSocket? = null

    // 原生网络调试模块
    private var networkSocket: WebSocket? = null

    // 原生 runtime模块
    private var runtimeSocket: WebSocket? = null

    // 原生 dom模块
    private var domSocket: WebSocket? = null

    /**
     * The WebView whose page domSocket was last attached to; closeDomSocket does not clear it,
     * which is why attachDomToPage also checks domSocket.
     */
    private var currentWebViewId: String? = null

    private var pendingDismiss: Runnable? = null
    /**
     * Stops a second exit dialog from stacking on the first; the dialog's dismiss listener resets
     * it.
     */
    private var dialogShowing = false

    // ========================================================================================
    // 公共入口

    fun startDebugging(activity: FinAppHomeActivity, channelId: String?, serverUrls: List<String>?) {
        // Invalid arguments return before any state changes, so a previous session's fields stay
        // as they were.
        if (channelId == null) {
            FLog.e(TAG, "channelId is null!")
            return
        }
        if (serverUrls == null || serverUrls.isEmpty()) {
            FLog.e(TAG, "serverUrls is null or empty!")
            return
        }
        // Must be true before connectToServerSocket runs, since that method returns early
        // otherwise.
        debugging = true
        pendingDismiss?.let {
            ThreadUtils.getMainHandler().removeCallbacks(it)
        }

        currentActivity = activity
        // Stored before the server sockets start, because activateServerSocket sends it in the
        // channel-join message.
        this.channelId = channelId
        // Must be set before connectToNetworkSocket, which builds its URL from socketFactory and
        // does nothing while it is null.
        socketFactory = DebugDnsSocketFactory()

        // 安卓原生 WebSocket 调试模块初始化
        if (!initialized) {
            // Makes WebViews in this process debuggable, which the local DevTools connections
            // opened below depend on.
            WebView.setWebContentsDebuggingEnabled(true)
            RemoteDebugBootstrap.start(activity.applicationContext)
            initialized = true
        }
        // stopDebugging closes the network socket, so every session connects it again.
        connectToNetworkSocket()

        // 连接到调试服务端(先并行发送多个 WebSocket 连接，收到 OPEN 事件后，取消其他连接，仅保留一个)
        serverUrls.forEach {
            // Every URL gets its own connection attempt; they race, and activateServerSocket keeps
            // whichever opens first.
            connectToServerSocket(it)
        }
    }

    /**
     * Ends the session: pending attempts are cancelled without a close handshake, and established
     * sockets are closed with code 1000.
     */
    fun stopDebugging() {
        if (!debugging) {
            return
        }
        // Cleared first so that any disconnect callback arriving after this finds no activity and
        // showExitDialog returns without a dialog.
        currentActivity = null
        // Without a factory, fetchPageList and the connect methods do nothing, so late page-list
        // replies cannot reopen sockets.
        socketFactory = null
        for (socket in serverSockets) {
            FLog.i(TAG, "cancel connecting serverSocket:${socket.request().url()}")
            socket.cancel()
        }
        serverSockets.clear()
        closeNetworkSocket()
        closeDomSocket()
        closeServerSocket()
        closeRuntimeSocket()
        // Set last; while the sockets above are closing, the guards still treat the session as
        // live.
        debugging = false
    }

    /**
     * 打开 runtime 调试
     */
    fun attachRuntimeToPage(webViewId: String) {
        if (!debugging) {
            return
        }
        // Runtime is always reattached: the old socket is closed before the page list is fetched
        // again.
        closeRuntimeSocket()
        fetchPageList(RuntimePageAttacher(webViewId))
    }

    /**
     * 打开 dom 调试
     */
    fun attachDomToPage(webViewId: String) {
        if (!debugging) {
            return
        }
        // Same page and a dom socket already exists, so the attachment and the DOM.documentUpdated
        // notice are not repeated.
        if (webViewId == currentWebViewId && domSocket != null) {
            return
        }
        closeDomSocket()
        fetchPageList(DomPageAttacher(webViewId))
    }

    /**
     * Asks the local DevTools endpoint for its page list and hands the JSON text to callback on
     * OkHttp's callback thread. With no socketFactory nothing is sent and callback is never
     * called.
     */
    private fun fetchPageList(callback: FinSimpleCallback<String>) {
        // Same per-process socket name that connectToPageSocket uses, so both reach one DevTools
        // endpoint.
        val socketName = "webview_devtools_remote_${Process.myPid()}"
        socketFactory?.let { factory ->
            val url = factory.buildUrl(socketName, "json", null, null)
            val request = Request.Builder().url(url).header("Host", "").build()
            // A fresh client per call, routing both socket creation and DNS lookups through the
            // factory.
            val client = createClient(factory)
            client.newCall(request).enqueue(PageListCallback(callback))
        }
    }

    // ========================================================================================
    // 调试会话管理

    /**
     * 连接到调试服务端（S2C Socket）
     */
    private fun connectToServerSocket(url: String) {
        if (!debugging) {
            return
        }
        // Closes an already active server socket so a new round of attempts never leaves two;
        // pending attempts in serverSockets are left alone.
        closeServerSocket()
        FLog.i(TAG, "connectToServerSocket url:$url")
        val request = Request.Builder().url(url).build()
        val webSocket = okHttpClient.newWebSocket(request, ServerSocketListener(url))
        // Tracked as pending; activateServerSocket and ServerSocketListener.onFailure both decide
        // what to do by looking in this list.
        serverSockets += webSocket
    }

    // ServerSocket 打开后取消其他待连接的 socket，并发送连接频道的消息
    private fun activateServerSocket(activeWebSocket: WebSocket) {
        // Only the first socket to open finds itself here, because the list is cleared below.
        // Example: with URLs A and B, A opens and B is cancelled; a queued open for B then finds
        // an empty list and is ignored.
        if (activeWebSocket !in serverSockets) {
            return
        }
        serverSockets.forEach { webSocket ->
            if (webSocket != activeWebSocket) {
                FLog.i(TAG, "cancel connecting serverSocket:${webSocket.request().url()}")
                webSocket.cancel()
            }
        }
        serverSockets.clear()
        // The socket becomes serverSocket only if OkHttp accepts the join message; a refused send
        // counts as a failed connection.
        val channelMessage = ChannelMessageFactory.connectToChannel(channelId)
        val sendResult = activeWebSocket.send(channelMessage)
        FLog.i(TAG, "serverSocket send:$channelMessage \n$sendResult")
        if (sendResult) {
            serverSocket = activeWebSocket
        } else {
            notifyConnectFailed()
        }
    }

    /**
     * Called on the server socket's OkHttp thread. The expected layout is an outer object with
     * type and data, where data holds target and an inner data object. JSONObject throws on text
     * that is not a JSON object, and nothing here catches it.
     */
    private fun handleServerMessage(message: String) {
        val root = JSONObject(message)
        val type = root.optInt("type", -1)
        // Type 0 carries a CDP message to forward and type 2 a channel event; every other type is
        // ignored.
        if (type == 0) {
            // CDP
            val data = root.optJSONObject("data") ?: return
            val body = data.optJSONObject("data") ?: return
            // The inner CDP object is re-serialized and sent unchanged.
            val bodyString = body.toString()
            val target = data.optString("target")
            when (target) {
                "network" -> {
                    // 直接发送给 NetworkSocket
                    val sendResult = networkSocket?.send(bodyString)
                    FLog.i(TAG, "write to networkSocket:$bodyString \n$sendResult")
                }
                "dom" -> {
                    val method = body.optString("method")
                    // Network.* methods are dropped for the dom and runtime pages, so that domain
                    // travels only through networkSocket, matching the filter in
                    // PageSocketListener.
                    if (!method.startsWith("Network.")) {
                        // 跳过 Network 相关方法
                        val sendResult = domSocket?.send(bodyString)
                        FLog.i(TAG, "write to domSocket:$bodyString \n$sendResult")
                    }
                }
                "runtime" -> {
                    val method = body.optString("method")
                    if (!method.startsWith("Network.")) {
                        // 跳过 Network 相关方法
                        val sendResult = runtimeSocket?.send(bodyString)
                        FLog.i(TAG, "write to runtimeSocket:$bodyString \n$sendResult")
                    }
                }
            }
        }else if (type == 2) {
            // 频道事件
            val data = root.optJSONObject("data") ?: return
            // Only a peer closing this session's own channel ends it; closures on other channels
            // are ignored.
            if (data.optString("event") == "peerSocketClosed") {
                val peerClosedData = data.optJSONObject("data") ?: return
                val closedChannelId = peerClosedData.optString("channelId")
                if (closedChannelId == channelId) {
                    runOnMainThread {
                        notifyDisconnected()
                    }
                }
            }
        }
    }

    // ========================================================================================
    // 安卓原生 WebSocket 调试

    /**
     * 连接到原生 DevTools Network Socket
     */
    private fun connectToNetworkSocket() {
        // Any earlier network socket is closed first, so at most one is live.
        closeNetworkSocket()
        val inspectorName = DebugSessionIds.createSocketName("_ide_remote")
        // Nothing happens while socketFactory is null, which is why startDebugging creates it
        // before calling this.
        socketFactory?.let { factory ->
            val inspectorUrl = factory.buildUrl(inspectorName, "inspector", null, null)
            FLog.i(TAG, "connectToNetworkSocket")
            val request = Request.Builder().url(inspectorUrl).build()
            val client = createClient(factory)
            // Assigned at once rather than on open, so frames forwarded before the handshake
            // completes are queued by OkHttp instead of dropped.
            networkSocket = client.newWebSocket(request, NetworkSocketListener())
        }
    }

    /**
     * 连接到原生 DevTools dom、runtime Socket
     */
    private fun connectToPageSocket(type: String, pageId: String) {
        // Any type other than runtime is treated as dom.
        val socketType = if (type == "runtime") "runtimeSocket" else "domSocket"
        val socketName = "webview_devtools_remote_${Process.myPid()}"
        socketFactory?.let { factory ->
            val socketUrl = factory.buildUrl(socketName, "devtools", "page", pageId)
            FLog.i(TAG, "connectToSocket($type) pageId=$pageId")
            val request = Request.Builder().url(socketUrl).build()
            val client = createClient(factory)
            val socket = client.newWebSocket(request, PageSocketListener(socketType, type))
            // Stored before the socket opens; the matching close method is what replaces or clears
            // it.
            if (type == "runtime") {
                runtimeSocket = socket
            } else {
                domSocket = socket
            }
        }
    }

    /**
     * Each close method sends normal closure code 1000 and nulls the field, so the field only
     * refers to a socket this object still uses.
     */
    private fun closeServerSocket() {
        serverSocket?.close(1000, "close")
        serverSocket = null
    }

    private fun closeNetworkSocket() {
        networkSocket?.close(1000, "close")
        networkSocket = null
    }

    private fun closeRuntimeSocket() {
        runtimeSocket?.close(1000, "close")
        runtimeSocket = null
    }

    private fun closeDomSocket() {
        domSocket?.close(1000, "close")
        domSocket = null
    }

    // /////////////////////////////////////////////////////////////////////////
    // Notify

    /**
     * 连接调试服务端失败/断开时停止调试并弹窗提示，确认后退出小程序
     */
    private fun showExitDialog(title: String) {
        // No activity means the session has already ended, so no dialog is shown.
        val activity = currentActivity ?: return
        if (dialogShowing) {
            return
        }
        dialogShowing = true
        // activity was captured above, because stopDebugging clears currentActivity; later
        // disconnect notices in this session therefore return at the first check.
        stopDebugging()
        val dialog = ModalDialog(activity)
        dialog.setTitleText(title)
        dialog.setMessage("确定退出小程序？")
        // Confirm exits the applet; cancel only closes the dialog, and debugging stays stopped.
        dialog.setRightButton(R.string.fin_applet_confirm, ConfirmExitListener(activity))
        dialog.setLeftButton(R.string.fin_applet_cancel, null)
        dialog.setOnDismissListener { dialogShowing = false }
        // Not cancelable, so the user must pick one of the two buttons.
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun notifyConnectFailed() {
        showExitDialog("远程调试连接失败，请检查网络后重试")
    }

    private fun notifyDisconnected() {
        showExitDialog("远程调试连接已断开")
    }

    /**
     * dom Socket 连接后，通知调试服务端 DOM 文档已更新
     */
    private fun notifyDomDocumentUpdated() {
        // Builds a DOM.documentUpdated event with target dom and sends it to the server; it is
        // skipped if serverSocket is still null.
        FLog.i(TAG, "notifyDomDocumentUpdated")
        val cdpRequest = CDPWSRequest(CDPWSEnvelope(
                "dom",
                DOMWSRequest(null, "DOM.documentUpdated", null)
        ))
        // Conversion to JSONObject gives the same wire shape the listeners use for forwarded
        // frames.
        val objectMessage = objectMapper.convertValue(cdpRequest, JSONObject::class.java).toString()

        // 通过 serverSocket 发送给调试服务端
        val sendResult = serverSocket?.send(objectMessage)
        FLog.i(TAG, "sent to server:$objectMessage \n$sendResult")
    }

    // ========================================================================================
    // 线程与客户端

    private fun runOnMainThread(block: () -> Unit) {
        // Off the main thread the block is posted; on it the block runs inline, before the caller
        // continues.
        if (Thread.currentThread() != ThreadUtils.getMainHandler().looper.thread) {
            ThreadUtils.getMainHandler().post {
                block()
            }
            return
        }
        block()
    }

    private fun createClient(socketFactory: DebugDnsSocketFactory): OkHttpClient {
        // Routes socket creation and DNS lookups through the debug factory for local DevTools
        // connections.
        return OkHttpClient.Builder()
                .socketFactory(socketFactory)
                .dns(socketFactory)
                .build()
    }

    // ========================================================================================
    // 静态内部类

    private class DomPageAttacher(private val webViewId: String) : FinSimpleCallback<String>() {
        /**
         * Runs on OkHttp's callback thread. The first page whose title equals webViewId supplies
         * the page id. Example: for [{title w1, id A}, {title w2, id B}] and webViewId w2, page B
         * is connected as dom. If no title matches, nothing is attached.
         */
        override fun onSuccess(result: String) {
            val array = JSONArray(result)
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                if (item.optString("title") == webViewId) {
                    // Connecting, recording the WebView id and notifying the server share one
                    // main-thread block, so currentWebViewId is only set together with a new
                    // domSocket.
                    runOnMainThread {
                        connectToPageSocket("dom", item.optString("id"))
                        currentWebViewId = webViewId
                        notifyDomDocumentUpdated()
                    }
                    return
                }
            }
        }
    }

    private class NetworkSocketListener : WebSocketListener() {
        /**
         * Open, binary frames, closing, closed and failure are only logged; the field is not
         * cleared or reconnected here.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) {
            FLog.i(TAG, "networkSocket onOpen")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            FLog.i(TAG, "networkSocket onMessage:$text")
            // Every text frame is wrapped with target network; unlike the page sockets, nothing is
            // filtered.
            val cdpMessage = CDPWSRequest(CDPWSEnvelope(
                    "network",
                    JSONObject(text)
            ))
            val objectMessage = objectMapper.convertValue(cdpMessage, JSONObject::class.java).toString()

            // 通过 serverSocket 发送给调试服务端
            val sendResult = serverSocket?.send(objectMessage)
            FLog.i(TAG, "sent to server:$objectMessage \n$sendResult")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            FLog.i(TAG, "networkSocket onMessage bytes:$bytes")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "networkSocket onClosing code:$code, reason:$reason")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "networkSocket onClosed code:$code, reason:$reason")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            FLog.e(TAG, "networkSocket onFailure error:$t, response:$response")
        }
    }

    private class RuntimePageAttacher(private val webViewId: String) : FinSimpleCallback<String>() {
        /**
         * Same title matching as DomPageAttacher, but it only connects the runtime socket:
         * currentWebViewId is untouched and the server is not notified.
         */
        override fun onSuccess(result: String) {
            val array = JSONArray(result)
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                if (item.optString("title") == webViewId) {
                    runOnMainThread {
                        connectToPageSocket("runtime", item.optString("id"))
                    }
                    break
                }
            }
        }
    }

    /*
        WebSocket 连接调试服务端
     */
    private class ServerSocketListener(private val url: String) : WebSocketListener() {
        // ServerSocket
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Activation runs on the main thread, so serverSockets and serverSocket are changed
            // there rather than on OkHttp threads.
            FLog.i(TAG, "serverSocket onOpen")
            runOnMainThread {
                activateServerSocket(webSocket)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            FLog.i(TAG, "serverSocket onMessage:$text")
            // Handled directly on OkHttp's reader thread.
            handleServerMessage(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            FLog.i(TAG, "serverSocket onMessage bytes:$bytes")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "serverSocket onClosing code:$code, reason:$reason")
            // Clears the active server socket and reports a disconnect; after stopDebugging the
            // report shows nothing because currentActivity is null.
            runOnMainThread {
                closeServerSocket()
                notifyDisconnected()
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "serverSocket onClosed code:$code, reason:$reason")
            // Repeats the onClosing handling; the dialogShowing flag and the cleared activity keep
            // this from showing a second dialog.
            runOnMainThread {
                closeServerSocket()
                notifyDisconnected()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            FLog.e(TAG, "serverSocket:$url onFailure error:$t, response:$response")
            // While no socket is active, only a failure of the last pending attempt counts.
            // Example: with three URLs, two failures shrink the list from 3 to 1 with no dialog,
            // and the third failure empties it and reports a failed connection.
            runOnMainThread {
                // 连接失败先移除出待连接列表
                if (serverSocket == null) {
                    // serverSocket 尝试连接中
                    serverSockets.remove(webSocket)
                    if (serverSockets.isEmpty()) {
                        notifyConnectFailed()
                    }
                } else if (webSocket == serverSocket) {
                    // serverSocket 已经建立，断开后提示
                    closeServerSocket()
                    notifyDisconnected()
                }
            }
        }
    }

    /*
        WebSocket 连接原生 DevTools 页面(dom/runtime)
     */
    private class PageSocketListener(
            private val socketName: String,
            private val target: String) : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            FLog.i(TAG, "$socketName onOpen")
        }

        /**
         * Frames arrive on OkHttp's reader thread. Network.* events are dropped; all other frames,
         * including replies that carry no method field, are wrapped with this socket's target and
         * sent to the server.
         */
        override fun onMessage(webSocket: WebSocket, text: String) {
            FLog.i(TAG, "$socketName onMessage:$text")
            val message = JSONObject(text)
            val method = message.optString("method")
            if (!method.startsWith("Network.")) {
                // 跳过 Network 相关方法，其余发送给调试服务端
                val cdpRequest = CDPWSRequest(CDPWSEnvelope(target, message))
                val objectMessage = objectMapper.convertValue(cdpRequest, JSONObject::class.java).toString()
                // 通过 serverSocket 发送
                val sendResult = serverSocket?.send(objectMessage)
                FLog.i(TAG, "sent to server:$objectMessage \n$sendResult")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            FLog.i(TAG, "$socketName onMessage bytes:$bytes")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "$socketName onClosing code:$code, reason:$reason")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            FLog.i(TAG, "$socketName onClosed code:$code, reason:$reason")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // An EOFException is treated as the page closing the connection and logged at info
            // level instead of as an error.
            if (t is EOFException) {
                FLog.i(TAG, "${socketName} onFailure(EOF close)")
                return
            }
            FLog.e(TAG, "${socketName} onFailure error:$t, response:$response")
        }

    }

    private class PageListCallback(
            private val callback: FinSimpleCallback<String>) : Callback {

        override fun onResponse(call: Call, response: Response) {
            // An empty or absent body is reported as error code 0; any other body is passed on to
            // the attacher unparsed.
            val body = response.body()?.string()
            if (body == null || body.isEmpty()) {
                callback.onError(0, "json is null or empty")
                return
            }
            callback.onSuccess(body)
        }

        override fun onFailure(call: Call, e: IOException) {
            // Transport failures reach the attacher as error code 0 with the exception text.
            FLog.e(TAG, "getDebugPageList onFailure error:$e")
            callback.onError(0, e.toString())
        }
    }

    private class ConfirmExitListener(private val activity: FinAppHomeActivity) :
            ModalDialog.ConfirmListener {

        override fun onConfirm(input: String?, isInput: Boolean) {
            // Waits 250 ms before closing the applet, then a further 1000 ms before asking through
            // invokeAidlServerApi to finish the running applet for the current app id; a
            // RemoteException there is only printed.
            ThreadUtils.getMainHandler().postDelayed({
                activity.closeApplet()
                ThreadUtils.getMainHandler().postDelayed({
                    activity.invokeAidlServerApi("finishRunningApplet") {
                        try {
                            it.finishRunningApplet(AppRuntime.getAppId())
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                }, 1000)
            }, 250)
        }

    }

}
