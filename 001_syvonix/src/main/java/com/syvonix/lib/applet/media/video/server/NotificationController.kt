/*
 * Manages the video players of one session and a foreground-service notification whose custom
 * layout has one play or pause button for the current player. showNotification makes a player
 * current, posts the notification and registers a receiver; updateNotification refreshes the
 * button; hideNotification stops foreground and unregisters. Taps arrive as broadcasts that the
 * receiver turns into pause, start or restart. The session is removed through the binder once the
 * player list empties or the retain count reaches 15.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.IPlayer
import java.util.LinkedList

/**
 * 播放器通知控制器，管理播放器列表，并通过前台服务的通知在后台及锁屏界面对播放进行控制
 */
class NotificationController(private val binder: PlayerServiceBinder, private val notificationId: Int) {

    /**
     * Every access synchronizes on this list.
     */
    private val players = LinkedList<IPlayer>()

    private val service = binder.getService()

    private val channelId = "Media"

    private val channelName = "Media"

    /**
     * Non-null only between showNotification and hideNotification; updateNotification does nothing
     * while it is null.
     */
    private var builder: Notification.Builder? = null

    /**
     * The only player whose update and hide calls take effect, and the one the receiver controls.
     */
    private var currentPlayer: VideoPlayerProxy? = null

    /**
     * Both intents use one action and differ only in the extra: 1 for pause, 2 for play.
     */
    private val pauseIntent = Intent(ACTION_REMOTE_CONTROL).putExtra(ACTION_REMOTE_CONTROL, 1)

    private val playIntent = Intent(ACTION_REMOTE_CONTROL).putExtra(ACTION_REMOTE_CONTROL, 2)

    /**
     * Request codes 100 and 101 keep these two apart, because pending intents are matched without
     * comparing extras; FLAG_IMMUTABLE is added only from API 23, where it exists.
     */
    private val pausePendingIntent = PendingIntent.getBroadcast(
        service, 100, pauseIntent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
    )

    private val playPendingIntent = PendingIntent.getBroadcast(
        service, 101, playIntent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
    )

    private val pauseAction = Notification.Action(R.drawable.fin_ic_pause, "Pause", pausePendingIntent)

    private val playAction = Notification.Action(R.drawable.fin_ic_play, "Play", playPendingIntent)


    /**
     * The registered flag lets register and unregister be called repeatedly; unregisterReceiver on
     * a receiver that is not registered would throw.
     */
    private val mediaReceiver = object : BroadcastReceiver() {

        private var registered = false

        fun register() {
            if (registered) return
            // RECEIVER_NOT_EXPORTED exists from API 33 and limits delivery to broadcasts from this
            // app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.registerReceiver(this, IntentFilter(ACTION_REMOTE_CONTROL), Context.RECEIVER_NOT_EXPORTED)
            } else {
                service.registerReceiver(this, IntentFilter(ACTION_REMOTE_CONTROL))
            }

            registered = true
        }

