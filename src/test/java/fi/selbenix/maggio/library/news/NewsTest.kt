package fi.selbenix.maggio.library.news

import android.Manifest
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StandaloneLauncher
import fi.selbenix.maggio.library.StaticProvider
import fi.selbenix.maggio.library.idleUntil
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.localnews.FeedsDataProvider
import fi.selbenix.maggio.library.localnews.LocalNewsFeedProvider
import fi.selbenix.maggio.library.localnews.LocalNewsFeedsMerger
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.stubs.backend.StandInBackend
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Each call makes a fresh factory with its own download queue, a lifecycle whose callbacks do
     * nothing, and null or null-returning values in its optional slots. Two factories on the same
     * root share what is stored on disk.
     */
    private fun factory(root: File): NewsFeedProviderFactory {
        val queue = URLDownloadQueue("news-test", app)
        val lifecycle = ApplicationLifecycle(object : ApplicationLifecycle.Callbacks {
            override fun onAppToForeground() = Unit
            override fun onAppToBackground() = Unit
        })
        return NewsFeedProviderFactory(
            queue, { null }, root.path, null, { null }, { null }, { null }, null, ImpressionBeaconPoster.makeURLDownloading(queue),
            lifecycle, null, null, CompositeDisposable(), MainScope(),
            MergeCallerFactory(Single.never(), Schedulers.computation(), UrlSingleFactory.make(queue)), SharedStateStorage(),
        )
    }

    private fun feedConfig(base: String, name: String) = NewsFeedClientConfiguration(url = "${base}news/feeds/$name.json", feedId = name)

    @After
    fun tearDown() = StandInBackend.stop()

    @Test
    fun feedIsDownloadedParsedCachedAndReadBackOffline() {
        val base = StandInBackend.start()
        val root = File(app.filesDir, "news-test")
        // update() downloads and parses the feed; blockingGet waits for the result.
        val feed = factory(root).getNewsFeedProvider(feedConfig(base, "front")).update().blockingGet()
        assertEquals(listOf("a1", "a2", "a3", "a4", "a5", "a6"), feed.articles!!.map { it.publisherId })
        assertEquals(6, feed.visibleItems!!.size)
        // a3 carries three gallery photos, the same count the gallery indicator shows later as
        // "2/3".
        assertEquals(3, feed.articles!![2].photoGallery!!.size)
        StandInBackend.stop()
        // A new factory on the same root, with the backend stopped, can only read the feed from
        // disk; value!! fails if nothing was cached.
        val offline = factory(root).getNewsFeedProvider(feedConfig(base, "front")).loadCached().blockingGet().value!!
        assertEquals(feed.articles!!.map { it.title }, offline.articles!!.map { it.title })
    }

    @Test
    fun localNewsFeedMergesTheTabsFeeds() {
        val base = StandInBackend.start()
        val factory = factory(File(app.filesDir, "local-test"))
        val providers = listOf("front", "sports").map { factory.getNewsFeedProvider(feedConfig(base, it)) }
        // The merge script comes from the backend's data directory and reaches the merger through
        // a lambda.
        val script = File(StandInBackend.dataDir, "news/merge-feeds.js").readText()
        val merged = LocalNewsFeedProvider("local", FeedsDataProvider(providers), LocalNewsFeedsMerger { script }, null).update().blockingGet()
        // The script decides the order: s1 follows the first two front articles and s2 comes last.
        assertEquals(listOf("a1", "a2", "s1", "a3", "a4", "a5", "a6", "s2"), merged.articles!!.map { it.publisherId })
    }

    @Test
    fun newsCacheVacuumKeepsOfflineArticlesOnly() {
        // create() must run before anything is stored in the in-memory database.
        val cache = NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.Memory)).apply { create() }
        cache.storeArticle("a1", "h1", "{}")
        cache.storeArticle("a2", "h2", "{}")
        cache.storeAsset("a1", "http://x/1.jpg", byteArrayOf(1, 2))
        // Only a1 is listed as offline, under the list name "saved".
        cache.setOfflineArticles("saved", setOf("a1"))
        // Vacuum runs as if 30 days later: 30L*24*3600*1000 = 2,592,000,000 ms, more than an Int
        // holds, hence the Long literal.
        cache.vacuum(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
        assertEquals("{}", cache.article("a1"))
        assertEquals(null, cache.article("a2"))
        // a1's asset survives with its two bytes because its article is kept offline.
        assertEquals(2, cache.asset("http://x/1.jpg")!!.size)
    }

    @Test
    fun articleIsSavedThenForgottenThroughTheListApi() {
        val base = StandInBackend.start()
        val json = JsonSerialization.default
        val parser = ListAPIParser(json)
        val bag = CompositeDisposable()
        // The list service works on the "saved-articles" list with the token "reader-1" and a disk
        // cache; the same disposable bag is shared with the saved-articles service.
        val service = SavedArticlesService(
            ListAPIService("saved-articles", 10, ListAPINetworking(ListAPI("${base}lists-api/", json) { "reader-1" },
                UrlSingleFactory.make(URLDownloadQueue("list-test", app)), parser), parser, ListAPICache(File(app.cacheDir, "list-test")),
                disposeBag = bag),
            ForegroundToastPoster(app), bag, LocaleContext(app),
        )
        // Reads the server's items with the same bearer token and looks for "a3" in quotes in the
        // raw response.
        val onServer = { URL("${base}lists-api/items").openConnection().apply { setRequestProperty("Authorization", "Bearer reader-1") }.getInputStream().reader().readText().contains("\"a3\"") }
        service.saveArticle("a3")
        // Waits for both the local set and the upload to the server.
        idleUntil { service.articles.value == setOf("a3") && onServer() }
        // Toggling an article that is already saved removes it, locally and then on the server.
        service.toggleArticle("a3")
        idleUntil { service.articles.value == emptySet<String>() && !onServer() }
    }

    @Test
    fun searchOpensArticlesAndGalleriesInTheRunningApp() {
        val base = StandInBackend.start()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        if (app !is LibraryApplication) Provider.static = StaticProvider(app)
        StandaloneLauncher.start(app)
        idleUntil(120_000) { Provider.async?.newsNetworking != null }

        val results = mutableListOf<SearchNewsInteractor.SearchResult>()
        val search = SearchNewsInteractor("${base}news/search?q={query}", null)
        // Each answer is appended, so the list's size counts the searches answered.
        search.contentAvailable.subscribe { results += it }
        search.update("bridge")
        idleUntil { results.size == 1 }
        assertEquals(listOf("a1", "s2"), results[0].feed!!.articles!!.map { it.publisherId })
        search.update("zebra")
        idleUntil { results.size == 2 }
        // A search with no hits still gives a feed, with an empty item list.
        assertTrue(results[1].feed!!.items!!.isEmpty())

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        // Fragments presented through Provider now go into this container; the gallery below is
        // found in this activity's fragment manager because of it.
        Provider.fragmentPresenter.update(activity, FragmentPresenter(container.id, container, activity.supportFragmentManager))
        var opened: NewsArticle? = null
        val list = FrameLayout(activity).also { container.addView(it) }
        // The list's open callback stores the article, so a click on a row can be checked.
        News3000ListController(
            activity, Provider.static.userProfile, NewsFeedClientConfiguration(), "search", "search", "search", list, list,
            null, null, false, null, false, { opened = it }, null, false, MainScope(),
        ).onFeedUpdated(results[0].feed)
        // The controller's first child holds a NestedScrollView; the first child of its content is
        // the first row, which holds a1.
        val scroll = (list.getChildAt(0) as ViewGroup).let { s -> (0 until s.childCount).map(s::getChildAt).first { it is NestedScrollView } }
        ((scroll as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        assertEquals("a1", opened!!.publisherId)

        val server = NewsArticleHttpServer({ null }, { null }, Executors.newSingleThreadScheduledExecutor(), Executors.newCachedThreadPool())
        server.start()
        assertTrue(URL(NewsArticleHttpUrlFactory().article(server.listeningPort, "a1")).readText().contains("City opens new harbour bridge"))
        server.stop()

        // Remote articles are fetched under the backend's news/articles/ path.
        val presenter = NewsRemoteArticlePresenter(RemoteArticlesConfig("${base}news/articles/"), MainScope())
        var presented = false
        // The callback gets true once a3, which has a gallery, has been presented.
        presenter.present(NewsArticle(publisherId = "a3"), NavigationSource.SectionFront("front"), true) { presented = it }
        idleUntil { presented }
        val gallery = activity.supportFragmentManager.fragments.filterIsInstance<PhotoGalleryFragment>().single()
        // Page index 1 of 3 shows as "2/3": the index plus one over the photo count.
        gallery.requireView().findViewById<ViewPager>(R.id.m_photo_gallery_view_pager).currentItem = 1
        assertEquals("2/3", gallery.requireView().findViewById<TextView>(R.id.m_photo_gallery_count_indicator).text.toString())
        gallery.requireView().findViewById<Button>(R.id.m_photo_gallery_close_button).performClick()
        idleUntil { !gallery.isAdded }
        assertFalse(activity.supportFragmentManager.fragments.contains(gallery))

        // Each article is presented in turn, and the wait ends when its callback reports a result.
        val metered = listOf("a1", "a2", "a4").map { id ->
            var shown: Boolean? = null
            presenter.present(NewsArticle(publisherId = id), NavigationSource.SectionFront("front"), true) { shown = it }
            idleUntil { shown != null }
            shown
        }
        // The third of these opens is expected to be refused.
        assertEquals(listOf(true, true, false), metered)
    }
}
