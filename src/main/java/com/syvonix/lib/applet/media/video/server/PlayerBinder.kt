/*
 * Keeps one NotificationController per client process, keyed by the Binder calling pid, and hands
 * out players through it. createPlayer creates or reuses the caller's controller, heartBeat
 * forwards to it, and removeManager drops it. While at least one controller exists, a timer on the
 * "age" thread calls onAgeTick on each controller every RETHINK_PERIOD. The timer starts when the
 * first controller is added and stops when the last one is removed.
 */
package com.syvonix.lib.applet.media.video.server

import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService

internal class PlayerBinder(val service: PlayerService) : IPlayerService.Stub() {

    companion object {

        const val TAG = "PlayerBinder"

        /**
         * 15 seconds. This is the spacing between age ticks, and the first tick also waits this
         * long.
         */
        const val RETHINK_PERIOD = 1000L * 15
    }

    private object BinderDeathLogger : IBinder.DeathRecipient {

        override fun binderDied() {
            Log.v(TAG, "DeathRecipient pid=${Binder.getCallingPid()}")
        }
    }

    private val managers = hashMapOf<Int/*pid*/, NotificationController>()

    private val ageThread = HandlerThread("age")

    private lateinit var handler: Handler

    private val deathRecipient = BinderDeathLogger

    /**
     * Posts itself again only while managers is non-empty. Once it finds the map empty it stops,
     * and obtainAppPlayerManager restarts it when a controller is next added.
     */
    private val ageRunnable = object : Runnable {
        override fun run() {
            if (managers.isEmpty()) return

            expireAllManagers()

            handler.postDelayed(this, RETHINK_PERIOD)
        }
    }

    @Synchronized
    private fun obtainAppPlayerManager(): NotificationController {
        Log.v(TAG, "obtainAppPlayerManager")

        val pid = Binder.getCallingPid()

        var manager = managers[pid]

        if (manager == null) {
            manager = NotificationController(this, pid)

            // Checked before the insert so that only the move from empty to one entry starts
            // aging, which avoids posting ageRunnable twice.
            val needStartAge = managers.isEmpty()

            managers[pid] = manager

            if (needStartAge) {
                startAging()
            }
        }

        return manager
    }

    // Ages every client's manager, iterating over a snapshot of the map
    @Synchronized
    private fun expireAllManagers() {
        for (entry in HashMap(managers).entries) {
            entry.value.onAgeTick()
        }
    }

    private fun startAging() {
        handler.postDelayed(ageRunnable, RETHINK_PERIOD)

        Log.v(TAG, "startAgeChanging")
    }

    private fun stopAging() {
        handler.removeCallbacks(ageRunnable)
    }

    /**
     * handler must be set here, before any client call can reach startAging.
     */
    init {
        linkToDeath(deathRecipient, 0)

        with(ageThread) {
            start()

            handler = Handler(looper)
        }
    }

    override fun createPlayer(
        pageId: Int,
        playerId: String
    ): IPlayer {
        return obtainAppPlayerManager().obtainPlayer(pageId, playerId)
    }

    override fun heartBeat() {
        // The lookup runs under the lock, but onHeartBeat runs outside it. A pid with no
        // controller yet is ignored.
        synchronized(this) { managers[Binder.getCallingPid()] }?.onHeartBeat()
    }

    @Synchronized
    fun removeManager(pid: Int) {
        managers.remove(pid)

        // Cancels the pending tick once no client is left.
        if (managers.isEmpty()) stopAging()
    }
}
