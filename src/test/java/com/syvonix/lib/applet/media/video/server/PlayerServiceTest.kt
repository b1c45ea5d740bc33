/*
 * Checks that PlayerServiceManager starts and binds PlayerService and hands a player to the
 * callback. It also checks that the player is kept under both values it was acquired with.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.syvonix.lib.applet.media.video.player.PlayerContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aVideoPlayerBindsAndStartsThePlayerServiceAndIsKeptPerPageAndPlayer() {
        val intent = Intent(context, PlayerService::class.java)
        val service = Robolectric.buildService(PlayerService::class.java, intent).create().get()
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, PlayerService::class.java), service.onBind(intent)
        )

        var acquired: PlayerContext? = null
        PlayerServiceManager.acquirePlayer(context, 3, "video-1") { acquired = it }
        // Idling runs the pending connection and callback before acquired is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(PlayerService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        assertNotNull(acquired)
        assertSame(acquired, PlayerServiceManager.findPlayer(3, "video-1"))
        // The same player id with 4 instead of 3 gives null, so a lookup needs both values to
        // match.
        assertEquals(null, PlayerServiceManager.findPlayer(4, "video-1"))
        // START_STICKY asks the system to recreate the service if its process is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1))
    }
}
