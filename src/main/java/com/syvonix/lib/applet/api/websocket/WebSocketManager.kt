/*
 * Keeps the WebSocketTask instances of one applet, looked up by socketId, and runs connect, close
 * and send requests against them. It also passes each task's events to the activity's subscribe
 * handler as JSON. The public request methods return null on success or an error message string.
 * Each event callback is posted through runOnUiThread, so the onClose, onError and onRemoved of
 * one failure run on the UI thread in that order. A ClosedBean stored with putBean replaces the
 * code and reason sent with onSocketClose and stops onSocketError for that socket, until onRemoved
 * or closeAll discards it.
 */
package com.syvonix.lib.applet.api.websocket

import okio.ByteString
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class WebSocketManager(private val activity: FinAppHomeActivity) : WebSocketTask.Callback {

    /**
     * Created only on first access through tasks, so a manager that never connects allocates no
     * list.
     */
    private val taskList = lazy(ClientListFactory)

    /**
     * Close details recorded per socketId by putBean; onClose and onError read them, and onRemoved
     * and closeAll remove them.
     */
    private val beanMap = ConcurrentHashMap<String, ClosedBean>()

    private val tasks: MutableList<WebSocketTask>
        get() = taskList.value

    private fun removeClosedBean(socketId: String) {
        beanMap.remove(socketId)
    }

    /**
     * Falls back to code 1000 with an empty reason when nothing is stored; onClose calls it only
     * after hasClosedBean has confirmed an entry.
     */
    private fun findBean(socketId: String): ClosedBean {
        return beanMap[socketId] ?: ClosedBean(1000, "")
    }

    private fun hasClosedBean(socketId: String): Boolean {
        return beanMap.containsKey(socketId)
    }

    fun putBean(socketId: String, bean: ClosedBean) {
        beanMap[socketId] = bean
    }

    /**
     * An existing task with this socketId is taken out of the list and its current socket closed,
     * then that same task object opens a new socket; a task is listed only when connect returns no
     * message, and that message goes back to the caller.
     */
    fun connect(socketId: String, url: String, header: JSONObject?, protocols: List<String>?, timeout: Long?): String? {
        var task = tasks.firstOrNull { it.socketId == socketId }
        if (task == null) {
            task = WebSocketTask(socketId, this)
        } else {
            tasks.remove(task)
            task.close(1000, "close last webSocket(socketId=$socketId) when createSocketTask")
        }
        val message = task.connect(url, header, protocols, timeout)
        if (message == null) {
            tasks.add(task)
        }
        return message
    }

    /**
     * The task is taken out of the list before closing, so it is gone even when close reports
     * failure; an unknown socketId yields a not-found message.
     */
    fun close(socketId: String, code: Int, reason: String?): String? {
        val task = tasks.firstOrNull { it.socketId == socketId }
        if (task != null) {
            tasks.remove(task)
            val result = task.close(code, reason)
            if (!result) {
                return "failed to close"
            }
        } else {
            return "WebSocket with socketId $socketId does not exist"
        }
        return null
    }

    /**
     * Returns null when the task accepts the text, "failed to send" when it refuses it, and a
     * not-found message when no task has this socketId.
     */
    fun sendText(socketId: String, data: String): String? {
        val task = tasks.firstOrNull { it.socketId == socketId }
        if (task != null) {
            val result = task.sendText(data)
            if (!result) {
                return "failed to send"
            }
        } else {
            return "WebSocket with socketId $socketId does not exist"
        }
        return null
    }

    /**
     * Same result rules as sendText, for a binary frame.
     */
    fun sendBytes(socketId: String, data: ByteString): String? {
        val task = tasks.firstOrNull { it.socketId == socketId }
        if (task != null) {
            val result = task.sendBytes(data)
            if (!result) {
                return "failed to send"
            }
        } else {
            return "WebSocket with socketId $socketId does not exist"
        }
        return null
    }

    override fun onOpen(socketId: String, header: JSONObject) {
        activity.runOnUiThread {
            val jsonData = JSONObject()
            jsonData.put("socketId", socketId)
            jsonData.put("header", header)
            activity.notifyServiceSubscribeHandler(
                "onSocketOpen",
                jsonData.toString(),
                WebSocketModule.WEBSOCKET_WEBVIEW_ID
            )
        }
    }

    /**
     * A stored ClosedBean wins over the code and reason from the socket; for example, after
     * putBean(id, ClosedBean(4000, "x")) an abnormal 1006 close is reported with code 4000 and
     * reason "x".
     */
    override fun onClose(socketId: String, code: Int, reason: String?) {
        activity.runOnUiThread {
            val jsonData = JSONObject()
            jsonData.put("socketId", socketId)
            if (hasClosedBean(socketId)) {
                val bean = findBean(socketId)
                jsonData.put("code", bean.code)
                jsonData.put("reason", bean.reason)
            } else {
                jsonData.put("code", code)
                jsonData.put("reason", reason)
            }
            activity.notifyServiceSubscribeHandler(
                "onSocketClose",
                jsonData.toString(),
                WebSocketModule.WEBSOCKET_WEBVIEW_ID
            )
        }
    }

    override fun onError(socketId: String, errCode: Int, errMsg: String) {
        activity.runOnUiThread {
            val jsonValue = JSONObject()
                .put("socketId", socketId)
                .put("errCode", errCode)
                .put("errMsg", errMsg)
            // Sent only when no ClosedBean is stored. The payload carries the socketId.
            if (!hasClosedBean(socketId)) {
                activity.notifyServiceSubscribeHandler(
                    "onSocketError",
                    jsonValue.toString(),
                    WebSocketModule.WEBSOCKET_WEBVIEW_ID
                )
            }
        }
    }

    /**
     * Posted after the onClose and onError posts of the same failure, so those still see the
     * stored bean before it is dropped.
     */
    override fun onRemoved(socketId: String) {
        activity.runOnUiThread {
            removeClosedBean(socketId)
        }
    }

    override fun onMessage(socketId: String, data: String) {
        activity.runOnUiThread {
            val jsonData = JSONObject()
            jsonData.put("socketId", socketId)
            jsonData.put("data", data)
            activity.notifyServiceSubscribeHandler(
                "onSocketMessage",
                jsonData.toString(),
                WebSocketModule.WEBSOCKET_WEBVIEW_ID
            )
        }
    }

    /**
     * Binary frames go out as Base64 text, flagged by isBase64.
     */
    override fun onMessage(socketId: String, data: ByteString) {
        activity.runOnUiThread {
            val jsonData = JSONObject()
            jsonData.put("socketId", socketId)
            jsonData.put("data", data.base64())
            jsonData.put("isBase64", true)
            activity.notifyServiceSubscribeHandler(
                "onSocketMessage",
                jsonData.toString(),
                WebSocketModule.WEBSOCKET_WEBVIEW_ID
            )
        }
    }

    /**
     * Closes every listed socket with code 1000, then empties the task list and all stored beans;
     * listener events that arrive afterwards still reach this manager's callbacks.
     */
    fun closeAll() {
        tasks.forEach { it.close(1000, "applet destroy") }
        tasks.clear()
        beanMap.clear()
    }

}
