/*
 * Runs the foreground media notification for the player proxies owned by one PlayerBinder.
 * obtainPlayer finds or creates MediaPlayerProxy entries in a locked list, and showNotification
 * makes one proxy current. It then builds a custom-view notification, starts the service in the
 * foreground and registers a receiver for the notification's button. refreshNotification and
 * hideNotification act only for that current proxy, so calls from other proxies are ignored.
 * onAgeTick and onHeartBeat drive a counter; once ticks outnumber heartbeats by fifteen, the
 * controller releases all players and detaches itself from the binder.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import com.syvonix.uniplugins_mopsdk.R
import com.syvonix.lib.applet.media.video.IPlayer
import java.util.ArrayList
import java.util.LinkedList

internal class NotificationController(
    private val binder: PlayerBinder, private val notificationId: Int,
) {
    /**
     * Guarded by its own monitor in every method that touches it.
     */
    private val players = LinkedList<IPlayer>()
    private val service = binder.service
    private val channelId = "Media"
    private val channelName = "Media"
    private var builder: Notification.Builder? = null
    /**
     * The proxy whose state the notification shows and the only one the button broadcasts act on.
     */
    private var currentPlayer: MediaPlayerProxy? = null

    // The action string also serves as the key of the operation code extra: 1 pauses, 2 plays.
    private val pauseIntent = Intent("com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL")
        .putExtra("com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL", 1)
    private val playIntent = Intent("com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL")
        .putExtra("com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL", 2)

    /**
     * Distinct request codes 100 and 101 keep two separate PendingIntents: the intents differ only
     * in extras, which do not count when intents are matched.
     */
    private val pausePendingIntent =
        PendingIntent.getBroadcast(service, 100, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    private val playPendingIntent =
        PendingIntent.getBroadcast(service, 101, playIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    private val pauseAction =
        Notification.Action(R.drawable.fin_ic_pause, "Pause", pausePendingIntent)
    private val playAction =
        Notification.Action(R.drawable.fin_ic_play, "Play", playPendingIntent)

    private val receiver = object : BroadcastReceiver() {

        // Makes register and unregister idempotent, since show and hide can repeat.
        private var registered = false

        fun register() {
            if (registered) {
                return
            }

            val filter =
                IntentFilter("com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL")
            // Android 13 and later take an export flag; the receiver is kept private to the app
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                service.registerReceiver(this, filter)
            }
            registered = true
        }

        fun unregister() {
            if (!registered) {
                return
            }

            service.unregisterReceiver(this)
            registered = false
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            context ?: return
            // Broadcasts that arrive with no current player are dropped.
            val p = currentPlayer ?: return
            val action: String? = intent?.action
            if (intent != null && action != null) {
                if ("com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL" != action) {
                    return
                }
                Log.v(
                    "AppPlayerManager",
                    "onReceive CODE=${
                        intent.getIntExtra(
                            "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL",
                            0
                        )
                    }"
                )
                // Code 2 calls restartPlayback when the proxy's state is 6 and start otherwise; an
                // unknown code, or a missing extra read as 0, does nothing.
                when (intent.getIntExtra("com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL", 0)) {
                    2 -> if (p.state == 6) {
                        p.restartPlayback()
                    } else {
                        p.start()
                    }
                    1 -> p.prepareAsync()
                }
            }
        }
    }

    private val remoteViews =
        RemoteViews(service.packageName, R.layout.fin_applet_video_notification)

    /**
     * States 3, 5, 6 and 7 show the play icon wired to playPendingIntent, and state 4 shows pause.
     * Any other state leaves the button as it was.
     */
    private fun updateActionButton(player: MediaPlayerProxy) {
        when (player.state) {
            3, 5, 6, 7 -> {
                remoteViews.setImageViewResource(
                    R.id.fin_applet_video_action_btn,
                    R.drawable.fin_ic_play
                )
                remoteViews.setOnClickPendingIntent(
                    R.id.fin_applet_video_action_btn,
                    playPendingIntent
                )
            }
            4 -> {
                remoteViews.setImageViewResource(
                    R.id.fin_applet_video_action_btn,
                    R.drawable.fin_ic_pause
                )
                remoteViews.setOnClickPendingIntent(
                    R.id.fin_applet_video_action_btn,
                    pausePendingIntent
                )
            }
        }
    }

    fun obtainPlayer(pageId: Int, playerId: String): IPlayer {
        // Players are reused when page id and player id both match. Otherwise a new proxy is
        // added to the list.
        return synchronized(players) {
            players.find { it.pageId == pageId && it.playerId == playerId }
                ?: MediaPlayerProxy(pageId, playerId, this).apply {
                    players += this
                }
        }
    }

    /**
     * Net count of age ticks minus heartbeats. For example, 16 ticks and 1 heartbeat give 15,
     * which triggers release.
     */
    @Volatile
    private var refCount = 0

    fun showNotification(player: MediaPlayerProxy, title: String?, bitmap: Bitmap?) {
        // Set first so the receiver and later refresh or hide calls target this player.
        currentPlayer = player
        // The app's own icon resource serves as the small icon and, when no bitmap is given, as
        // the decoded cover.
        val icon = service.packageManager.getApplicationInfo(service.packageName, 0).icon
        val title = title ?: "No title"
        val cover: Bitmap? =
            bitmap ?: BitmapFactory.decodeResource(service.resources, icon)
        val channelId = channelId
        // A fresh builder is made on each call. On Android O and later the channel is created each
        // time, which leaves an existing channel unchanged.
        builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            val notificationManager =
                service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
            Notification.Builder(service, channelId)
        } else {
            Notification.Builder(service)
        }
        builder?.setSmallIcon(icon)

        remoteViews.setTextViewText(R.id.fin_applet_video_title, title)
        remoteViews.setImageViewBitmap(R.id.fin_applet_video_cover, cover)

        updateActionButton(player)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder?.setStyle(Notification.DecoratedCustomViewStyle())
            builder?.setCustomContentView(remoteViews)
        } else {
            builder?.setContent(remoteViews)
        }

        val b = builder?.build() ?: kotlin.run {
            return
        }
        // Calling startForeground with a fixed id puts this service in the foreground, and later
        // calls with the same id replace the notification.
        service.startForeground(notificationId, b)

        receiver.register()
    }

    fun refreshNotification(player: MediaPlayerProxy) {
        if (player != currentPlayer) {
            return
        }

        // Does nothing after hideNotification has cleared builder; otherwise it reuses the builder
        // and remoteViews with only the button updated.
        builder?.run {
            updateActionButton(player)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setCustomContentView(remoteViews)
                setStyle(Notification.DecoratedCustomViewStyle())
            } else {
                setContent(remoteViews)
            }

            val b = build()
            service.startForeground(notificationId, b)
        }
    }

    fun hideNotification(player: MediaPlayerProxy) {
        if (player != currentPlayer) {
            return
        }

        // Passing true also removes the notification.
        service.stopForeground(true)
        receiver.unregister()
        // Clearing builder stops later refreshes until showNotification runs again.
        builder = null

        currentPlayer = null
    }

    fun getContext(): Context = service

    fun removePlayer(player: IPlayer) {
        // After the last player leaves, the binder drops this controller by its notification id.
        // The binder is called outside the list lock: the binder's aging pass holds its own lock
        // while it takes this one.
        val empty = synchronized(players) {
            players -= player
            players.isEmpty()
        }
        if (empty) {
            binder.removeManager(notificationId)
        }
    }

    /**
     * The fifteenth outstanding age tick releases every player, empties the list and detaches this
     * controller. Iterating a copy keeps the loop valid if release changes players.
     */
    fun onAgeTick() {
        refCount++
        if (refCount >= 15) {
            synchronized(players) {
                ArrayList(players).forEach {
                    it.release()
                }
                players.clear()
            }
            // Called after leaving the players lock.
            binder.removeManager(notificationId)
        }
    }

    /**
     * Each heartbeat cancels one age tick.
     */
    fun onHeartBeat() {
        refCount--
    }
}
