/*
 * Exercises the file stores StoreManager hands out: the applet, used-applet, organ, API, privacy
 * and rendering caches. The manager is a shared instance. Each test works under a fresh id built
 * from System.nanoTime and filters or looks up by it, which keeps its entries apart from any
 * others.
 */
package com.syvonix.lib.applet.cache

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.RenderingCache
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.PrivacySetting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The encrypted file caches StoreManager hands out. */
@RunWith(RobolectricTestRunner::class)
class StoreManagerTest {

    private val stores = StoreManager.getInstance(RuntimeEnvironment.getApplication())
    private val id = "t" + System.nanoTime()

    /**
     * Builds a minimal ReportEvent from JSON through the shared gSon instance.
     */
    private fun event(eventId: String) = gSon.fromJson("""{"id":"$eventId","eventType":"t","eventName":"n","timestamp":1}""", ReportEvent::class.java)

    @Test
    fun appletIsReadBackFromItsFile() {
        stores.appletStore.saveApplet(FinApplet(id = id, version = "1.2.3", path = "/p/$id.zip"))
        // getOrLoad returns the saved applet with its version and path intact.
        val fromDisk = stores.appletStore.getOrLoad(id, true)!!
        assertEquals("1.2.3", fromDisk.version)
        assertEquals("/p/$id.zip", fromDisk.path)
        stores.appletStore.delete(id)
        // After delete, getApplet finds nothing.
        assertNull(stores.appletStore.getApplet(id))
    }

    @Test
    fun usedAppletIsKeptOncePerAppletAndUser() {
        val used = stores.usedAppletStore
        used.markUsed(FinApplet(id = id, numberUsed = 1), "u1")
        // A second mark for the same applet and user replaces the first, keeping numberUsed 2.
        used.markUsed(FinApplet(id = id, numberUsed = 2), "u1")
        used.markUsed(FinApplet(id = id, numberUsed = 5), "u2")
        val mine = used.getAll()!!.filter { it.id == id }
        // The entries for u1 and u2 are kept apart and stay in the order they were first marked.
        assertEquals(listOf(2 to "u1", 5 to "u2"), mine.map { it.numberUsed to it.userId })
    }

    @Test
    fun domainCertificatesAreKeptPerOrgan() {
        // Asking twice for an organ gives the same instance.
        assertSame(stores.getOrganStore(id), stores.getOrganStore(id))
        stores.getOrganStore(id).saveAll(listOf(DomainCrt(id, "a.example", "crt-a")))
        assertEquals(listOf("crt-a"), stores.getOrganStore(id).getAll()!!.map { it.crt })
        // An organ never written answers null, not an empty list.
        assertNull(stores.getOrganStore(id + "x").getAll())
    }

    @Test
    fun reportEventsOfOneServerShareAStoreWhateverTheScheme() {
        stores.getApiStore("https://$id.example").add(event("e1"))
        stores.getApiStore("http://$id.example").add(event("e2"))
        // https, http and no scheme all reach the same store, which keeps insertion order.
        assertEquals(listOf("e1", "e2"), stores.getApiStore("$id.example").getAll()!!.map { it.id })
    }

    @Test
    fun privacySettingIsFoundByAppId() {
        val setting = gSon.fromJson("""{"appId":"$id","fixedStorageTime":30,"additionalDocName":"doc"}""", PrivacySetting::class.java)
        stores.privacySettingStore.save(setting)
        // The setting is found by the appId inside it.
        assertEquals("doc", stores.privacySettingStore.getOrLoad(id, true)!!.additionalDocName)
    }

    @Test
    fun renderingCacheIsFoundByPage() {
        stores.renderingCacheStore.save(RenderingCache(id, "<div/>"))
        assertEquals("<div/>", stores.renderingCacheStore.load(id)!!.data)
        stores.renderingCacheStore.delete(id)
        // After delete, load returns null.
        assertNull(stores.renderingCacheStore.load(id))
    }
}
