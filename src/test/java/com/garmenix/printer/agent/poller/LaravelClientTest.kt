/*
 * Exercises the backend client through the app's shared config and identity. ensureRegistered()
 * creates the agent with the bootstrap key, and claim() trades a pairing code for a new token and
 * name. createPrinter() and fetchMyPrinters() then act under that identity. Each test sets the
 * host itself, and the backend is stopped after each test.
 */
package com.garmenix.printer.agent.poller

import androidx.test.core.app.ApplicationProvider
import com.garmenix.printer.agent.GarmeNixApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/** Pairing with the store backend and fetching the agent's printers. */
@RunWith(RobolectricTestRunner::class)
class LaravelClientTest {
    private val app = ApplicationProvider.getApplicationContext<GarmeNixApp>()
    private val backend = BackendStandIn().start()
    /**
     * A getter, so each use reads the app's current client.
     */
    private val client get() = app.laravelClient

    @After
    fun tearDown() = backend.stop()

    @Test
    fun registerThenClaimAdoptsIdentityAndFetchesPrinters() = runBlocking {
        // The trailing slash does not survive: the host read back after claiming equals baseUrl.
        app.config.laravelHost = backend.baseUrl + "/"
        app.config.bootstrapKey = backend.bootstrapKey
        client.ensureRegistered("127.0.0.1", 3100, "2.10.1")
        val registeredToken = app.identity.token
        assertEquals(listOf(app.identity.uuid), backend.agents().map { it.uuid })

        // The code is padded with spaces, and the claim still succeeds.
        val claimed = client.claim(" " + backend.issuePairingCode("Front counter") + " ").getOrThrow()
        assertNotEquals(registeredToken, app.identity.token)
        assertEquals(claimed.apiToken, app.identity.token)
        assertEquals("Front counter", app.identity.name)
        assertEquals(backend.baseUrl, app.config.laravelHost)

        backend.defaultThaiCodepage = 21
        val created = client.createPrinter(mapOf("name" to "Kitchen", "connection" to "lan",
            "type" to "kitchen", "ip_address" to "127.0.0.1", "port" to 9100))
        assertTrue(created.error, created.ok)
        val list = client.fetchMyPrinters()!!
        assertEquals(listOf("Kitchen" to "kitchen"), list.printers.map { it.name to it.role })
        // The backend's default codepage, 21, comes back in the fetched list's config.
        assertEquals(21, list.config?.defaultThaiCodepage)
    }

    @Test
    fun usedPairingCodeIsRefusedAndIdentityKept() = runBlocking {
        // No bootstrap key is set here; claiming needs only the host and a code.
        app.config.laravelHost = backend.baseUrl
        val code = backend.issuePairingCode()
        client.claim(code).getOrThrow()
        val token = app.identity.token
        val refused = client.claim(code)
        assertTrue(refused.exceptionOrNull()?.message.orEmpty().contains("Invalid or used pairing code."))
        assertEquals(token, app.identity.token)
    }
}
