/*
 * Checks that AdManager loads a campaign from the selector script and hands it out for that
 * campaign's slot. A local HttpServer serves the selector script, filled with one campaign, along
 * with the ad zip, an mraid script and an analytics endpoint. The test polls until a flight for
 * "front" appears, then checks it.
 */
package fi.selbenix.ads

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** AdManager loads the ad that the ad server's selector script lists and SlotAdSelector picks it for its slot. */
@RunWith(RobolectricTestRunner::class)
class AdManagerSlotAdsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Port 0 lets the system pick a free port; setUp reads it back to build the base URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /**
     * The request body is drained before a fixed-length 200 reply is sent.
     */
    private fun serve(path: String, body: ByteArray) = server.createContext(path) { exchange ->
        exchange.requestBody.readBytes()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    @Before
    fun setUp() {
        val base = "http://127.0.0.1:${server.address.port}/"
        // One campaign, ad-1, targeting only the "front" slot; it replaces the {{CAMPAIGNS}}
        // marker in the script template.
        val campaigns = """[{"id": "ad-1", "url": "${base}ads/ad-1.zip", "byteSize": 100, "slots": ["front"]}]"""
        // The data directory comes from the STANDIN_BACKEND_DATA property, or a path relative to
        // the working directory.
        val dataDir = File(System.getProperty("STANDIN_BACKEND_DATA") ?: "stubs/backend/data")
        val selector = File(dataDir, "ads/adselector.js").readText().replace("{{CAMPAIGNS}}", campaigns)
        // The ad package is a zip holding a single index.html.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("index.html")); it.write("<html>ad</html>".toByteArray()) }
        }.toByteArray()
        serve("/slots/v2/android/test-app/adselector.js", selector.toByteArray())
        serve("/ads/ad-1.zip", zip)
        serve("/mraid/202411028/mraid.js", "window.mraid = {};".toByteArray())
        serve("/analytics-upload/", """{"token": "t"}""".toByteArray())
        server.start()
        // The server's base URL is published before any AdManager is created in the test.
        System.setProperty("TEST_RUNNER_SERVER_URL", base)
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // setUp and tearDown both pass null, so each test starts from the same injected state.
        AdManager.injectAdManagerInternal(null)
    }

    @After
    fun tearDown() {
        server.stop(0)
        AdManager.injectAdManagerInternal(null)
    }

    @Test
    fun choosesFlightForSlotFromSelectorScript() {
        val adManager = AdManager.create(app, "test-app")
        adManager.setUsesSlotAds()

        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s, running main-looper work and sleeping so background downloads can
        // progress.
        while (adManager.nextFlightForSlot("front") == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        val flight = adManager.nextFlightForSlot("front")
        assertEquals("ad-1", flight?.ad?.identifier)
        assertEquals("front", flight?.slotName)
        // The file that localIndex names must exist on disk.
        assertTrue(flight!!.ad.localIndex.exists())
        // A slot that no campaign lists gets no flight.
        assertNull(adManager.nextFlightForSlot("other-slot"))
    }
}
