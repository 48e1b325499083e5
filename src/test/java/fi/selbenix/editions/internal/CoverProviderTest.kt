/*
 * Fetches a test cover from StandInBackend through CoverProvider. It checks that the bitmap
 * matches the requested box and that the cache records the source size. It then stops the backend
 * and asks for a smaller box, which only the cache can supply.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.Edition
import fi.selbenix.stubs.backend.StandInBackend
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.os.Looper
import fi.selbenix.rxjava.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.util.Date
import java.util.UUID

/** CoverProvider scales the downloaded cover into the box, and the second time takes it from the cache. */
@RunWith(RobolectricTestRunner::class)
class CoverProviderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        StandInBackend.start()
    }

    @After
    fun tearDown() {
        StandInBackend.stop()
    }

    /**
     * Stops waiting on an error as well as on a value, and attaches any error as the cause of the
     * AssertionError.
     */
    private fun <T : Any> await(single: Single<T>): T {
        var result: T? = null
        var error: Throwable? = null
        single.subscribe({ result = it }, { error = it })
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && error == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result ?: throw AssertionError("no cover", error)
    }

    @Test
    fun scalesTheCoverAndCachesIt() {
        // The cache is expected to record 300×400, the w and h in this URL.
        val url = URL(StandInBackend.baseUrl + "images/editions/covers/test.png?w=300&h=400")
        val edition = Edition(UUID.randomUUID(), "demo-daily", "Test", Date(), true, url)
        val cache = EditionsCoverCache(File(context.cacheDir, "covers-test"))
        val provider = CoverProvider(cache, ExecutorPool.fsExecutor, ExecutorPool.cpuExecutor, URLDownloadQueue("covers", context))

        // A 300×400 source scaled into a 150×200 box keeps the 3:4 ratio, so the result is exactly
        // half size.
        val downloaded = await(provider.getCover(edition, url, IntSize(150, 200), false))
        assertEquals(IntSize(150, 200), IntSize(downloaded.width, downloaded.height))
        assertEquals(IntSize(300, 400), cache.coverSizeForEdition(edition))

        // With the backend stopped, the second cover can only come from the cache. 75×100 is a
        // quarter of the source.
        StandInBackend.stop()
        val cached = await(provider.getCover(edition, url, IntSize(75, 100), false))
        assertEquals(IntSize(75, 100), IntSize(cached.width, cached.height))
    }
}
