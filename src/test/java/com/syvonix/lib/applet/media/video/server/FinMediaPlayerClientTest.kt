/*
 * Tests the media player that FinMediaPlayerClient hands out. It drives the player through
 * prepare, play and completion against Robolectric's shadow media player and records the
 * listener's callbacks as strings.
 */
package com.syvonix.lib.applet.media.video.server

import android.net.Uri
import android.os.Looper
import com.syvonix.lib.applet.media.video.server.system.AndroidMediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FinMediaPlayerClientTest {

    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()

    /**
     * Each call gets a player from the client and hooks a listener that records prepared,
     * completed and error events. onInfo and onError both report true.
     */
    private fun player() = FinMediaPlayerClient.getMediaPlayer().apply {
        setPlayerListener(object : AbsFinMediaPlayer.PlayerListener {
            override fun onPrepared(mp: AbsFinMediaPlayer) { events += "prepared" }
            override fun onInfo(mp: AbsFinMediaPlayer, what: Int, extra: Int) = true
            override fun onBufferingUpdate(mp: AbsFinMediaPlayer, percent: Int) {}
            override fun onSeekComplete(mp: AbsFinMediaPlayer) {}
            override fun onCompletion(mp: AbsFinMediaPlayer) { events += "completed" }
            override fun onError(mp: AbsFinMediaPlayer, what: Int, extra: Int, error: String?) = events.add("error $error")
            override fun onVideoSizeChanged(width: Int, height: Int) {}
        })
    }

    @Test
    fun withoutTheIjkPluginTheSystemEnginePlaysASourceToItsEnd() {
        val src = "https://example.com/clip.mp4"
        // The source is registered as 1000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(src), null), ShadowMediaPlayer.MediaInfo(1000, 0))
        val player = player()
        assertTrue(player is AndroidMediaPlayer)

        player.setDataSource(context, src, null)
        player.prepareAsync()
        // Idling delivers onPrepared before start is called.
        shadowOf(Looper.getMainLooper()).idle()
        player.start()
        assertTrue(player.isPlaying)
        // Two seconds outlast the 1000 ms clip, so onCompletion fires and the list ends with
        // "completed".
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(listOf("prepared", "completed"), events)
    }

    @Test
    fun aSourceTheEngineCannotOpenIsReportedAsAnErrorNotThrown() {
        // No media info is registered for this source, so the shadow player cannot open it. The
        // client must report exactly one error through the listener, and setDataSource must return
        // normally.
        player().setDataSource(context, "https://example.com/missing.mp4", null)
        assertEquals(1, events.count { it.startsWith("error") })
    }
}
