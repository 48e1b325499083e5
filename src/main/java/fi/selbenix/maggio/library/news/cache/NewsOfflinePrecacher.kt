/*
 * Fills the news cache for offline reading. precacheArticles fetches each distinct article from
 * the feeds' current contents and the saved ids, then pins the ids under the feed and saved
 * reasons. NewsOfflinePrecacher runs it after every feeds-updated signal while the network is
 * unmetered. ManualNewsOfflinePrecacher refreshes the feeds first and then runs it, and
 * SettingsNewsCache wraps that manual path and cache clearing with analytics events.
 */
package fi.selbenix.maggio.library.news.cache

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.util.Size
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL
import kotlin.math.max

/**
 * Uses the longer screen side for both dimensions, so a 1080×2400 display gives 2400×2400 in
 * either orientation.
 */
fun maxScreenSizeForNewsCache(context: Context): Size {
    val metrics = context.resources.displayMetrics
    val side = max(metrics.widthPixels, metrics.heightPixels)
    return Size(side, side)
}

internal fun precacheArticles(
    newsCache: NewsCache,
    networking: NewsNetworking,
    feeds: List<NewsFeedProvider>,
    savedIds: Set<String>,
    onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
): Int {
    // Saved ids become placeholder articles with only an id, so only their JSON and gallery photos
    // are fetched, with no list image.
    val articles = feeds.flatMap { it.feed?.articles.orEmpty() } + savedIds.map { NewsArticle(publisherId = it) }
    var cached = 0
    // Duplicates are removed by publisher id, keeping the first occurrence.
    articles.distinctBy { it.publisherId }.forEachIndexed { index, article ->
        try {
            networking.precache(article)
            cached++
        } catch (e: Exception) {
            Log.warn("Caching article ${article.publisherId} failed: $e")
        }
        onProgress(index + 1, articles.size)
    }
    // Pinning comes after fetching because setOfflineArticles records only ids that already have a
    // stored article row.
    newsCache.setOfflineArticles("feed", feeds.flatMap { it.feed?.articles.orEmpty() }.map { it.publisherId }.toSet())
    newsCache.setOfflineArticles("saved", savedIds)
    return cached
}

class NewsOfflinePrecacher(
    private val context: Context,
    private val newsCache: NewsCache,
    private val retrieveNewsFeeds: () -> List<URL>,
    private val networking: NewsNetworking,
    private val newsFeedsUpdatedObservable: NewsFeedsUpdatesObserver,
    private val savedArticlesProvider: () -> Set<String>,
) {
    val newsFeedUrls: () -> List<URL> get() = retrieveNewsFeeds
    private var subscription: Disposable? = null

    fun start() {
        // Calling start() again replaces the subscription instead of adding a second one.
        subscription?.dispose()
        subscription = newsFeedsUpdatedObservable.updates.observeOn(Schedulers.io()).subscribe({
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The whole pass is skipped on a metered network; the next update signal tries again.
            if (connectivity.isActiveNetworkMetered) return@subscribe
            val factory = Provider.async?.newsFeedProviderFactory ?: return@subscribe
            // Only feeds that already have a provider are used; URLs not yet loaded are skipped.
            val feeds = retrieveNewsFeeds().mapNotNull { factory.providerForUrl(it.toString()) }
            precacheArticles(newsCache, networking, feeds, savedArticlesProvider())
        }, { Log.warn("Offline precaching stopped: $it") })
    }

    fun stop() {
        subscription?.dispose()
        subscription = null
    }
}

class ManualNewsOfflinePrecacher(
    application: Application,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val newsFeedProviderByUrl: (URL) -> NewsFeedProvider?,
    private val newsFeedUrls: () -> List<URL>,
) {
    fun precache(onProgress: (done: Int, total: Int) -> Unit): Int {
        val feeds = newsFeedUrls().mapNotNull(newsFeedProviderByUrl)
        // Each feed is updated synchronously on the calling thread with errors ignored; update()
        // already falls back to the cache.
        feeds.forEach { provider -> runCatching { provider.update().blockingGet() } }
        // With no async provider or no saved list, no saved articles are cached.
        val saved = Provider.async?.savedArticlesService?.articles?.value.orEmpty()
        return precacheArticles(newsCache, newsNetworking, feeds, saved, onProgress)
    }
}

class SettingsNewsCache(
    private val scope: CoroutineScope,
    private val analytics: EventWriter,
    private val newsCache: NewsCache,
    private val newsOfflinePrecacher: ManualNewsOfflinePrecacher,
) {
    /**
     * Reports 0 when the size is unknown.
     */
    fun cacheSizeBytes(): Long = newsCache.fileSize ?: 0L

    suspend fun clear() {
        withContext(Dispatchers.IO) { newsCache.clear() }
        analytics.write(Event.create("News Cache Cleared"))
    }

    /**
     * Precaching runs on the IO dispatcher, so onProgress is called from that thread, while onDone
     * runs in the scope's context after the analytics event.
     */
    fun precacheForOffline(onProgress: (done: Int, total: Int) -> Unit, onDone: (Int) -> Unit) {
        scope.launch {
            val count = withContext(Dispatchers.IO) { newsOfflinePrecacher.precache(onProgress) }
            analytics.write(Event.create("News Cached For Offline", mapOf("Articles" to count)))
            onDone(count)
        }
    }
}
