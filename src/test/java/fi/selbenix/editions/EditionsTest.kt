/*
 * Before each test, starts StandInBackend and builds Editions with a token provider that always
 * gives null. It then waits for initialize and updateFeed to report success. The tests read the
 * catalogue through editionProvider and open a free edition from a plain Activity.
 */
package fi.selbenix.editions

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.ads.AdManager
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Editions against the stand-in backend: the catalogue after initialize and updateFeed, and a downloaded edition. */
@RunWith(RobolectricTestRunner::class)
class EditionsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var editions: Editions

    /**
     * Passes block a callback that stores the value, then pumps the main looper until the value is
     * non-null or 20 seconds pass. A null value counts as no result yet.
     */
    private fun <T> await(block: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        block { result = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result ?: throw AssertionError("no result in time")
    }

    @Before
    fun setUp() {
        StandInBackend.start()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Clearing the injected ad manager and EditionsHolder.instance in both setUp and tearDown
        // keeps one test's state out of the next.
        AdManager.injectAdManagerInternal(null)
        EditionsHolder.instance = null
        val noToken = object : TokenProvider {
            override fun token(completion: (String?) -> Unit) = completion(null)
        }
        editions = Editions("library", noToken, null, app, null)
        assertTrue(await { done -> editions.initialize(done) })
        assertTrue(await { done -> editions.updateFeed(done) })
    }

    @After
    fun tearDown() {
        StandInBackend.stop()
        AdManager.injectAdManagerInternal(null)
        EditionsHolder.instance = null
    }

    @Test
    fun updateFeedListsTheCatalogue() {
        // The expected order is the three dailies, newest first, then the weekly.
        val all = runBlocking { editions.editionProvider!!.editions() }
        assertEquals(
            listOf("Demo Daily 12.12.2026", "Demo Daily 11.12.2026", "Demo Daily 10.12.2026", "Demo Weekly 49/2026"),
            all.map { it.title },
        )
        val weekly = runBlocking { editions.editionProvider!!.editions(productTag = "demo-weekly") }
        assertEquals(listOf("Demo Weekly 49/2026"), weekly.map { it.title })
    }

    @Test
    fun openingAFreeEditionDownloadsItsFiles() {
        val edition = runBlocking { editions.editionProvider!!.editions() }.first { it.isFree }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // The result is wrapped in a one-element array because a null EditionError means success,
        // and await would treat a bare null as no result.
        val error = await<Array<EditionError?>> { done ->
            editions.editionPresenter.openEdition(activity, edition, {}) { done(arrayOf(it)) }
        }.single()

        assertNull(error)
        assertEquals(listOf(edition.id), editions.downloadedEditionsProvider.downloadedEditions().map { it.id })
        // Sorted because File.list gives no fixed order.
        val pages = File(app.filesDir, "richie-editions/editions/${edition.id}/files/pages")
        assertEquals(listOf("1.png", "2.png", "3.png"), pages.list()?.sorted())
    }
}
