package fi.selbenix.common.richiefetch

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.download.Download
import org.junit.Assert.assertEquals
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

    @Test
    fun downloadsManifestAndItsFiles() {
        val files = mapOf(
            "/pack/manifest.json" to """{"files": [{"path": "a.txt", "size": 5}, {"path": "img/b.txt", "url": "other/b.txt"}]}""",
            "/pack/a.txt" to "hello",
            "/pack/other/b.txt" to "world",
        )
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]?.toByteArray()
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        try {
            val base = Files.createTempDirectory("fetch").toFile()
            val destination = File(base, "files")
            val fetch = Fetch(File(base, "fetch"), File(base, "temp"), AppdataNetworkingImpl(context))
            var result: Boolean? = null
            val downloaded = mutableListOf<String>()
            fetch.startDownloadingManifest("http://127.0.0.1:${server.address.port}/pack/manifest.json",
                File(base, "manifest").path, destination.path, object : Download.DownloadDelegate {
                    override fun onDownloadSuccess(download: Download) { result = true }
                    override fun onDownloadFail(download: Download, exception: Exception?) { result = false }
                    override fun onFileDownloadedToRelativePath(download: Download, relativePath: String) { downloaded += relativePath }
                    override fun onDownloadProgress(download: Download, downloadedBytes: Long, expectedBytes: Long) {}
                })
            val deadline = System.currentTimeMillis() + 20_000
            while (result == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }

            assertEquals(true, result)
            assertEquals(setOf("a.txt", "img/b.txt"), downloaded.toSet())
            assertEquals("hello", File(destination, "a.txt").readText())
            assertEquals("world", File(destination, "img/b.txt").readText())
        } finally {
            server.stop(0)
        }
    }
}
