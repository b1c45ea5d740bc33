/*
 * Runs FinAppClient.init against a local store server and checks that each failure reaches both
 * the caller's callback and any registered init status observer. A failed init must leave the
 * client's static state unset: initSuccess false, and no finAppManager or application. Answers
 * records every callback as one string, so the order and number of calls can be compared as a
 * plain list.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FinAppClientTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: StoreServer

    private class Answers : FinCallback<Any?> {
        val results = mutableListOf<String>()
        override fun onSuccess(result: Any?) {
            results.add("success")
        }

        override fun onError(code: Int, error: String?) {
            results.add("error $code $error")
        }
    }

    @Before
    fun setUp() {
        // A fresh server per test, serving from the rule's temporary folder; tearDown stops it.
        server = StoreServer(folder.root)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun initFailsBecauseTheLicenceRefusesTheStoresSdkKey() {
        val config = LicenceCheckPassed.config(server.start())
        val answers = Answers()
        val observer = Answers()
        // The observer is added before init and removed in finally, so a throwing init cannot
        // leave it attached to the static client for later tests; the casts are needed because
        // Answers takes Any? results.
        FinAppClient.addInitStatusObserver(observer as FinCallback<Any>)
        try {
            FinAppClient.init(RuntimeEnvironment.getApplication(), config, answers)
        } finally {
            FinAppClient.removeInitStatusObserver(observer as FinCallback<Any>)
        }

        // The store is reachable but its SDK key is refused, so each listener gets exactly one
        // error with code -1.
        assertEquals(listOf("error -1 SDK key invalid"), answers.results)
        assertEquals(listOf("error -1 SDK key invalid"), observer.results)
        assertFalse(FinAppClient.initSuccess)
        assertNull(FinAppClient.finAppManager)
        assertNull(FinAppClient.application)
    }

    @Test
    fun initWithoutConfigOrStoreFails() {
        val answers = Answers()

        // A null config and a config with no stores fail in that order, each with one -1 error; an
        // empty Builder yields no store.
        FinAppClient.init(RuntimeEnvironment.getApplication(), null, answers)
        FinAppClient.init(RuntimeEnvironment.getApplication(), FinAppConfig.Builder().build(), answers)

        assertEquals(listOf("error -1 finAppConfig is null", "error -1 finStoreConfigs is empty"), answers.results)
    }
}
