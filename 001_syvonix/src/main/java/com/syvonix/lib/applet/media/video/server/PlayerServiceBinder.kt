/*
 * Serves remote player requests by keeping one NotificationController per calling process id,
 * created on that process's first getPlayer call. While any session exists, a task on the
 * dedicated "age" thread calls retain() on every session every 15 seconds. removeSession drops a
 * process and stops that task once no sessions remain. Methods that change the map synchronize on
 * the binder.
 */
package com.syvonix.lib.applet.media.video.server

import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.IPlayerService
import java.util.HashMap

class PlayerServiceBinder(private val service: PlayerService) : IPlayerService.IPlayerServiceStub() {
    /**
     * Keyed by Binder.getCallingPid(), so all calls from one process share a controller; entries
     * leave only through removeSession.
     */
    private val sessions = HashMap<Int, NotificationController>()

    private val ageThread = HandlerThread("age")
    private val deathRecipient: IBinder.DeathRecipient = NoOpDeathRecipient()

    init {
        linkToDeath(deathRecipient, 0)
        ageThread.start()
    }

    // Created after the thread has started so that its looper is available
    private val handler = Handler(ageThread.looper)
    /**
     * Reposts itself every 15 seconds while sessions is non-empty; once empty it returns without
     * reposting, and the next first session restarts it through scheduleCleanup.
     */
    private val cleanupTask = object : Runnable {
        override fun run() {
            if (sessions.isEmpty()) return
            releaseAllSessions()
            handler.postDelayed(this, 15 * 1000L)
        }
    }

    @Synchronized
    private fun getOrCreateSession(): NotificationController {
        val pid = Binder.getCallingPid()
        var session = sessions[pid]
        if (session == null) {
            session = NotificationController(this, pid)
            // Checked before insertion so the task is scheduled only on the empty-to-one change;
            // posting the same runnable while one is pending would start a second periodic chain.
            val wasEmpty = sessions.isEmpty()
            sessions[pid] = session
            if (wasEmpty) {
                scheduleCleanup()
            }
        }
        return session
    }

    @Synchronized
    private fun releaseAllSessions() {
        // Iterates a copy, so the map can change, for example through removeSession, while the
        // loop runs.
        HashMap(sessions).forEach { (_, session) -> session.retain() }
    }

    private fun scheduleCleanup() {
        handler.postDelayed(cleanupTask, 15 * 1000L)
    }

    private fun cancelCleanup() {
        handler.removeCallbacks(cleanupTask)
    }

    override fun getPlayer(pageId: Int, playerId: String): IPlayer {
        return getOrCreateSession().obtainPlayer(pageId, playerId)
    }

    override fun releaseCallerPlayers() {
        // Only looks up: unlike getPlayer it never creates a session, so a process without one
        // gets no effect.
        val session = synchronized(this) { sessions[Binder.getCallingPid()] }
        session?.release2()
    }

    @Synchronized
    fun removeSession(pid: Int) {
        sessions.remove(pid)
        if (sessions.isEmpty()) {
            cancelCleanup()
        }
    }

    fun getService() = service

    private class NoOpDeathRecipient : IBinder.DeathRecipient {
        override fun binderDied() {
        }

    }

    companion object

}
