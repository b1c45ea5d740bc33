/*
 * Checks that FinAppletFileProvider turns a file under the app's files folder into a content URI
 * under the package's finapplet provider authority, and that it refuses a path outside its roots.
 */
package com.syvonix.lib.applet.modules.provider

import android.support.v4.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FinAppletFileProviderTest {

    private val application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // FileProvider keeps the roots of each authority for the life of the class; each test has
        // its own data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let {
            (it.get(null) as MutableMap<*, *>).clear()
        }
    }

    @Test
    fun anAppletFileIsSharedUnderTheSdksAuthority() {
        val file = File(application.filesDir, "finapplet/shared/a.png").apply { parentFile!!.mkdirs(); writeText("x") }

        val uri = FinAppletFileProvider.getFileUri(application, file)

        assertEquals("content", uri.scheme)
        assertEquals("${application.packageName}.finapplet.provider", uri.authority)
        // The path begins with the root's name, files, followed by the file's path below filesDir.
        assertEquals("/files/finapplet/shared/a.png", uri.path)
    }

    @Test(expected = IllegalArgumentException::class)
    fun aFileOutsideTheSharedFoldersIsRefused() {
        FinAppletFileProvider.getFileUri(application, File("/proc/self/status"))
    }
}
