package com.syvonix.lib.applet.api.file

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileModuleTest {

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
    fun userFilesAreWrittenAppendedReadAndListed() {
        // recursive true creates the notes folder along with any missing parent folders.
        assertEquals("mkdir:ok", applet.call("mkdir", """{"dirPath":"finfile://usr/notes","recursive":true}""").getString("errMsg"))
        val path = "finfile://usr/notes/a.txt"
        assertEquals("writeFile:ok", applet.call("writeFile", """{"filePath":"$path","data":"ab","encoding":"utf8"}""").getString("errMsg"))
        // appendFileSync goes through callSync, whose answer may be null, hence the !!.
        assertEquals("appendFileSync:ok", applet.callSync("appendFileSync", """{"filePath":"$path","data":"c","encoding":"utf8"}""")!!.getString("errMsg"))
        assertEquals("abc", applet.call("readFile", """{"filePath":"$path","encoding":"utf8"}""").getString("data"))
        // Only the first listed name is checked, and the folder holds only a.txt.
        assertEquals("a.txt", applet.call("readdir", """{"dirPath":"finfile://usr/notes"}""").getJSONArray("files").getString(0))
        // The user folder is the applet's user-data folder.
        val onDisk = File(applet.apiManager.getAppConfig().getMiniAppUserDataPath(applet.activity), "notes/a.txt")
        assertEquals("abc", onDisk.readText())
    }

    @Test
    fun tempFileIsSavedIntoTheStoreAndListed() {
        File(applet.apiManager.getAppConfig().getMiniAppTempPath(applet.activity), "t.bin").writeBytes(byteArrayOf(1, 2, 3))
        val saved = applet.call("saveFile", """{"tempFilePath":"finfile://t.bin"}""")
        assertEquals("finfile://store/t.bin", saved.getString("savedFilePath"))
        val list = applet.call("getSavedFileList").getJSONArray("fileList")
        assertEquals("finfile://store/t.bin", list.getJSONObject(0).getString("filePath"))
        // size is the byte count, and three bytes were written.
        assertEquals(3, list.getJSONObject(0).getInt("size"))
    }

    @Test
    fun fileDescriptorCallsWriteAndReadThroughOneFd() {
        // The a+ flag opens the file for appending and reading and creates it if it is missing, as
        // in fopen.
        val fd = applet.call("open", """{"filePath":"finfile://usr/fd.txt","flag":"a+"}""").getString("fd")
        assertEquals("write:ok", applet.call("write", """{"fd":"$fd","data":"xyz","encoding":"utf8"}""").getString("errMsg"))
        assertEquals("close:ok", applet.call("close", """{"fd":"$fd"}""").getString("errMsg"))
        assertEquals("xyz", applet.call("readFile", """{"filePath":"finfile://usr/fd.txt","encoding":"utf8"}""").getString("data"))
        // Once closed, the fd is no longer known, so a second close fails with this message.
        assertEquals("close:fail bad file descriptor", applet.call("close", """{"fd":"$fd"}""").getString("errMsg"))
    }

    @Test
    fun writesOutsideTheUserFolderAndMissingFilesFail() {
        assertEquals("writeFile:fail permission denied, open finfile://x.txt",
            applet.call("writeFile", """{"filePath":"finfile://x.txt","data":"a"}""").getString("errMsg"))
        // Only the prefix is checked, so any detail that follows it may vary.
        assertTrue(applet.call("readFile", """{"filePath":"finfile://usr/none.txt"}""").getString("errMsg")
            .startsWith("readFile:fail no such file or directory"))
    }

    @Test
    fun dataThatIsNotHexFailsTheWrites() {
        // "zz" is not hex, so decoding fails. The same data also fails the fd write below.
        assertTrue(applet.call("writeFile", """{"filePath":"finfile://usr/h.bin","data":"zz","encoding":"hex"}""").getString("errMsg")
            .startsWith("writeFile:fail"))
        val fd = applet.call("open", """{"filePath":"finfile://usr/h.bin","flag":"w"}""").getString("fd")
        assertTrue(applet.call("write", """{"fd":"$fd","data":"zz","encoding":"hex"}""").getString("errMsg").startsWith("write:fail"))
    }

    @Test
    fun openDocumentHandsTheFileToAViewer() {
        // FileProvider keeps each authority's roots for the process; this test has its own files.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let {
            (it.get(null) as MutableMap<*, *>).clear()
        }
        // Writes a small file named a.pdf, for which the test expects the type application/pdf.
        val pdf = File(applet.apiManager.getAppConfig().getMiniAppUserDataPath(applet.activity), "a.pdf").apply { writeText("%PDF") }

        assertEquals("openDocument:ok", applet.call("openDocument", """{"filePath":"finfile://usr/a.pdf"}""").getString("errMsg"))
        // The viewer is started from the application, not from the activity, so the intent is
        // taken from the application's shadow.
        val intent = shadowOf(applet.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        // The data must be the content URI that FinAppletFileProvider gives for this file.
        assertEquals(FinAppletFileProvider.getFileUri(applet.application, pdf), intent.data)
    }

    @Test
    fun aFileChosenFromAMessageCanBeReadBack() {
        // The chosen file lies in the cache folder, outside the applet's own folders. The path
        // returned for it must still be readable through readFile.
        val picked = File(applet.application.cacheDir, "note.txt").apply { writeText("hello") }
        val id = applet.bridge.nextId()
        // Made asynchronously, so the picker's result can be fed back before the answer is
        // awaited.
        applet.apiManager.invokeAsync(Event("chooseMessageFile", """{"count":1,"type":"file"}""", id), applet.bridge)
        applet.idle()
        val picker = shadowOf(applet.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(applet.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        // tempFiles holds one entry for each chosen file, and count was 1.
        val file = applet.bridge.await(id, 5000, applet).getJSONArray("tempFiles").getJSONObject(0)
        assertEquals("note.txt", file.getString("name"))
        assertEquals("hello", applet.call("readFile", """{"filePath":"${file.getString("path")}","encoding":"utf8"}""").getString("data"))
    }
}
