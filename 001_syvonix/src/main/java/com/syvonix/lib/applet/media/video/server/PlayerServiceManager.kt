/*
 * Client-side singleton that binds to PlayerService, holds the IPlayerService proxy and hands out
 * Player objects keyed by page id and player id. Requests made before the binding completes are
 * queued in pendingActions and drained in onServiceConnected. A request that finds no proxy and an
 * empty queue binds and starts the service. Once connected, a heart-beat thread calls
 * releaseCallerPlayers after 15 seconds and then every 3 seconds. When the service process dies,
 * the beat stops and the wrappers and proxy are dropped on the main thread.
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
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService
import com.syvonix.lib.applet.media.video.PlayerEnv
import com.syvonix.lib.applet.media.video.Player
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ThreadUtils
import java.util.HashMap
import java.util.LinkedList

object PlayerServiceManager {

    /**
     * Binder death is reported on a binder thread, so the reset is posted to the main handler;
     * wrappers are dropped without calling Wrapper.release.
     */
    private val deathRecipient = IBinder.DeathRecipient {
        ThreadUtils.getMainHandler().post {
            cancelHeartBeat()
            wrappers.clear()
            player = null
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val player = IPlayerService.IPlayerServiceStub.asInterface(service)
            // The death link is registered before the proxy is published, so a death after this
            // point always resets the state.
            player.asBinder().linkToDeath(deathRecipient, 0)
            this@PlayerServiceManager.player = player
            postHeartBeat()
            // Queued actions run in the order they were added. Actions queued while the queue is
            // running also run before it ends.
            while (pendingActions.isNotEmpty()) {
                pendingActions.poll().run()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    @Volatile
    private var player: IPlayerService? = null

    private val pendingActions = LinkedList<Runnable>()

    private val hasPendingActions: Boolean
        get() = pendingActions.isNotEmpty()

    /**
     * If connected, the block runs at once on the caller's thread; otherwise it is queued, and
     * only if the queue was empty is the service also bound with BIND_AUTO_CREATE and started.
     * Queued blocks run in onServiceConnected after player is assigned, so the !! there holds.
     */
    private fun runWithPlayer(context: Context, function: IPlayerService.() -> Unit) {
        when {
            isConnected -> {
                player!!.function()
            }
            hasPendingActions -> {
                pendingActions.add(Runnable { player!!.function() })
            }
            else -> {
                val intent = Intent(context, PlayerService::class.java)
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                context.startService(intent)
                pendingActions.add(Runnable { player!!.function() })
            }
        }
    }

    /**
     * Inside runWithPlayer the receiver is the service proxy, so getPlayer is the remote
     * IPlayerService call; the new IPlayer gets a PlayerEnv with the image-loader path before
     * function sees it.
     */
    private fun connectThenCreate(context: Context, pageId: Int, playerId: String, function: (IPlayer) -> Unit) {
        runWithPlayer(context) {
            val remotePlayer = getPlayer(pageId, playerId)
            val imagePath = StorageUtil.getImageLoaderPath(context)
            remotePlayer.setDataSource(PlayerEnv(imagePath))
            function(remotePlayer)
        }
    }

    private val heartBeatThread = HandlerThread("heart-beat").apply { start() }

    private val heartBeatHandler = Handler(heartBeatThread.looper)

    @Volatile
    private var heartBeatScheduled = false
    private val heartBeatTask = object : Runnable {
        override fun run() {
            // Stops without reposting once cancelHeartBeat has cleared the flag.
            if (!heartBeatScheduled) return
            try {
                // On the service side this releases the session of this process; after a death
                // player is null and nothing is sent.
                player?.releaseCallerPlayers()
            } catch (e: RemoteException) {
                // The service process is gone; the death notification stops the beat.
            }
            heartBeatHandler.postDelayed(this, 3 * 1000L)
        }
    }

    private fun postHeartBeat() {
        // The flag keeps a second connect from starting a second beat chain.
        if (heartBeatScheduled) return
        heartBeatHandler.postDelayed(heartBeatTask, 15 * 1000L)
        heartBeatScheduled = true
    }

    private fun cancelHeartBeat() {
        if (!heartBeatScheduled) return
        heartBeatHandler.removeCallbacks(heartBeatTask)
        heartBeatScheduled = false
    }

    val isConnected: Boolean
        get() = player != null

    private val wrappers = HashMap<Key, Wrapper>()

    /**
     * The Wrapper is stored at once, before its Player exists, so a repeat call for the same key
     * makes no second remote player. A repeat call made while creation is still pending calls
     * onGet with nothing, since wrapper.player is still null.
     */
    fun createPlayerContext(context: Context, pageId: Int, playerId: String, onGet: (Player) -> Unit) {
        val key = Key(pageId, playerId)
        var wrapper = wrappers[key]
        if (wrapper == null) {
            wrapper = Wrapper()
            wrappers[key] = wrapper
            connectThenCreate(context, pageId, playerId) {
                val ctx = Player(context, it)
                // Looked up again rather than using wrapper, so if releasePlayerContext removed
                // the key meanwhile the Player is not stored, though onGet still receives it.
                wrappers[key]?.player = ctx
                onGet(ctx)
            }
        } else {
            wrapper.player?.let(onGet)
        }
    }

    fun getPlayerContext(pageId: Int, playerId: String): Player? {
        return wrappers[Key(pageId, playerId)]?.player
    }

    fun obtainPlayerContext(pageId: Int, playerId: String, onGet: (Player) -> Unit) {
        val wrapper = wrappers[Key(pageId, playerId)]
        if (wrapper != null) {
            // The queue is first in, first out, so this callback runs after the creation block
            // queued earlier for the same key and then finds the Player.
            if (wrapper.player == null) {
                pendingActions.add(Runnable {
                    getPlayerContext(pageId, playerId)?.let(onGet)
                })
            } else {
                getPlayerContext(pageId, playerId)?.let(onGet)
            }
        } else {
            throw IllegalStateException("You need call createPlayerContext before obtainPlayerContext")
        }
    }

    fun releasePlayerContext(pageId: Int, playerId: String) {
        wrappers.remove(Key(pageId, playerId))?.release()
    }

    /**
     * Map key equal when both pageId and playerId match. For example, Key(2, "a") hashes to 2 * 31
     * + "a".hashCode() = 62 + 97 = 159.
     */
    private class Key(private val pageId: Int, private val playerId: String) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as Key
            if (pageId != other.pageId) return false
            if (playerId != other.playerId) return false
            return true
        }

        override fun hashCode(): Int {
            return pageId * 31 + playerId.hashCode()
        }

        override fun toString(): String {
            return "Key(pageId=$pageId, playerId=$playerId)"
        }

    }

    /**
     * release clears player, so a second release does nothing; equality goes by the held Player,
     * so two empty wrappers are equal.
     */
    private class Wrapper(var player: Player? = null) {
        fun release() {
            player?.release()
            player = null
        }

        override fun equals(other: Any?): Boolean {
            return this === other || other is Wrapper && player == other.player
        }

        override fun hashCode() = player?.hashCode() ?: 0

        override fun toString(): String {
            return "Wrapper(player=$player)"
        }
    }
}
