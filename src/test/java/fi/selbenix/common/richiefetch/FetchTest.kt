/*
 * Runs Fetch against an in-process HttpServer that serves a manifest and the two files it lists
 * from a fixed map; any other path gets 404. One test checks that a manifest download writes each
 * file to its path. The other checks that a delayed cleanup of the temp directory waits for a
 * download that is still running. Results come back through a DownloadDelegate that writes into a
 * one-slot array, and idleUntilDone pumps the main looper until that slot is set.
 */
package fi.selbenix.common.richiefetch

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.common.richiefetch.download.FileDownloadFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class FetchTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The second entry is served from other/b.txt but must land at img/b.txt, because its "url"
     * differs from its "path". Only a.txt declares a size.
     */
    private val files = mapOf(
        "/pack/manifest.json" to """{"files": [{"path": "a.txt", "size": 5}, {"path": "img/b.txt", "url": "other/b.txt"}]}""",
        "/pack/a.txt" to "hello",
        "/pack/other/b.txt" to "world",
    )
    /**
     * Port 0 lets the OS pick a free port, and manifestUrl reads the chosen port back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]?.toByteArray()
            // A length of -1 tells HttpServer that the 404 response has no body.
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }
    private val base = Files.createTempDirectory("fetch").toFile()
    private val manifestUrl = "http://127.0.0.1:${server.address.port}/pack/manifest.json"

    @After
    fun tearDown() = server.stop(0)

    /** Starts the pack's download into [destination]; the list collects the files, the box gets the result. */
    private fun Fetch.download(destination: File, downloaded: MutableList<String>, result: Array<Boolean?>) =
        startDownloadingManifest(manifestUrl, File(destination.path + ".manifest").path, destination.path, object : Download.DownloadDelegate {
            override fun onDownloadSuccess(download: Download) { result[0] = true }
            override fun onDownloadFail(download: Download, exception: Exception?) { result[0] = false }
            override fun onFileDownloadedToRelativePath(download: Download, relativePath: String) { downloaded += relativePath }
            override fun onDownloadProgress(download: Download, downloadedBytes: Long, expectedBytes: Long) {}
        })

    /**
     * The delegate callbacks write the slot. Polling stops once the slot is non-null or after 20
     * seconds, and a timeout then shows up as a failed assert in the caller.
     */
    private fun idleUntilDone(result: Array<Boolean?>) {
        val deadline = System.currentTimeMillis() + 20_000
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun downloadsManifestAndItsFiles() {
        val destination = File(base, "files")
        val fetch = Fetch(File(base, "fetch"), File(base, "temp"), AppdataNetworkingImpl(context))
        // A part of b.txt left by an interrupted run; with no size in the manifest it is downloaded again.
        File(base, "fetch/PartiallyDownloadedFiles/" + SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl("http://127.0.0.1:${server.address.port}/pack/other/b.txt"))
            .apply { parentFile!!.mkdirs() }.writeText("wor")
        val result = arrayOfNulls<Boolean>(1)
        val downloaded = mutableListOf<String>()
        fetch.download(destination, downloaded, result)
        idleUntilDone(result)

        assertEquals(true, result[0])
        // Compared as sets, so the callback order is not checked, only that each manifest path was
        // reported.
        assertEquals(setOf("a.txt", "img/b.txt"), downloaded.toSet())
        assertEquals("hello", File(destination, "a.txt").readText())
        // The full "world", not the three-byte "wor" left in the partial file, shows that the
        // partial file was not kept.
        assertEquals("world", File(destination, "img/b.txt").readText())
    }

    @Test
    fun cleanupAfterTheLastDownloadSparesOneStartedDuringItsDelay() {
        // The queue only records runnables and ignores delays, so the test decides when each
        // cleanup runs.
        val cleanups = mutableListOf<Runnable>()
        val cleanupQueue = object : RunnableQueue {
            override fun post(runnable: Runnable) { cleanups += runnable }
            override fun postDelayed(delayMillis: Long, runnable: Runnable) { cleanups += runnable }
        }
        val queues = RunnableHandlerQueue()
        // This constructor takes the queues explicitly, which lets the recording cleanup queue be
        // passed in. The lambda runs each runnable at once on the calling thread.
        val fetch = Fetch(File(base, "fetch"), File(base, "temp"), AppdataNetworkingImpl(context), { it.run() },
            queues.newQueue(), queues.newQueue(), cleanupQueue, FileDownloadFactory(AppdataNetworkingImpl(context), queues.newQueue()))
        val first = arrayOfNulls<Boolean>(1)
        fetch.download(File(base, "first"), mutableListOf(), first)
        idleUntilDone(first)
        assertEquals(1, cleanups.size)

        // A second download starts before the delayed cleanup runs: its temp files stay.
        val second = arrayOfNulls<Boolean>(1)
        fetch.download(File(base, "second"), mutableListOf(), second)
        val inUse = File(base, "temp/in-use").apply { writeText("x") }
        // Runs the first download's cleanup while the second download is in progress. The file
        // surviving shows that cleanup leaves the temp directory alone while a download is active.
        cleanups.removeAt(0).run()
        assertTrue(inUse.exists())
        idleUntilDone(second)
        assertEquals(true, second[0])
        // The second download's own cleanup runs after it finished, and this time it empties the
        // temp directory.
        cleanups.removeAt(0).run()
        assertFalse(inUse.exists())
    }
}
