/*
 * Tests the video player API of an applet page end to end: a player is inserted, operated, taken
 * fullscreen and sent to background playback. After each step the test checks the page's view tree
 * or the notifications. Each test first registers PlayerService's binder through
 * bindPlayerService, since the player runs in that service. send is used where only the effect
 * matters, and invoke where the returned errMsg is checked.
 */
package com.syvonix.lib.applet.media.video

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.media.video.server.PlayerService
import com.syvonix.lib.applet.pagecore.AppletPage
import com.syvonix.uniplugins_mopsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoPlayerContextTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
    }

    /**
     * Walks the view tree depth first and collects every DanmuVideoView. A DanmuVideoView is
     * returned on its own, so views nested inside one are not searched, and non-group views give
     * nothing.
     */
    private fun View.videoViews(): List<DanmuVideoView> = when (this) {
        is DanmuVideoView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).videoViews() }
        else -> emptyList()
    }

    /** The player runs in PlayerService, which the page binds to. */
    private fun bindPlayerService() {
        val application = page.harness.application
        val intent = Intent(application, PlayerService::class.java)
        val service = Robolectric.buildService(PlayerService::class.java, intent).create().get()
        // bindService calls for this component then receive the service's binder, so the page can
        // reach the player.
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, PlayerService::class.java), service.onBind(intent)
        )
    }

    @Test
    fun aVideoPlayerIsInsertedOperatedAndRemoved() {
        bindPlayerService()

        page.send("insertVideoPlayer", """{"videoPlayerId":"v1","autoplay":false,"src":"/video.mp4",
            "position":{"left":0,"top":0,"width":300,"height":200}}""")
        assertEquals(1, page.view.videoViews().size)

        assertEquals("operateVideoPlayer:ok", page.invoke("operateVideoPlayer", """{"videoPlayerId":"v1","type":"pause"}""").getString("errMsg"))
        // v2 was never inserted, so operating it gives a fail errMsg.
        assertEquals("operateVideoPlayer:fail", page.invoke("operateVideoPlayer", """{"videoPlayerId":"v2","type":"pause"}""").getString("errMsg"))

        assertEquals("removeVideoPlayer:ok", page.invoke("removeVideoPlayer", """{"videoPlayerId":"v1"}""").getString("errMsg"))
        // videoViews ignores visibility, so a count of 0 means removal took the player out of the
        // page's tree instead of hiding it.
        assertEquals(0, page.view.videoViews().size)
    }

    @Test
    fun aPlayerGoesFullscreenInThePlayerWindowAndBack() {
        bindPlayerService()
        page.send("insertVideoPlayer", """{"videoPlayerId":"v1","autoplay":false,"src":"/video.mp4",
            "position":{"left":0,"top":0,"width":300,"height":200}}""")
        val activity = page.harness.activity

        // direction 90 asks for a sideways fullscreen, which the landscape orientation asserted
        // below confirms.
        page.invoke("operateVideoPlayer", """{"videoPlayerId":"v1","type":"requestFullScreen","direction":90}""")
        // The player moves to the player window over the page, in landscape.
        val window = activity.findViewById<ViewGroup>(R.id.fin_applet_player_window)
        assertEquals(1, window.videoViews().filter { it.visibility == View.VISIBLE }.size)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        page.invoke("operateVideoPlayer", """{"videoPlayerId":"v1","type":"exitFullScreen"}""")
        // Only visible players are counted, so this holds whether exiting fullscreen removes the
        // player from the window or hides it there.
        assertEquals(0, window.videoViews().filter { it.visibility == View.VISIBLE }.size)
    }

    @Test
    fun aPlayingVideoGoesOnInTheBackgroundUnderTheServicesNotification() {
        bindPlayerService()
        // The service's notification id is the calling process's pid, which a device never gives as 0.
        ShadowBinder.setCallingPid(android.os.Process.myPid() + 1)
        val notifications = shadowOf(page.harness.application.getSystemService(NotificationManager::class.java))
        val src = "https://example.com/video.mp4"
        // The shadow player learns this source is 60000 ms long with no preparation delay. It can
        // prepare at once and keeps playing for the whole test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), ShadowMediaPlayer.MediaInfo(60000, 0))
        page.send("insertVideoPlayer", """{"videoPlayerId":"v1","autoplay":false,"src":"$src","title":"Clip",
            "position":{"left":0,"top":0,"width":300,"height":200}}""")

        page.send("operateVideoPlayer", """{"videoPlayerId":"v1","type":"play"}""")
        // Idling lets the play request finish on the main looper before background playback is
        // requested.
        shadowOf(Looper.getMainLooper()).idle()
        page.send("operateVideoPlayer", """{"videoPlayerId":"v1","type":"requestBackgroundPlayback"}""")
        // Background playback of a playing video posts exactly one notification, and exiting it
        // removes that notification again.
        assertEquals(1, notifications.size())

        page.send("operateVideoPlayer", """{"videoPlayerId":"v1","type":"exitBackgroundPlayback"}""")
        assertEquals(0, notifications.size())
    }
}
