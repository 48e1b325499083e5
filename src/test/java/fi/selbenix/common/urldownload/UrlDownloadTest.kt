/*
 * Runs downloads through URLDownloadQueue, wrapped as Singles by UrlSingleFactory, against a local
 * HttpServer. Its three paths fail once, answer after three seconds, or answer at once. Each test
 * builds a request, waits for the Single with await, and checks the bytes, the error or the
 * written file.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.rxjava.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** Downloads through URLDownloadQueue and Cronet against a local server: retry, timeout, file. */
@RunWith(RobolectricTestRunner::class)
class UrlDownloadTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * Counts requests to /flaky. The first request gets 500 and later ones get 200, so the final
     * count shows how many attempts were made.
     */
    private val flakyCalls = AtomicInteger()

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Sends the status and text from body with an exact length. body runs on the server's
        // thread for each request.
        fun respond(path: String, body: () -> Pair<Int, String>) = server.createContext(path) { exchange ->
            val (status, text) = body()
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        respond("/flaky") { if (flakyCalls.incrementAndGet() == 1) 500 to "fail" else 200 to "ok" }
        respond("/slow") { Thread.sleep(3_000); 200 to "late" }
        respond("/text") { 200 to "hello" }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private val factory by lazy { UrlSingleFactory.make(URLDownloadQueue("test", context)) }

    /**
     * Subscribes, then pumps the main looper, moving its clock by advanceMainClock on each pass,
     * until a value or error arrives or 20 seconds pass. Result keeps any failure so a test can
     * inspect it.
     */
    private fun <T : Any> await(single: Single<T>, advanceMainClock: Duration = Duration.ZERO): Result<T> {
        var result: Result<T>? = null
        single.subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(advanceMainClock)
            Thread.sleep(20)
        }
        return result ?: throw AssertionError("no result")
    }

    @Test
    fun failingDownloadIsRetried() {
        val response = await(factory.makeMemorySingle(UrlDownloadRequest(URL("$base/flaky")))).getOrThrow()
        assertEquals("ok", String(response.bytes))
        // Two calls means the 500 answer was followed by exactly one retry.
        assertEquals(2, flakyCalls.get())
    }

    @Test
    fun slowDownloadTimesOut() {
        val request = UrlDownloadRequest(URL("$base/slow"), timeoutInMilliseconds = 500)
        // The server sleeps 3 s against a 500 ms timeout, and the main clock advances 100 ms per
        // pass. The error must be a UrlDownloadException with a SocketTimeoutException as its
        // cause.
        val error = await(factory.makeMemorySingle(request), Duration.ofMillis(100)).exceptionOrNull()
        assertTrue("expected a timeout, got $error", error is UrlDownloadException && error.cause is SocketTimeoutException)
    }

    @Test
    fun downloadsToFile() {
        // Deleted first so that a file left by an earlier run can't satisfy the reads below.
        val file = File(context.cacheDir, "download-test/text.txt").apply { delete() }
        val fileResponse = await(factory.makeFileSingle(UrlDownloadRequest(URL("$base/text"), destinationFile = file))).getOrThrow()
        assertEquals(200, fileResponse.statusCode)
        assertEquals("hello", fileResponse.file.readText())
    }
}
