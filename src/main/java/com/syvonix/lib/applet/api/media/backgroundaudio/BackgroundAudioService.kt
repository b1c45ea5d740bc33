/*
 * Runs a foreground service that plays audio through BackgroundAudioManager and keeps a
 * media-style notification in step with playback. Commands arrive two ways: as start intents
 * carrying an "action" extra, or as broadcasts fired by the notification buttons. Both routes end
 * in handlePlay, handlePause, handleSeek or handleStop, which set actionPlaying, drive the manager
 * and rebuild the notification. The manager reports back through PlaybackCallback, which updates
 * actionPlaying and the notification the same way. Notification building tries a platform builder
 * chosen by API level, then the support library, then androidx through reflection, and finally a
 * plain notification with no buttons.
 */
package com.syvonix.lib.applet.api.media.backgroundaudio

import android.Manifest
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
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.ui.isPermissionDeclared

/**
 * The service is its own PlaybackCallback. It hands itself to the manager when the manager is
 * obtained and again on every start command that carries an action; onDestroy clears the callback.
 */
internal class BackgroundAudioService : Service(), BackgroundAudioManager.PlaybackCallback {
    /**
     * The first access happens inside onCreate, because startForegroundNotification builds a
     * notification that reads the title. So the manager is obtained before any command is handled.
     */
    private val backgroundAudioManager by lazy {
        BackgroundAudioManager.getInstance(this, this)
    }
    /**
     * Chooses the middle button: a pause icon and PAUSE intent when true, a play icon and PLAY
     * intent when false. It is set before each manager call so the rebuilt notification shows the
     * state just requested.
     */
    private var actionPlaying = false
    /**
     * Holds the notification built most recently by updateNotification or
     * startForegroundNotification.
     */
    private var notification: Notification? = null

