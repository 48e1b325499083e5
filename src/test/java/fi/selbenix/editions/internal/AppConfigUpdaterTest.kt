/*
 * Serves an app config JSON from a local HttpServer and points AppConfigUpdater at that server
 * through the TEST_RUNNER_SERVER_URL system property. It then checks that the parsed fields are
 * stored in an AppconfigStore kept in a test-only SharedPreferences file.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AppConfigUpdaterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun storesNewAppConfig() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The path contains "test-app", the app id given to AppConfigUpdater below, so the two
        // must match for the request to reach this handler.
        server.createContext("/appconfig/v1/android/test-app/appconfig.json") { exchange ->
            val body = """{"richieAppId": "ads-id", "editionsOrgs": ["demo"]}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Set before the updater is built. The finally block clears it, so later tests in the same
        // JVM don't reach this stopped server.
        System.setProperty("TEST_RUNNER_SERVER_URL", "http://127.0.0.1:${server.address.port}/")
        try {
            val preferences = context.getSharedPreferences("appconfig-test", Context.MODE_PRIVATE)
            val store = AppconfigStore(EditionsConfig.serializer(), preferences)
            val networking = AppdataNetworkingImpl(context)
            var success: Boolean? = null
            AppConfigUpdater(context, "test-app", networking, networking, store, preferences, NetworkStateProvider(context))
                .updateAppConfig { success = it }
            // Pumps the main looper every 20 ms, for up to 20 seconds, until the completion
            // callback sets success.
            val deadline = System.currentTimeMillis() + 20_000
            while (success == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }

            assertEquals(true, success)
            assertEquals("ads-id", store.appconfig?.richieAppId)
            assertEquals(listOf("demo"), store.appconfig?.editionsOrgs)
        } finally {
            System.clearProperty("TEST_RUNNER_SERVER_URL")
            server.stop(0)
        }
    }
}
