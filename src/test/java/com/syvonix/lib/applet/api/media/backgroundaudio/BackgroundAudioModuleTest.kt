/*
 * Tests the applet's background audio API from the applet side. Calls go through
 * `AppletApiHarness`, and the service-start intents that Robolectric records are checked.
 * `audioServiceStarts` drains Robolectric's queue of started services, so every call returns only
 * the starts made since the previous call. The tests cover the play intent and its extras, a
 * failed call when the title or manifest permission is missing, and the stop sent when the screen
 * goes away. They also cover the player's broadcast being forwarded into the service `WebView` as
 * a JavaScript event.
 */
package com.syvonix.lib.applet.api.media.backgroundaudio

import android.Manifest
import android.content.Intent
import android.webkit.WebView
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.service.ServiceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundAudioModuleTest {

    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        applet = AppletApiHarness()
    }

    @After
    fun tearDown() {
        // One test finishes the activity itself, and finishing it twice is avoided by checking
        // `isDestroyed` first.
        if (!applet.activity.isDestroyed) applet.finish()
    }

    /** The starts of the background audio service, among the services the applet started. */
    private fun audioServiceStarts() = generateSequence { shadowOf(applet.application).nextStartedService }
        .filter { it.component?.className == BackgroundAudioService::class.java.name }.toList()

    @Test
    fun playStartsTheServiceWithTheSongAndAClampedRate() {
        val result = applet.call("backgroundAudioManager",
            """{"cname":"play","data":{"src":"audio/song.mp3","title":"Song","playbackRate":3}}""")

        assertEquals("backgroundAudioManager:ok", result.getString("errMsg"))
        val intent = audioServiceStarts().single()
        assertEquals("play", intent.getStringExtra("action"))
        // A path in the applet is played from the applet's source folder.
        assertEquals(applet.apiManager.getAppConfig().getMiniAppSourcePath(applet.activity) + "audio/song.mp3",
            intent.getStringExtra("src"))
        // The delta of 0.0 demands exactly 2.0, not merely a value close to it.
        assertEquals(2.0, intent.getDoubleExtra("playbackRate", 0.0), 0.0)
    }

    @Test
    fun stoppingTheScreenStopsTheAudioOfAnAppletWithoutBackgroundAudio() {
        applet.call("backgroundAudioManager", PLAY)
        // This drains the play start from the queue, so the next call sees only what finishing the
        // activity started.
        audioServiceStarts()

        applet.finish()

        // The stop is expected as exactly one new start of the audio service.
        assertEquals("stop", audioServiceStarts().single().getStringExtra("action"))
    }

    @Test
    fun anEventOfThePlayerReachesTheApplet() {
        // The player in the service reports its events as this broadcast.
        applet.application.sendBroadcast(Intent("finclip.backgroundaudio.EVENT").putExtra("event", "onPlay"),
            applet.application.broadcastPermission())
        applet.idle()

        val service: ServiceView = applet.activity.finAppletContainer.finAppletLoader.appletConfig
        val lazy = ServiceView::class.java.getDeclaredField("mServiceWebView\$delegate").apply { isAccessible = true }.get(service) as Lazy<*>
        // A missing script becomes "", so the assertion below fails with its message instead of a
        // null error.
        val script = shadowOf(lazy.value as WebView).lastEvaluatedJavascript ?: ""
        // The player's event name arrives under "method" in the `backgroundAudioEvent` payload.
        assertTrue(script, script.contains("subscribeHandler('backgroundAudioEvent',{\"method\":\"onPlay\"}"))
    }

    @Test
    fun playWithoutATitleFailsAndStartsNoService() {
        val result = applet.call("backgroundAudioManager", """{"cname":"play","data":{"src":"audio/song.mp3"}}""")

        assertEquals("title is empty!", result.getString("errMsg"))
        assertTrue(audioServiceStarts().isEmpty())
    }

    @Test
    fun playWithoutTheForegroundServicePermissionDeclaredFailsAndStartsNoService() {
        val packageInfo = shadowOf(applet.application.packageManager).getInternalMutablePackageInfo(applet.application.packageName)
        // This drops `FOREGROUND_SERVICE` from the declared permissions, so play must refuse
        // before any service starts.
        packageInfo.requestedPermissions = packageInfo.requestedPermissions.filter { it != Manifest.permission.FOREGROUND_SERVICE }.toTypedArray()

        val result = applet.call("backgroundAudioManager", PLAY)

        assertEquals("BackgroundAudioManager need uses-permission:android.permission.FOREGROUND_SERVICE", result.getString("errMsg"))
        assertTrue(audioServiceStarts().isEmpty())
    }

    private companion object {
        /**
         * These extras form a valid play request: a source path plus the required title.
         */
        const val PLAY = """{"cname":"play","data":{"src":"audio/song.mp3","title":"Song"}}"""
    }
}
