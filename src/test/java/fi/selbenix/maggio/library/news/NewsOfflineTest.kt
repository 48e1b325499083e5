package fi.selbenix.maggio.library.news

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StandaloneLauncher
import fi.selbenix.maggio.library.StaticProvider
import fi.selbenix.maggio.library.idleUntil
import fi.selbenix.stubs.backend.StandInBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/** News read offline: after the offline download, with the backend stopped, images come from the news cache. */
@RunWith(RobolectricTestRunner::class)
class NewsOfflineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Serves as the server's worker pool and runs the blocking Picasso and URL reads off the test
     * thread, since Picasso's blocking get refuses the main thread.
     */
    private val background = Executors.newCachedThreadPool()

    /**
     * The first lambda gives the assets directory, null by default; the second always gives null.
     * The server is started here, so each caller must stop it.
     */
    private fun server(assetsDir: String? = null) =
        NewsArticleHttpServer({ assetsDir }, { null }, Executors.newSingleThreadScheduledExecutor(), background).apply { start() }

    @After
    fun tearDown() = StandInBackend.stop()

    @Test
    fun galleryAndArticleImagesComeFromTheNewsCacheOffline() {
        StandInBackend.start()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        if (app !is LibraryApplication) Provider.static = StaticProvider(app)
        StandaloneLauncher.start(app)
        // The launcher starts asynchronously; this waits up to 120000 ms until the async provider
        // exposes the news cache.
        idleUntil(120_000) { Provider.async?.settingsNewsCache != null }
        var cached: Int? = null
        // The first callback's two arguments are ignored; the second callback gets an Int, and its
        // being set ends the wait below.
        Provider.async!!.settingsNewsCache!!.precacheForOffline({ _, _ -> }) { cached = it }
        idleUntil(120_000) { cached != null }
        // From here on, no request can reach the backend, so every later read must be served
        // locally.
        StandInBackend.stop()

        // The second photo of article a3, taken from the cached article data.
        val photo = Provider.async!!.newsNetworking!!.articleData("a3", null).article.photos!![1]
        val picasso = Provider.picasso.get()!!.photoGalleryPicasso
        // The outer get waits for the task and rethrows its failure, so a non-null result means
        // Picasso produced an image offline.
        assertNotNull(background.submit<Any> { picasso.load(imageUrlForPhotoGallery(app, photo)).get() }.get())

        val server = server()
        val page = URL(NewsArticleHttpUrlFactory().article(server.listeningPort, "a1"))
        // Takes the src of the first img tag in the page the local server returns for a1.
        val image = Regex("<img[^>]*src=\"([^\"]+)\"").find(page.readText())!!.groupValues[1]
        // Resolving against the page URL sends a relative src to the same local server.
        assertTrue(URL(page, image).readBytes().isNotEmpty())
        server.stop()
    }

    @Test
    fun assetStillBeingWrittenIsServedOnceOnDisk() {
        val dir = File(app.cacheDir, "assets").apply { mkdirs() }
        val server = server(dir.path)
        // The request is in flight before late.html exists.
        val response = background.submit<String> { URL(NewsArticleHttpUrlFactory().appAsset(server.listeningPort, "late.html")).readText() }
        // Gives the request time to reach the server while the file is still missing.
        Thread.sleep(300)
        File(dir, "late.html").writeText("on disk")
        // The answer holds the text written after the request started, so the server waited for
        // the file.
        assertEquals("on disk", response.get())
        server.stop()
    }
}
