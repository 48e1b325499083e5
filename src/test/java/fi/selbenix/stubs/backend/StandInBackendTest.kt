package fi.selbenix.stubs.backend

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

/** The stand-in backend computes its answers: search filters the feeds, the list API keeps changes, tokens are checked. */
class StandInBackendTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun start() {
            StandInBackend.start()
        }
    }

    private fun call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, String> {
        val connection = URL(StandInBackend.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.write(it.toByteArray())
        }
        val status = connection.responseCode
        val stream = if (status < 400) connection.inputStream else connection.errorStream
        return status to (stream?.readBytes()?.let { String(it) } ?: "")
    }

    private fun ids(json: String, array: String) =
        JsonParser.parseString(json).asJsonObject.getAsJsonArray(array).map { it.asJsonObject["id"].asString }

    @Test
    fun searchFiltersTheFeeds() {
        val bridge = ids(call("GET", "news/search?q=BRIDGE").second, "articles")
        assertTrue(bridge.isNotEmpty())
        assertEquals(emptyList<String>(), ids(call("GET", "news/search?q=no-such-words-anywhere").second, "articles"))
    }

    @Test
    fun listApiKeepsAddedAndDeletedItems() {
        assertEquals(401, call("GET", "lists-api/items").first)
        call("POST", "lists-api/lists/saved/items", """{"id": "a1", "metadata": {}}""", "t1")
        call("POST", "lists-api/lists/saved/items", """{"id": "a2", "metadata": {}}""", "t1")
        call("DELETE", "lists-api/lists/saved/items/a1", token = "t1")
        assertEquals(listOf("a2"), ids(call("GET", "lists-api/items", token = "t1").second, "items"))
        assertEquals(emptyList<String>(), ids(call("GET", "lists-api/items", token = "t2").second, "items"))
    }

    @Test
    fun entitlementsStayUnpaidAndCheckTheToken() {
        val (status, body) = call("POST", "entitlements/v1/entitlements", """{"purchases": [{"productId": "premium_monthly", "purchaseToken": "p"}]}""")
        assertEquals(200, status)
        assertEquals(0, JsonParser.parseString(body).asJsonObject.getAsJsonArray("entitlements").size())
        assertEquals(401, call("POST", "entitlements/v1/entitlements", "{}", "forged.token.here").first)
    }
}
