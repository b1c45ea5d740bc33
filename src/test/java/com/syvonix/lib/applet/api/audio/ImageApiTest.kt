package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageApiTest {

    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        applet = AppletApiHarness()
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    @Test
    fun previewOpensTheViewerOnTheCurrentImage() {
        val result = applet.call("previewImage", """{"urls":["finfile://a.png","finfile://usr/b.png"],"current":"finfile://usr/b.png"}""")
        assertEquals("previewImage:ok", result.getString("errMsg"))
        val intent = shadowOf(applet.activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra(MediaViewerActivity.EXTRA_INDEX, -1))
        intent.setExtrasClassLoader(MediaViewerData::class.java.classLoader)
        val data = intent.getParcelableArrayListExtra<MediaViewerData>(MediaViewerActivity.EXTRA_MEDIA_DATA)!!
        val config = applet.apiManager.getAppConfig()
        assertEquals(config.getMiniAppTempPath(applet.activity) + "a.png", data[0].url)
        assertEquals(config.getMiniAppUserDataPath(applet.activity) + "b.png", data[1].url)
    }

    @Test
    fun previewWithoutUrlsFails() {
        assertEquals("previewImage:fail", applet.call("previewImage", """{"urls":[]}""").getString("errMsg"))
    }
}
