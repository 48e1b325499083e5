/*
 * Downloads, caches and publishes news feeds. NewsFeedProviderFactory keeps one NewsFeedProvider
 * per feed URL and does the network work. For a merge feed it hands the other tabs' feed URLs to
 * the merge caller; otherwise it fetches the URL with an optional bearer token and the cached
 * ETag. A provider's update() runs the response through the optional transformer and the parser,
 * saves it in its NewsFeedCache and pushes it to a BehaviorSubject. On any failure, including a
 * 304, update() falls back to the cached feed. NewsFeedsUpdater updates every tab's feed together
 * and signals a shared PublishSubject once per batch.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration.AuthRefreshMode
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration.AuthTokenSource
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Marks an HTTP 304 so update() can return the cached copy without logging a warning.
 */
internal class FeedNotModifiedException : Exception()

class NewsFeedProviderFactory(
    downloadQueue: IUrlDownloadQueue,
    sponsoredContentJsSupplier: () -> File?,
    private val defaultStorageRoot: String,
    val feedTransformer: FeedTransformer?,
    private val resolveMergeFeedUrl: (String) -> String?,
    private val resolveMergeFeedMergeConfig: (String) -> NewsFeedMergeConfiguration?,
    private val resolveFeedConfigurationByUrl: (String) -> NewsFeedClientConfiguration?,
    editorialPlusTabs: List<String>?,
    impressionBeaconPoster: ImpressionBeaconPoster,
    applicationLifecycle: ApplicationLifecycle,
    private val tokenProvider: EntitlementsProvider?,
    private val authorizationTokenRefresher: OAuth2LoginManager?,
    disposeBag: CompositeDisposable,
    scope: CoroutineScope,
    private val mergeCallerFactory: MergeCallerFactory,
    sharedStateStorage: SharedStateStorage,
) {
    val mraidFileProvider: () -> File? = sponsoredContentJsSupplier

    /**
     * Shared by every provider and by SearchNewsInteractor for in-memory downloads through the
     * download queue.
     */
    internal val urlSingleFactory = UrlSingleFactory.make(downloadQueue)
    /**
     * Keyed by configuration URL. A later configuration with the same URL gets the first provider,
     * whatever its other fields hold.
     */
    private val providers = ConcurrentHashMap<String, NewsFeedProvider>()

    fun getNewsFeedProvider(configuration: NewsFeedClientConfiguration): NewsFeedProvider =
        providers.getOrPut(configuration.url) { NewsFeedProvider(configuration, this) }

    /**
     * Returns null when the tab has no merge-feed URL. Otherwise it uses the known configuration
     * for that URL, or builds one with the tab id as feed id and the tab's merge config.
     */
    fun getNewsFeedProviderFromTabId(tabId: String): NewsFeedProvider? {
        val url = resolveMergeFeedUrl(tabId) ?: return null
        val configuration = resolveFeedConfigurationByUrl(url)
            ?: NewsFeedClientConfiguration(url = url, feedId = tabId, mergeConfig = resolveMergeFeedMergeConfig(tabId))
        return getNewsFeedProvider(configuration)
    }

    fun providerForUrl(url: String): NewsFeedProvider? = providers[url]

    /**
     * The file is named after the URL's hash read as unsigned, so a hashCode of -1 becomes
     * 4294967295.json.
     */
    internal fun cacheFilePath(url: String) = File(defaultStorageRoot, "feeds/${url.hashCode().toUInt()}.json").absolutePath

    /**
     * Returns null when the mode sends no authorization or the chosen source yields no token; a
     * token abc becomes Bearer abc. OAuth2 tokens are awaited with runBlocking, which blocks the
     * calling thread; downloadFeed calls this on the IO scheduler.
     */
    internal fun authorizationHeader(configuration: NewsFeedClientConfiguration): String? {
        val source = when (val mode = configuration.authRefreshMode) {
            is AuthRefreshMode.NoAuthorization -> return null
            is AuthRefreshMode.SendAuthorization -> mode.source
            is AuthRefreshMode.SendAuthorizationNoHiddenRefresh -> mode.source
        }
        val token = when (source) {
            AuthTokenSource.RICHIE_TOKEN -> tokenProvider?.jwt
            AuthTokenSource.OAUTH2_ID -> runBlocking { authorizationTokenRefresher?.idToken() }
            AuthTokenSource.OAUTH2_ACCESS -> runBlocking { authorizationTokenRefresher?.accessToken() }
        }
        return token?.let { "Bearer $it" }
    }

    /**
     * Returns the body and its ETag. Merge feeds skip HTTP, authorization and the ETag, and always
     * yield a null ETag.
     */
    internal fun downloadFeed(configuration: NewsFeedClientConfiguration, etag: String?): Single<Pair<String, String?>> {
        configuration.mergeConfig?.let { mergeConfig ->
            val urls = mergeConfig.tabIds.mapNotNull(resolveMergeFeedUrl).map { URL(it) }
            return mergeCallerFactory.merge(mergeConfig, urls, configuration.feedId).map { it to null }
        }
        // The header lookup runs inside fromCallable on the IO scheduler, so its blocking token
        // calls stay off the subscriber's thread.
        return Single.fromCallable { Optional(authorizationHeader(configuration)) }
            .subscribeOn(Schedulers.io())
            .flatMap { auth ->
                val headers = listOfNotNull(auth.value?.let { "Authorization" to it }, etag?.let { "If-None-Match" to it }).toMap()
                urlSingleFactory.makeMemorySingle(UrlDownloadRequest(URL(configuration.url), headers = headers))
            }
            .map {
                // A 304 becomes an error, which update() catches to return the cached feed.
                if (it.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) throw FeedNotModifiedException()
                // Header names are matched case-insensitively, and only the first value of the
                // first ETag header is kept.
                String(it.bytes) to it.headers.entries.firstOrNull { (k, _) -> k.equals("ETag", true) }?.value?.firstOrNull() }
    }
}