        fun unregister() {
            if (!registered) return
            service.unregisterReceiver(this)

            registered = false
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            context ?: return
            // With no current player, as after hideNotification, taps are ignored.
            val player = currentPlayer ?: return
            val action = intent?.action ?: return
            if (intent == null) {
                return
            }

            if (ACTION_REMOTE_CONTROL != action) {
                return
            }

            Log.v("AppPlayerManager", "onReceive CODE=${intent.getIntExtra(ACTION_REMOTE_CONTROL, 0)}")
            // A missing extra reads as 0 and matches no branch; play on a player in state 6 calls
            // restartPlayback instead of start.
            when (intent.getIntExtra(ACTION_REMOTE_CONTROL, 0)) {
                0x01 -> player.pause()
                0x02 -> if (player.state == 6) {
                    player.restartPlayback()
                } else {
                    player.start()
                }
            }
        }
    }

    private val remoteViews =
        RemoteViews((service as Service).packageName, R.layout.fin_applet_video_notification)

    /**
     * States 3, 5, 6 and 7 show play wired to the play intent and 4 shows pause; any other state
     * keeps the previous image and target in the shared remoteViews.
     */
    private fun updateActionButton(player: VideoPlayerProxy) {
        when (player.state) {
            3, 5, 6, 7 -> {
                remoteViews.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_play)
                remoteViews.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, playPendingIntent)
            }
            // 播放中
            4 -> {
                remoteViews.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_pause)
                remoteViews.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pausePendingIntent)
            }
            else -> {
                // do nothing
            }
        }
    }


    companion object {
        private const val ACTION_REMOTE_CONTROL = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
    }

    fun getContext(): Context {
        return service
    }

    /**
     * Looks up, under the list lock, a proxy whose currentPosition and dataSource equal position
     * and playerId, otherwise builds one from them and adds it.
     */
    fun obtainPlayer(position: Int, playerId: String): IPlayer {
        synchronized(players) {
            var player = players.firstOrNull { p ->
                return@firstOrNull p.currentPosition == position && p.dataSource == playerId
            }
            if (player == null) {
                player = VideoPlayerProxy(position, playerId, this)
                players.add(player)
            }
            return player
        }
    }

    fun showNotification(player: VideoPlayerProxy, title: String?, cover: Bitmap?) {
        currentPlayer = player
        // The application icon is the small icon and, when cover is null, the decoded cover.
        val icon = service.packageManager.getApplicationInfo(service.packageName, 0).icon
        val titleText = title ?: "No title"
        val bitmap = cover ?: BitmapFactory.decodeResource(service.resources, icon)
        // From API 26 posting needs a channel; creating one whose id already exists does not
        // duplicate it, so it is created on each call.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
            Notification.Builder(service, channelId)
        } else {
            Notification.Builder(service)
        }
            .setSmallIcon(icon)

        remoteViews.setTextViewText(R.id.fin_applet_video_title, titleText)
        remoteViews.setImageViewBitmap(R.id.fin_applet_video_cover, bitmap)
        updateActionButton(player)

        // DecoratedCustomViewStyle and setCustomContentView exist from API 24; older versions take
        // the RemoteViews as plain content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setStyle(Notification.DecoratedCustomViewStyle())
                .setCustomContentView(remoteViews)
        } else {
            builder.setContent(remoteViews)
        }
        this.builder = builder
        builder.apply {
            val notification = build()
            service.startForeground(notificationId, notification)
            mediaReceiver.register()
        }
    }

    /**
     * Reposts under the same id, so the existing notification is replaced rather than added.
     */
    fun updateNotification(player: VideoPlayerProxy) {
        if (player != currentPlayer) return
        builder?.apply {
            updateActionButton(player)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setCustomContentView(remoteViews)
                    .setStyle(Notification.DecoratedCustomViewStyle())
            } else {
                setContent(remoteViews)
            }
            service.startForeground(notificationId, build())
        }
    }

    fun hideNotification(player: VideoPlayerProxy) {
        if (player != currentPlayer) return
        // true also removes the notification.
        service.stopForeground(true)
        mediaReceiver.unregister()
        builder = null
        currentPlayer = null
    }

    fun removePlayer(player: IPlayer) {
        // The binder is called outside the list lock: the binder's cleanup holds its own lock
        // while it takes this one.
        val empty = synchronized(players) {
            players.remove(player)
            players.isEmpty()
        }
        // Only the removal that leaves the list empty ends the session.
        if (empty) {
            binder.removeSession(notificationId)
        }
    }

    @Volatile
    private var refCount = 0

    /**
     * The 15th call and every later one release all players, empty the list and remove the
     * session; releasing over a copy keeps the loop intact if release changes players.
     */
    fun retain() {
        refCount++
        if (refCount >= 15) {
            synchronized(players) {
                players.toList().forEach {
                    it.release()
                }
                players.clear()
            }
            binder.removeSession(notificationId)
        }
    }

    fun release2() {
        refCount--
    }
}
