/*
 * Runs `BackgroundAudioService` under Robolectric with the same play intent the module builds. It
 * checks that the service goes to the foreground and that its notification shows the song's
 * metadata. `ShadowMediaPlayer` needs media info registered for the source before the player uses
 * it. For that reason, the media info is added before the service is built.
 */
package com.syvonix.lib.applet.api.media.backgroundaudio

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class BackgroundAudioServiceTest {

    /**
     * This is the application context used for the intent and for looking up the notification
     * manager.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** The intent BackgroundAudioModule's play builds for the service. */
    private fun playIntent() = Intent(context, BackgroundAudioService::class.java).apply {
        putExtra("action", "play")
        putExtra("isLogEnable", false)
        putExtra("src", SRC)
        putExtra("title", "Song")
        putExtra("epname", "Album")
        putExtra("singer", "Singer")
        putExtra("startTime", 0.0)
        // Starting at 0.0 and a rate of 1.0 keep the play request plain, so only the metadata
        // extras matter to the assertions.
        putExtra("playbackRate", 1.0)
    }

    @Test
    fun playRunsInTheForegroundWithTheSongInItsNotification() {
        // Media info with a duration of 1000 ms and a preparation delay of 0 lets the shadow
        // player accept SRC without any network access.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SRC), ShadowMediaPlayer.MediaInfo(1000, 0))
        val controller = Robolectric.buildService(BackgroundAudioService::class.java, playIntent()).create()
        // A foreground notification must already exist after `create()`, before any start command
        // has been delivered.
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)

        // This delivers the play intent with flags 0 and start id 1.
        controller.startCommand(0, 1)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The newest notification is taken, because the service may post more than one.
        val shown = shadowOf(manager).allNotifications.last()
        assertEquals("Song", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Album, then singer, as the notification joins them.
        assertEquals("Album - Singer", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    private companion object {
        /**
         * SRC serves only as the key for the shadow player's media info.
         */
        const val SRC = "http://127.0.0.1:9/song.mp3"
    }
}
