/*
 * Manages the video players of one page, each keyed by its videoPlayerId. Each handler parses the
 * page's JSON params, either into PlayerOptions through Gson or into a JSONObject. It then works
 * on two things: the view kept in playerViews, and the player that PlayerServiceManager holds
 * under pageId and that id. Every result goes back to the page through callback as an errMsg of
 * "event:ok" or "event:fail". setUp must run before any handler, because callback and
 * insertVideoPlayer read pageView and the player lookups need pageId.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ext.screen.dp2pixels
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.pagecore.PageView
import org.json.JSONObject

/**
 * The layer of a page that holds its video components. It answers the page's insertVideoPlayer,
 * updateVideoPlayer, removeVideoPlayer and operateVideoPlayer events: each component gets a
 * DanmuVideoView placed at its position and a PlayerContext from the player service.
 */
internal class VideoPlayerContext(context: Context) : FrameLayout(context) {

    private val gSon = Gson()

    /**
     * lateinit, so a handler that reaches callback or attach before setUp throws instead of
     * failing quietly.
     */
    private lateinit var pageView: PageView
    private lateinit var appConfig: AppConfig

    /** The page's id; the player service keys its players by it and the player id. */
    var pageId: Int = -1
        /**
         * Stays -1 until setUp, so lookups made earlier use -1 as the page key.
         */
        private set

    /**
     * Holds one entry per inserted id until removeVideoPlayer drops it. Insertion order is kept,
     * so pauseAll and resumeAll visit the players in the order they were inserted.
     */
    private val playerViews = LinkedHashMap<String, DanmuVideoView>()

    fun setUp(pageView: PageView, appConfig: AppConfig) {
        this.pageView = pageView
        this.appConfig = appConfig
        this.pageId = pageView.getPageId()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The layer is registered with PlayerWindowManager only while it is attached, and it is
        // removed again on detach.
        PlayerWindowManager.addVpc(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        PlayerWindowManager.removeVpc(this)
    }

    /**
     * The inline view of a player, which takes the player back when fullscreen ends.
     */
    fun getSurface(playerId: String): DanmuVideoView? = playerViews[playerId]

    fun insertVideoPlayer(params: String?, callbackId: String?) {
        // This is null for empty params, for JSON that does not parse, or when videoPlayerId is
        // absent, and each of these reports fail.
        val options = parseOptions(params)
        if (options == null) {
            callback(callbackId, "insertVideoPlayer", false)
            return
        }
        val playerId = options.videoPlayerId
        // A second insert for the same id reuses the existing view, so the view is not added again
        // and keeps the layout from the first insert.
        val view = playerViews[playerId] ?: DanmuVideoView(context).also {
            playerViews[playerId] = it
            addView(it, layoutParamsOf(options))
        }
        // A missing hide counts as visible here.
        view.visibility = if (options.hide == true) View.GONE else View.VISIBLE
        // Success is reported only from inside acquirePlayer's callback, after the player is
        // attached to this view and told to autoplay.
        PlayerServiceManager.acquirePlayer(context, pageId, playerId) { player ->
            player.attach(pageView, view, options)
            player.autoPlay()
            callback(callbackId, "insertVideoPlayer", true)
        }
    }

    fun updateVideoPlayer(params: String?, callbackId: String?) {
        val options = parseOptions(params)
        // The player is looked up only after the params parse. An id that was never inserted, or
        // was already removed, reports fail.
        val player = options?.let { PlayerServiceManager.findPlayer(pageId, it.videoPlayerId) }
        if (options == null || player == null) {
            callback(callbackId, "updateVideoPlayer", false)
            return
        }
        // A missing hide leaves the visibility as it is, unlike insert, where a missing hide means
        // visible.
        options.hide?.let { hide ->
            playerViews[options.videoPlayerId]?.visibility = if (hide) View.GONE else View.VISIBLE
        }
        // Success is reported from the completion callback of setOptions.
        player.setOptions(options) {
            callback(callbackId, "updateVideoPlayer", true)
        }
    }

    fun removeVideoPlayer(params: String?, callbackId: String?) {
        // optString returns "" for a missing key, so a missing id and an empty id both fail the
        // check below.
        val playerId = parseJson(params)?.optString("videoPlayerId")
        if (playerId.isNullOrEmpty()) {
            callback(callbackId, "removeVideoPlayer", false)
            return
        }
        // The view is removed from both the map and the layout. The player is then released and ok
        // is reported, even when no view was stored under the id.
        playerViews.remove(playerId)?.let { removeView(it) }
        PlayerServiceManager.releasePlayer(pageId, playerId)
        callback(callbackId, "removeVideoPlayer", true)
    }

    /**
     * The params carry the player id and the command (type, with its own fields), which the
     * player carries out.
     */
    fun operateVideoPlayer(params: String?, callbackId: String?) {
        val json = parseJson(params)
        val player = json?.optString("videoPlayerId")?.let { PlayerServiceManager.findPlayer(pageId, it) }
        if (json == null || player == null) {
            callback(callbackId, "operateVideoPlayer", false)
            return
        }
        // An exception from the command is logged and reported as fail instead of reaching the
        // page.
        try {
            player.handleJsonCommand(json)
            callback(callbackId, "operateVideoPlayer", true)
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "operateVideoPlayer failed: ${e.message}")
            callback(callbackId, "operateVideoPlayer", false)
        }
    }

    /** The page goes to the background: each playing player pauses if its options ask for it. */
    fun pauseAll() {
        // The flag is set on each player, and only after that is its view told about the pause.
        // The same order is used in resumeAll.
        playerViews.forEach { (playerId, view) ->
            PlayerServiceManager.findPlayer(pageId, playerId)?.putFlag("isActivityPaused", true)
            view.onPagePause()
        }
    }

    fun resumeAll() {
        playerViews.forEach { (playerId, view) ->
            PlayerServiceManager.findPlayer(pageId, playerId)?.putFlag("isActivityPaused", false)
            view.onPageResume()
        }
    }

    private fun parseJson(params: String?): JSONObject? {
        if (params.isNullOrEmpty()) return null
        return try {
            JSONObject(params)
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "bad params $params")
            null
        }
    }

    private fun parseOptions(params: String?): PlayerOptions? {
        if (params.isNullOrEmpty()) return null
        return try {
            // Gson can leave the non-null videoPlayerId null when the JSON lacks it, so this check
            // is needed. For example, {"position":{}} gives null here.
            gSon.fromJson(params, PlayerOptions::class.java)?.takeIf {
                @Suppress("SENSELESS_COMPARISON")
                it.videoPlayerId != null
            }
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "bad params $params")
            null
        }
    }

    /** Position values are in dp; a missing one is 0. */
    private fun layoutParamsOf(options: PlayerOptions): LayoutParams {
        // With no position, the view is 0 by 0 at the top left.
        val position = options.position
        return LayoutParams(
            position?.width?.dp2pixels(context) ?: 0,
            position?.height?.dp2pixels(context) ?: 0
        ).apply {
            leftMargin = position?.left?.dp2pixels(context) ?: 0
            topMargin = position?.top?.dp2pixels(context) ?: 0
        }
    }

    private fun callback(callbackId: String?, event: String, success: Boolean) {
        // For example, a successful update sends {"errMsg":"updateVideoPlayer:ok"}.
        val result = JSONObject().put("errMsg", "$event:${if (success) "ok" else "fail"}").toString()
        pageView.invokeCallbackHandler(callbackId, result)
    }

    companion object {
        private const val TAG = "VideoPlayerContext"
    }
}