    /**
     * Created once lazily, so registerActionReceiver and unregisterActionReceiver pass the same
     * object, which unregisterReceiver requires.
     */
    private val broadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    BACKGROUND_AUDIO_ACTION_PLAY -> {
                        // A null intent tells handlePlay to resume the current track rather than
                        // load a new source.
                        handlePlay(null/*null means resume*/)
                    }
                    BACKGROUND_AUDIO_ACTION_PAUSE -> {
                        handlePause()
                    }
                    BACKGROUND_AUDIO_ACTION_EXIT -> {
                        handleStop()
                    }
                }
            }
        }
    }

    private fun registerActionReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BACKGROUND_AUDIO_ACTION_PLAY)
        intentFilter.addAction(BACKGROUND_AUDIO_ACTION_PAUSE)
        intentFilter.addAction(BACKGROUND_AUDIO_ACTION_EXIT)
        // The permission argument limits delivery to broadcasters holding the permission returned
        // by broadcastPermission(). Only these three actions are in the filter.
        registerReceiver(broadcastReceiver, intentFilter, broadcastPermission(), null)
    }

    private fun unregisterActionReceiver() {
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * Stays false until a start intent carries the "isLogEnable" extra; after that it keeps the
     * last value sent.
     */
    private var logEnabled = false

    private fun log(msg: String) {
        if (logEnabled) {
            Log.d("BackgroundAudioService", msg)
        }
    }

    private fun createNotification(): Notification {
        val title = backgroundAudioManager.getTitle()
        // Builds the second line from album and singer. Album "Blue" and singer "Ann" give "Blue -
        // Ann"; a null or empty album gives just "Ann"; both missing give "".
        val epname = backgroundAudioManager.getAlbum().orEmpty()
            .let {
                if (it.isNotEmpty()) {
                    "$it - "
                } else {
                    it
                }
            }
        val singer = backgroundAudioManager.getSinger().orEmpty()
        val content = epname + singer

        val currentPackage = packageName
        // setPackage makes each button broadcast explicit to this app's package, so other apps do
        // not receive it.
        val previousIntent =
            Intent(BACKGROUND_AUDIO_ACTION_PREVIOUS).setPackage(currentPackage)
        val playIntent = if (actionPlaying) {
            Intent(BACKGROUND_AUDIO_ACTION_PAUSE).setPackage(currentPackage)
        } else {
            Intent(BACKGROUND_AUDIO_ACTION_PLAY).setPackage(currentPackage)
        }
        val nextIntent = Intent(BACKGROUND_AUDIO_ACTION_NEXT).setPackage(currentPackage)
        val exitIntent = Intent(BACKGROUND_AUDIO_ACTION_EXIT).setPackage(currentPackage)

        // FLAG_IMMUTABLE exists only from API 23. Older releases get FLAG_UPDATE_CURRENT alone.
        val flag =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // All four share request code 0, but their intents have different actions, so the system
        // keeps them as separate PendingIntents. FLAG_UPDATE_CURRENT lets a rebuild reuse an
        // existing one.
        val previousPendingIntent = PendingIntent.getBroadcast(this, 0, previousIntent, flag)
        val playPendingIntent = PendingIntent.getBroadcast(this, 0, playIntent, flag)
        val nextPendingIntent = PendingIntent.getBroadcast(this, 0, nextIntent, flag)
        val exitPendingIntent = PendingIntent.getBroadcast(this, 0, exitIntent, flag)

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            // Creating a channel whose id already exists does not duplicate it, so this is
            // repeated on every rebuild. Setting the sound to null keeps updates silent.
            val nc = NotificationChannel("audio", "audio", importance)
            nc.setSound(null, null)
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(nc)
            val previousIcon = Icon.createWithResource(this, R.drawable.fin_applet_notification_previous)
            val playIcon = if (actionPlaying) {
                Icon.createWithResource(this, R.drawable.fin_applet_notification_pause)
            } else {
                Icon.createWithResource(this, R.drawable.fin_applet_notification_play)
            }
            val nextIcon = Icon.createWithResource(this, R.drawable.fin_applet_notification_next)
            val exitIcon = Icon.createWithResource(this, R.drawable.fin_applet_notification_exit)
            val previousAction = Notification.Action.Builder(previousIcon, "", previousPendingIntent).build()
            val playAction = Notification.Action.Builder(playIcon, "", playPendingIntent).build()
            val nextAction = Notification.Action.Builder(nextIcon, "", nextPendingIntent).build()
            val exitAction = Notification.Action.Builder(exitIcon, "", exitPendingIntent).build()
            Notification.Builder(this, "audio").apply {
                // The indices follow the addAction order below (0 previous, 1 play/pause, 2 next,
                // 3 exit), so the collapsed view shows play/pause, next and exit.
                setStyle(Notification.MediaStyle().setShowActionsInCompactView(1, 2, 3))
                setSmallIcon(R.drawable.fin_applet_notification_logo)
                setContentTitle(title)
                setContentText(content)
                backgroundAudioManager.getCover()?.let {
                    setLargeIcon(it)
                }
                addAction(previousAction)
                addAction(playAction)
                addAction(nextAction)
                addAction(exitAction)
            }.build()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 to 25 has no channels. It uses integer resource ids for the action icons and
            // sets low priority and no sound on the builder.
            val previousIcon = R.drawable.fin_applet_notification_previous
            val playIcon = if (actionPlaying) {
                R.drawable.fin_applet_notification_pause
            } else {
                R.drawable.fin_applet_notification_play
            }
            val nextIcon = R.drawable.fin_applet_notification_next
            val exitIcon = R.drawable.fin_applet_notification_exit
            val previousAction = Notification.Action.Builder(previousIcon, "", previousPendingIntent).build()
            val playAction = Notification.Action.Builder(playIcon, "", playPendingIntent).build()
            val nextAction = Notification.Action.Builder(nextIcon, "", nextPendingIntent).build()
            val exitAction = Notification.Action.Builder(exitIcon, "", exitPendingIntent).build()
            Notification.Builder(this).apply {
                setPriority(Notification.PRIORITY_LOW)
                setStyle(Notification.MediaStyle().setShowActionsInCompactView(1, 2, 3))
                setSound(null)
                setSmallIcon(R.drawable.fin_applet_notification_logo)
                setContentTitle(title)
                setContentText(content)
                backgroundAudioManager.getCover()?.let {
                    setLargeIcon(it)
                }
                addAction(previousAction)
                addAction(playAction)
                addAction(nextAction)
                addAction(exitAction)
            }.build()
        } else {
            // Below API 21 this relies on the support-library builder. If that class is absent,
            // NoClassDefFoundError is raised, which is an Error rather than an Exception;
            // buildNotification would not catch it, so it is caught here.
            try {
                NotificationCompat.Builder(this).apply {
                    setPriority(Notification.PRIORITY_LOW)
                    setStyle(android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(1, 2, 3))
                    setSound(null)
                    setSmallIcon(R.drawable.fin_applet_notification_logo)
                    setContentTitle(title)
                    setContentText(content)
                    backgroundAudioManager.getCover()?.let {
                        setLargeIcon(it)
                    }
                    addAction(R.drawable.fin_applet_notification_previous, "", previousPendingIntent)
                    if (actionPlaying) {
                        addAction(R.drawable.fin_applet_notification_pause, "", playPendingIntent)
                    } else {
                        addAction(R.drawable.fin_applet_notification_play, "", playPendingIntent)
                    }
                    addAction(R.drawable.fin_applet_notification_next, "", nextPendingIntent)
                    addAction(R.drawable.fin_applet_notification_exit, "", exitPendingIntent)
                }.build()
            } catch (e: NoClassDefFoundError) {
                /**
                 * support.v7.app.NotificationCompat class
                 */
                Log.e("BackgroundAudioService", e.toString())
                Log.e("BackgroundAudioService", "appcompat v7 NotificationCompat not found, to use androidx NotificationCompat")
                /**
                 * androidx.core.app.NotificationCompat class
                 * NotificationCompat.MediaStyle class is in androidx.media.app.NotificationCompat
                 */
                createNotificationUseAndroidX(title, content, previousPendingIntent, playPendingIntent, nextPendingIntent, exitPendingIntent)
            }

        }
        return notification
    }

    /**
     * 通过反射调用androidx.core.app.NotificationCompat:
     * NotificationCompat.Builder(this) {
     *     setPriority(Notification.PRIORITY_LOW)
     *     setStyle(NotificationCompat.MediaStyle().setShowActionsInCompactView(1, 2, 3))
     *     setSound(null)
     *     setSmallIcon(R.drawable.fin_applet_notification_logo)
     *     setContentTitle(title)
     *     setContentText(content)
     *     backgroundAudioManager.getCover()?.let {
     *         setLargeIcon(it)
     *     }
     *     addAction(R.drawable.fin_applet_notification_previous, "", previousPendingIntent)
     *     if (actionPlaying) {
     *         addAction(R.drawable.fin_applet_notification_pause, "", playPendingIntent)
     *     } else {
     *         addAction(R.drawable.fin_applet_notification_play, "", playPendingIntent)
     *     }
     *     addAction(R.drawable.fin_applet_notification_next, "", nextPendingIntent)
     *     addAction(R.drawable.fin_applet_notification_exit, "", exitPendingIntent)
     * }.build()
     */
    private fun createNotificationUseAndroidX(title: String?, content: String, previousPendingIntent: PendingIntent, playPendingIntent: PendingIntent, nextPendingIntent: PendingIntent, exitPendingIntent: PendingIntent): Notification {
        // Any failure in this block is caught as Throwable, so a missing class, a missing method
        // or a failed invoke all end in createSimpleNotification.
        try {
            val NotificationCompatBuilder = "androidx.core.app.NotificationCompat\$Builder"
            val NotificationCompatStyle = "androidx.core.app.NotificationCompat\$Style"
            val NotificationCompatMediaStyle = "androidx.media.app.NotificationCompat\$MediaStyle"
            val clazzNotificationCompatBuilder = Class.forName(NotificationCompatBuilder)
            // Looks up the builder's single-Context constructor and passes the service as that
            // Context.
            val ctorNotificationCompatBuilder = clazzNotificationCompatBuilder.getConstructor(Context::class.java)
            val instance = ctorNotificationCompatBuilder.newInstance(this@BackgroundAudioService)

            // Int::class.java resolves to the primitive int type, matching setPriority(int). A
            // boxed Integer lookup would not find the method.
            val mtdSetPriority = clazzNotificationCompatBuilder.getMethod("setPriority", Int::class.java)
            mtdSetPriority.invoke(instance, Notification.PRIORITY_LOW)

            val mtdSetStyle = clazzNotificationCompatBuilder.getMethod("setStyle", Class.forName(NotificationCompatStyle))
            val clazzMediaStyle = Class.forName(NotificationCompatMediaStyle)
            val mediaStyleInstance = clazzMediaStyle.newInstance()
            // IntArray::class.java matches the int varargs parameter, and the array is passed as
            // that single argument.
            val mtdSetShowActionsInCompactView = clazzMediaStyle.getMethod("setShowActionsInCompactView", IntArray::class.java)
            mtdSetShowActionsInCompactView.invoke(mediaStyleInstance, intArrayOf(1, 2, 3))
            mtdSetStyle.invoke(instance, mediaStyleInstance)

            val mtdSetSound = clazzNotificationCompatBuilder.getMethod("setSound", Uri::class.java)
            mtdSetSound.invoke(instance, null)

            val mtdSetSmallIcon = clazzNotificationCompatBuilder.getMethod("setSmallIcon", Int::class.java)
            mtdSetSmallIcon.invoke(instance, R.drawable.fin_applet_notification_logo)

            val mtdSetContentTitle = clazzNotificationCompatBuilder.getMethod("setContentTitle", CharSequence::class.java)
            mtdSetContentTitle.invoke(instance, title)

            val mtdSetContentText = clazzNotificationCompatBuilder.getMethod("setContentText", CharSequence::class.java)
            mtdSetContentText.invoke(instance, content)

            // The large icon is set only when the manager has a cover bitmap; otherwise the call
            // is skipped.
            backgroundAudioManager.getCover()?.let {
                val mtdSetLargeIcon = clazzNotificationCompatBuilder.getMethod("setLargeIcon", Bitmap::class.java)
                mtdSetLargeIcon.invoke(instance, it)
            }

            // The actions are added in the same order as the platform branches, so compact-view
            // indices 1, 2 and 3 point at play/pause, next and exit here too.
            val mtdAddAction = clazzNotificationCompatBuilder.getMethod("addAction", Int::class.java, CharSequence::class.java, PendingIntent::class.java)
            mtdAddAction.invoke(instance, R.drawable.fin_applet_notification_previous, "", previousPendingIntent)
            if (actionPlaying) {
                mtdAddAction.invoke(instance, R.drawable.fin_applet_notification_pause, "", playPendingIntent)
            } else {
                mtdAddAction.invoke(instance, R.drawable.fin_applet_notification_play, "", playPendingIntent)
            }
            mtdAddAction.invoke(instance, R.drawable.fin_applet_notification_next, "", nextPendingIntent)
            mtdAddAction.invoke(instance, R.drawable.fin_applet_notification_exit, "", exitPendingIntent)

            val mtdBuild = clazzNotificationCompatBuilder.getMethod("build")
            // The try returns on success, so the fallback line after the catch runs only when
            // reflection failed.
            return mtdBuild.invoke(instance) as Notification
        } catch (t: Throwable) {
            /**
             * can not find androidx.core.app.NotificationCompat class, we need to implementation 'com.android.support:appcompat-v7'
             * or implementation 'androidx.appcompat:appcompat'
             */
            Log.e("BackgroundAudioService", t.toString())
            Log.e("BackgroundAudioService", "createNotificationUseAndroidX failed! please implementation 'appcompat-v7' or 'androidx'")
            Log.e("BackgroundAudioService", "createNotificationUseAndroidX failed! to create simple Notification")
        }
        return createSimpleNotification()
    }

    /**
     * The last fallback. It keeps the title, content and cover but has no media style and no
     * buttons, so playback cannot be controlled from this notification. On API 26+ it posts to the
     * same "audio" channel.
     */
    private fun createSimpleNotification(): Notification {
        val title = backgroundAudioManager.getTitle()
        val epname = backgroundAudioManager.getAlbum().orEmpty()
            .let {
                if (it.isNotEmpty()) {
                    "$it - "
                } else {
                    it
                }
            }
        val singer = backgroundAudioManager.getSinger().orEmpty()
        val content = epname + singer

        // Channel setup matches createNotification, so switching between the rich and simple
        // versions does not change the channel settings.
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val nc = NotificationChannel("audio", "audio", importance)
            nc.setSound(null, null)
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(nc)
            Notification.Builder(this, "audio").apply {
                setPriority(Notification.PRIORITY_LOW)
                setSound(null)
                setSmallIcon(R.drawable.fin_applet_notification_logo)
                setContentTitle(title)
                setContentText(content)
                backgroundAudioManager.getCover()?.let {
                    setLargeIcon(it)
                }
            }.build()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.Builder(this).apply {
                setPriority(Notification.PRIORITY_LOW)
                setSound(null)
                setSmallIcon(R.drawable.fin_applet_notification_logo)
                setContentTitle(title)
                setContentText(content)
                backgroundAudioManager.getCover()?.let {
                    setLargeIcon(it)
                }
            }.build()
        } else {
            Notification.Builder(this@BackgroundAudioService).apply {
                setPriority(Notification.PRIORITY_LOW)
                setSound(null)
                setSmallIcon(R.drawable.fin_applet_notification_logo)
                setContentTitle(title)
                setContentText(content)
                backgroundAudioManager.getCover()?.let {
                    setLargeIcon(it)
                }
            }.build()
        }
        return notification
    }

    /**
     * Any Exception from the rich path, such as a missing resource or a builder error, produces
     * the simple notification instead. Every caller therefore gets a non-null Notification.
     */
    private fun buildNotification(): Notification {
        return try {
            createNotification()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("BackgroundAudioService", "createNotification failed! to create simple Notification")
            createSimpleNotification()
        }
    }

    /**
     * The notification is posted before the receiver is registered. At this point actionPlaying is
     * false, so it shows the play button.
     */
    override fun onCreate() {
        startForegroundNotification()
        registerActionReceiver()
    }

    /**
     * Logging is set up first so the log line below already respects the flag. The flag is handed
     * to the manager only when an "action" extra is also present.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var hasLogEnable = false
        if (intent != null && intent.hasExtra("isLogEnable")) {
            hasLogEnable = true
            logEnabled = intent.getBooleanExtra("isLogEnable", false)
        }
        log("onStartCommand intent:$intent flags:$flags startId:$startId")
        // Runs on every start command, including ones without an action, and re-posts the
        // foreground notification with the current state.
        startForegroundNotification()
        if (intent != null) {
            val action = intent.getStringExtra("action")
            if (action != null) {
                if (hasLogEnable) {
                    backgroundAudioManager.setDebugEnabled(logEnabled)
                }
                // Set again on each command, so the callback is restored after a previous
                // onDestroy cleared it on the shared manager.
                backgroundAudioManager.setCallback(this)
                if (action == "play") {
                    handlePlay(intent)
                } else if (action == "stop") {
                    handleStop()
                } else if (action == "pause") {
                    handlePause()
                } else if (action == "seek") {
                    handleSeek(intent)
                }
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        // Playback resumes only when a new start intent arrives.
        return Service.START_NOT_STICKY
    }

    /**
     * Returning null means clients cannot bind; control happens only through start intents and
     * broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? {
        log("onBind intent:$intent")
        return null
    }

    /**
     * Playback is stopped and the callback detached before the receiver is unregistered. That way
     * no callback or button broadcast reaches a service that is going away.
     */
    override fun onDestroy() {
        log("onDestroy")
        handleStop()
        backgroundAudioManager.setCallback(null)
        unregisterActionReceiver()
        // Passing true also removes the notification posted under NOTIFICATION_ID.
        stopForeground(true)
    }

    private fun handlePlay(intent: Intent?) {
        if (intent == null) {
            // resume
            actionPlaying = true
            backgroundAudioManager.resume()
            updateNotification()
        } else {
            // "src" and "title" are required. If either extra is missing, the method returns
            // without touching actionPlaying, the manager or the notification.
            val src = intent.getStringExtra("src") ?: return
            val title = intent.getStringExtra("title") ?: return
            val epname = intent.getStringExtra("epname")
            val singer = intent.getStringExtra("singer")
            val coverImgUrl = intent.getStringExtra("coverImgUrl")
            // If the extras are absent, playback starts at 0.0 at normal speed (rate 1.0).
            val startTime = intent.getDoubleExtra("startTime", 0.0)
            val playbackRate = intent.getDoubleExtra("playbackRate", 1.0)

            actionPlaying = true
            // The manager takes singer before epname, which is the reverse of the order the extras
            // are read in.
            backgroundAudioManager.play(src, title, singer, epname, coverImgUrl, startTime, playbackRate)
            updateNotification()
        }
    }

    private fun handlePause() {
        actionPlaying = false
        backgroundAudioManager.pause()
        updateNotification()
    }

    /**
     * A missing "currentTime" extra seeks to 0.0. Seeking changes neither actionPlaying nor the
     * notification.
     */
    private fun handleSeek(intent: Intent) {
        val currentTime = intent.getDoubleExtra("currentTime", 0.0)
        backgroundAudioManager.seekTo(currentTime)
    }

    /**
     * Reached from the EXIT button, the "stop" action and onDestroy. stopSelf ends the service,
     * which leads to onDestroy.
     */
    private fun handleStop() {
        actionPlaying = false
        backgroundAudioManager.stop()
        stopSelf()
    }

    /**
     * The cover may arrive after the first notification was built. Rebuilding lets
     * createNotification read it from the manager as the large icon.
     */
    override fun onCoverLoaded(bitmap: Bitmap) {
        updateNotification()
    }

    override fun onPlay() {
        actionPlaying = true
        updateNotification()
    }

    override fun onPause() {
        actionPlaying = false
        updateNotification()
    }

    /**
     * Completion and errors both reset the button to play, so the user can start again from the
     * notification.
     */
    override fun onCompletion() {
        actionPlaying = false
        updateNotification()
    }

    override fun onError() {
        actionPlaying = false
        updateNotification()
    }

    /**
     * Posting under NOTIFICATION_ID replaces the foreground notification in place instead of
     * adding a second one.
     */
    private fun updateNotification() {
        val notification = buildNotification()
        this.notification = notification
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    private fun startForegroundNotification() {
        val notification = buildNotification()
        this.notification = notification
        // Apps targeting API 28 or later must declare FOREGROUND_SERVICE to call startForeground.
        // When isPermissionDeclared does not report it, the notification is built and stored but
        // not posted here.
        if (applicationInfo.targetSdkVersion >= android.os.Build.VERSION_CODES.P) {
            // android 9 or higher
            if (isPermissionDeclared(Manifest.permission.FOREGROUND_SERVICE)) {
                startForeground(NOTIFICATION_ID, notification)
            }
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        /**
         * Shared by startForeground and notify so every update targets the same notification.
         */
        private const val NOTIFICATION_ID = 1001

        /**
         * PREVIOUS and NEXT are used only in the notification's button intents; the receiver's
         * filter lists PLAY, PAUSE and EXIT.
         */
        private const val BACKGROUND_AUDIO_ACTION_PREVIOUS = "finclip.backgroundaudio.PREVIOUS"
        private const val BACKGROUND_AUDIO_ACTION_PLAY = "finclip.backgroundaudio.PLAY"
        private const val BACKGROUND_AUDIO_ACTION_PAUSE = "finclip.backgroundaudio.PAUSE"
        private const val BACKGROUND_AUDIO_ACTION_NEXT = "finclip.backgroundaudio.NEXT"
        private const val BACKGROUND_AUDIO_ACTION_EXIT = "finclip.backgroundaudio.EXIT"
    }
}
