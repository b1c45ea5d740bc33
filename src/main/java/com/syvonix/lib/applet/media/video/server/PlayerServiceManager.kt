/*
 * Connects the client side to PlayerService and caches one PlayerContext per pageId and playerId.
 * Requests made before the service is connected are queued in pendingActions; the first one binds
 * and starts the service, and onServiceConnected runs the queue. After connecting, a heart-beat
 * thread calls heartBeat on the service every 3 seconds, with the first call after 15 seconds. If
 * the service dies, the main thread stops the beat, drops the cached contexts and clears player,
 * so the next request binds again.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.RemoteException
import com.syvonix.lib.applet.ext.screen.copyForEach
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.utils.ThreadUtils
import java.util.LinkedList

internal object PlayerServiceManager {

    @Volatile
    private var player: IPlayerService? = null

    private val playerConnection = object : ServiceConnection {

        override fun onServiceDisconnected(name: ComponentName?) = Unit

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The death link is made before player is published, so any later death reaches
            // ManagerDeathRecipient.
            with(IPlayerService.Stub.asInterface(service)) {
                asBinder().linkToDeath(deathRecipient, 0)

                player = this
            }

            startHeartBeat()

            // Queued actions run only after player is set, so the player!! in each of them finds a
            // value.
            pendingActions.copyForEach {
                it.run()
            }
        }
    }

    private val deathRecipient = ManagerDeathRecipient

    private val pendingActions = LinkedList<Runnable>()

    fun isPlayerConnected(): Boolean = player != null

    private fun hasPendingActions(): Boolean = pendingActions.isNotEmpty()

    private fun runWhenConnected(
        context: Context,
        function: (IPlayerService) -> Unit
    ) {
        // There are three cases. If connected, the function runs now. If actions are already
        // queued, a bind is in flight, so the function is only queued. Otherwise the method binds
        // and queues. For example, two calls before connection bind once and both run in order on
        // connect.
        when {
            isPlayerConnected() -> function(player!!)

            hasPendingActions() ->
                pendingActions.add(Runnable { function(player!!) })

            else -> {

                with(Intent(context, PlayerService::class.java)) intent@{

                    with(context) {
                        bindService(this@intent, playerConnection, Context.BIND_AUTO_CREATE)

                        // Starting the service as well as binding to it lets the service keep
                        // running independently of this binding.
                        startService(this@intent)
                    }
                }

                pendingActions.add(
                    Runnable { function(player!!) }
                )
            }
        }
    }

    private fun getPlayerWhenConnected(
        context: Context,
        pageId: Int,
        playerId: String,
        function: (IPlayer) -> Unit
    ) {
        runWhenConnected(context) {
            function(it.createPlayer(pageId, playerId))
        }
    }

    /**
     * Gives the players map value equality on both fields. The hash is 31 * pageId +
     * playerId.hashCode(), so Key(1, "a") always finds the entry stored under another Key(1, "a").
     */
    private class Key(private val pageId: Int, private val playerId: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false

            other as Key

            if (pageId != other.pageId) return false
            if (playerId != other.playerId) return false

            return true
        }

        override fun hashCode(): Int {
            var result = pageId
            result = 31 * result + playerId.hashCode()
            return result
        }

        override fun toString(): String = "Key(pageId=$pageId, playerId=$playerId)"
    }

    private val heartBeatThread = HandlerThread("heart-beat").apply {
        start()
    }

    private val heartBeatHandler = Handler(heartBeatThread.looper)

    private val heartBeatRunnable = object : Runnable {
        override fun run() {
            // The flag stops a run that was already dequeued when stopHeartBeat removed the
            // callbacks.
            if (!heartBeatStarted) return

            // Calls heartBeat() on the service each beat; this is a no-op while player is null.
            try {
                player?.heartBeat()
            } catch (e: RemoteException) {
                // The service process is gone; the death notification stops the beat.
            }

            heartBeatHandler.postDelayed(this, 3000)
        }
    }

    @Volatile
    private var heartBeatStarted = false

    private fun startHeartBeat() {
        if (heartBeatStarted) return

        // The flag check above keeps repeated connections from posting a second beat loop.
        heartBeatHandler.postDelayed(heartBeatRunnable, 1000 * 15)

        heartBeatStarted = true
    }

    private fun stopHeartBeat() {
        if (!heartBeatStarted) return

        heartBeatHandler.removeCallbacks(heartBeatRunnable)

        heartBeatStarted = false
    }

    private object ManagerDeathRecipient : IBinder.DeathRecipient {
        override fun binderDied() {
            // The reset runs on the main thread instead of the binder thread that delivers the
            // death notice.
            ThreadUtils.getMainHandler().post {

                stopHeartBeat()

                // The cached contexts wrap players from the dead service, so they are dropped here
                // and acquirePlayer builds new ones after it binds again.
                players.clear()

                player = null
            }
        }
    }

    private val players = hashMapOf<Key, PlayerContext>()

    fun acquirePlayer(
        context: Context,
        pageId: Int,
        playerId: String,
        function: (PlayerContext) -> Unit
    ) {
        val key = Key(pageId, playerId)

        with(players) {
            var playerContext = get(key)

            if (playerContext == null) {

                // When nothing is cached, the callback may run later, after connection, and the
                // new context is stored before function sees it.
                getPlayerWhenConnected(context, pageId, playerId) {
                    playerContext = PlayerContext(context, it)
                    put(key, playerContext!!)
                    function(playerContext!!)
                }
            } else {
                function(playerContext!!)
            }
        }
    }

    fun findPlayer(pageId: Int, playerId: String): PlayerContext? =
        players[Key(pageId, playerId)]

    fun releasePlayer(pageId: Int, playerId: String) {
        // Removes the entry and releases it. An unknown key does nothing.
        players.remove(Key(pageId, playerId))?.release()
    }
}