class NewsFeedProvider internal constructor(
    val configuration: NewsFeedClientConfiguration,
    private val factory: NewsFeedProviderFactory,
) {
    val url: String get() = configuration.url

    /**
     * The cache works on the CPU executor and also gets the transformer and feed id.
     */
    private val cache = NewsFeedCache(
        configuration.url, factory.cacheFilePath(configuration.url), ExecutorPool.cpuExecutor,
        factory.feedTransformer, configuration.feedId,
    )
    /**
     * Replays the latest feed to new subscribers; it is filled by update() or, when still empty,
     * by loadCached().
     */
    private val feedSubject = BehaviorSubject.create<NewsFeed>()

    val feedObservable: Observable<NewsFeed> get() = feedSubject

    /**
     * Prefers the last published feed, then whatever the cache holds in memory.
     */
    val feed: NewsFeed? get() = feedSubject.value ?: cache.cachedFeed

    /**
     * The cached feed is published only if nothing was emitted yet, so a cache load never
     * overwrites a fresh download. Succeeds with an empty Optional when there is no cache.
     */
    fun loadCached(): Single<Optional<NewsFeed>> = Single.create { emitter ->
        cache.load({ it.run() }) {
            cache.cachedFeed?.let { if (!feedSubject.hasValue()) feedSubject.onNext(it) }
            emitter.onSuccess(Optional(cache.cachedFeed))
        }
    }

    /**
     * Sends the cached ETag so that an unchanged feed comes back as a 304. The raw response is
     * transformed, parsed and stamped with this provider's URL. It is then saved with both raw and
     * transformed text, and its article images are precached before the feed is published.
     */
    fun update(): Single<NewsFeed> = factory.downloadFeed(configuration, cache.cachedResponseEtag)
        .observeOn(Schedulers.io())
        .map { (response, etag) ->
            val transformed = factory.feedTransformer?.transform(response, configuration.feedId) ?: response
            val parsed = NewsFeedParser.parseNewsFeed(transformed).copy(url = url)
            val saved = cache.save(parsed, response, transformed, etag)
            PicassoCacheWarmer.precacheImages(saved.articles.orEmpty().mapNotNull { a -> a.imageUrl?.let { URL(it) } })
            feedSubject.onNext(saved)
            saved
        }
        .onErrorResumeNext { error ->
            if (error !is FeedNotModifiedException) Log.warn("Feed $url update failed: $error")
            // Any error yields the cached feed instead; the original error surfaces only when
            // there is no cache. A 304 is not logged.
            loadCached().flatMap { cached -> cached.value?.let { Single.just(it) } ?: Single.error(error) }
        }
}

class NewsFeedsUpdatesObserver(userProfile: UserProfile, sharedPreferences: SharedPreferences) {
    val updates: Observable<Date> get() = updatesSubject

    companion object {
        /**
         * Process-wide: NewsFeedsUpdater pushes a timestamp into it, and as a PublishSubject it
         * gives late subscribers no past updates.
         */
        internal val updatesSubject = PublishSubject.create<Date>()
    }
}

class NewsFeedsUpdater(private val userProfile: UserProfile, sharedPreferences: SharedPreferences) {
    /**
     * Calls onFinished once on every path: at once when the async provider or every news tab
     * config is missing, otherwise after all updates end.
     */
    fun updateNewsFeeds(onFinished: () -> Unit) {
        val factory = Provider.async?.newsFeedProviderFactory
        val configurations = userProfile.tabConfigurations?.mapNotNull { it.newsFeedConfig }.orEmpty()
        if (factory == null || configurations.isEmpty()) {
            onFinished()
            return
        }
        // Each error becomes false, so one failing feed does not cancel the rest. Since update()
        // falls back to the cache, true also covers feeds served from cache.
        val updates = configurations.map { factory.getNewsFeedProvider(it).update().map { true }.onErrorReturnItem(false) }
        Single.merge(updates).toList().observeOn(fi.selbenix.common.rx.UiScheduler.scheduler).subscribe({ results ->
            if (results.any { it }) {
                NewsFeedsUpdatesObserver.updatesSubject.onNext(Date())
            }
            onFinished()
        }, { onFinished() })
    }
}
