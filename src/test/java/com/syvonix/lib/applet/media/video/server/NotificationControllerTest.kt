/*
 * Checks that PlayerService puts a background-playing player under a foreground notification on
 * the "Media" channel. It also checks that foreground ends once that player is released.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Intent
import com.syvonix.lib.applet.media.video.IPlayerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NotificationControllerTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aPlayerInBackgroundPlaybackPlaysOnUnderAForegroundNotificationUntilReleased() {
        val intent = Intent(context, PlayerService::class.java)
        val service = Robolectric.buildService(PlayerService::class.java, intent).create().get()
        // Within one process, Stub.asInterface returns the service's own binder object, so the
        // calls below go straight to the service.
        val binder = IPlayerService.Stub.asInterface(service.onBind(intent))
        val url = "http://127.0.0.1/video.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 0))
        val player = binder.createPlayer(1, "video-1")
        player.setDataSource(url)

        // The page sends the player to background playback.
        player.enterBackgroundPlayback()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Media", notification.channelId)
        assertFalse(shadowOf(service).isForegroundStopped)

        // Releasing the only player in this test ends foreground.
        player.release()
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
