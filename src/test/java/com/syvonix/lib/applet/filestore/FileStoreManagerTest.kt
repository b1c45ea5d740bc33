/*
 * Exercises FileStoreManager's stores, using a fresh manager for each read so the data has to come
 * back from disk rather than from one instance's memory. The applet store writes one file per
 * applet id under finapplet/store/applet, and that file must not contain the plain name. Used
 * applets upsert by id. Report events go into one store per server host, whatever the URL scheme.
 * Domain certificates are kept per organ, and rendering cache entries per page id.
 */
package com.syvonix.lib.applet.filestore

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.RenderingCache
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.db.entity.UsedApplet
import com.syvonix.lib.applet.modules.common.gSon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The launcher's local stores: encrypted JSON files under the app's files directory. */
@RunWith(RobolectricTestRunner::class)
class FileStoreManagerTest {

    private val application = RuntimeEnvironment.getApplication()

    /**
     * Builds a ReportEvent from JSON with gSon, so only the id differs between events.
     */
    private fun event(eventId: String) = gSon.fromJson("""{"id":"$eventId","eventType":"t","eventName":"n","timestamp":1}""", ReportEvent::class.java)

    @Test
    fun appletIsStoredEncryptedAndReadByAnotherManager() {
        FileStoreManager(application).appletStore.saveApplet(FinApplet(id = "app1", name = "Visible Name"))
        val file = File(application.filesDir, "finapplet/store/applet/app1")
        // The saved name must not appear in the raw file text, so the stored bytes are not plain
        // JSON.
        assertFalse(file.readText().contains("Visible Name"))
        assertEquals("Visible Name", FileStoreManager(application).appletStore.getApplet("app1")!!.name)
    }

    @Test
    fun usedAppletsUpsertById() {
        val store = FileStoreManager(application).usedAppletStore
        store.upsert(UsedApplet("a", 1, 1))
        store.upsert(UsedApplet("b", 1, 1))
        store.upsert(UsedApplet("a", 2, 2))
        // Upserting "a" again drops its old entry and appends the new one after "b", giving
        // ("b",1), ("a",2).
        assertEquals(listOf("b" to 1, "a" to 2), FileStoreManager(application).usedAppletStore.loadAll()!!.map { it.id to it.numberUsed })
    }

    @Test
    fun reportEventsAppendPerServerHost() {
        val manager = FileStoreManager(application)
        manager.getReportStore("https://api.example").addEvent(event("e1"))
        manager.getReportStore("http://api.example").addEvent(event("e2"))
        // The https and http URLs both reach the store opened by the bare host, so e2 is appended
        // after e1.
        assertEquals(listOf("e1", "e2"), FileStoreManager(application).getReportStore("api.example").loadAll()!!.map { it.id })
    }

    @Test
    fun domainCertificatesPerOrganAndRenderingCache() {
        val manager = FileStoreManager(application)
        manager.getDomainStore("org1").saveAll(listOf(DomainCrt("org1", "a.example", "crt")))
        assertEquals("crt", FileStoreManager(application).getDomainStore("org1").getAll()!![0].crt)
        // An organ with nothing saved gives null, not an empty list.
        assertNull(manager.getDomainStore("org2").getAll())
        manager.renderingCacheStore.save(RenderingCache("page1", "<p/>"))
        assertEquals("<p/>", FileStoreManager(application).renderingCacheStore.load("page1")!!.data)
    }
}
