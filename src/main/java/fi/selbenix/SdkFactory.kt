/*
 * Builds and caches the SDK's ad manager, Editions instance and book library controller, all from
 * a downloaded app configuration. The constructor wires the application context, a private
 * SharedPreferences file, the AppconfigStore cache and one networking instance into an
 * AppconfigDownload. appconfig() runs one download job and reuses it. adManager() needs that
 * config's Richie app ID, editions() needs the config and the ad manager, and books() needs
 * Editions and the ad manager. Each result is kept in a field and returned on later calls, so
 * arguments given after the call that created a component have no effect.
 */
package fi.selbenix

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.ArticleOpener
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactory
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.LibraryNavigationDelegate
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.AdsConfig
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.coroutines.asyncWithOuterScope
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Deferred

/**
 * Creates software development kit features.
 *
 * @param storageLocation Controls where downloaded files will be placed. Default is [StorageOption.INTERNAL].
 */
internal class SdkFactory(applicationIdentifier: String, context: Context, private val storageLocation: StorageOption = StorageOption.INTERNAL) {
    /**
     * Always the application context (set in init); every component built here receives it.
     */
    private val context: Context

    /**
     * The same preferences object is handed to both AppconfigStore and AppconfigDownload.
     */
    private val preferences: SharedPreferences

    /**
     * Internal rather than private, so module code can read the cached configuration; it is also
     * the download's cache.
     */
    internal val appconfigStore: AppconfigStore<AdsConfig>

    /**
     * One instance serves as the download's auth and app-data endpoints and as the networking
     * client of AdManager, Editions and BookLibraryController.
     */
    private val appdataNetworking: AppdataNetworkingImpl

    private val appconfigDownload: AppconfigDownload<AdsConfig>

    /**
     * Fields are assigned in dependency order, and UrlProvider is configured with the application
     * identifier before its appconfigUrl is read for the download.
     */
    init {
        this.context = context.applicationContext
        this.preferences = this.context.getSharedPreferences("richie-sdk-appconfig", Context.MODE_PRIVATE)
        this.appconfigStore = AppconfigStore(AdsConfig.serializer(), preferences)
        this.appdataNetworking = AppdataNetworkingImpl(this.context)

        UrlProvider.configure(this.context, applicationIdentifier)

        this.appconfigDownload = AppconfigDownload(
                appconfigUrl = UrlProvider.appconfigUrl,
                authEndpoint = appdataNetworking,
                appDataEndpoint = appdataNetworking,
                cache = appconfigStore,
                preferences = preferences,
                networkStateProvider = NetworkStateProvider(this.context),
        )
    }

    /** App configuration holds stuff like the Richie app ID. **/
    private var appconfigDownloadJob: Deferred<SdkConfig>? = null

    /**
     * Awaits the stored download job if one exists; otherwise starts a job on Scopes.main, stores
     * it and then awaits it. The job is stored before awaiting, so even a failed job stays in
     * place and later calls await that same result.
     */
    private suspend fun appconfig(): SdkConfig =
        appconfigDownloadJob?.await() ?: Scopes.main.asyncWithOuterScope {
            // Bridges the callback-based download into a coroutine; the callback built by
            // appconfigDownloadCallback resumes this continuation.
            suspendCoroutine { continuation ->
                appconfigDownload.download(continuation.appconfigDownloadCallback())
            }
        }.also { appconfigDownloadJob = it }.await()

    /**
     * Lazily created from the app configuration.
     **/
    private var adManager: AdManager? = null

    private fun createAdManager(config: SdkConfig): AdManager {
        // A missing app ID throws out of adManager() before the field is assigned, so the next
        // call tries again.
        val id = config.richieAppId ?: throw Exception("Richie app identifier not found in config")

        // Slot ads are switched on for every AdManager this factory creates.
        return AdManager.create(context, id, storageLocation, appdataNetworking).also {
            it.setUsesSlotAds()
        }
    }

    /**
     * Returns the cached AdManager, or waits for the app configuration and creates one.
     */
    suspend fun adManager(): AdManager =
        adManager ?: createAdManager(appconfig()).also { adManager = it }

    /**
     * Set by createEditions; the editions property and editions() both read it.
     */
    private var editionsInitJob: Deferred<Editions>? = null

    private suspend fun createEditions(
            config: SdkConfig,
            adManager: AdManager,
            tokenProvider: TokenProvider,
            analyticsListener: AnalyticsListener,
            configuration: EditionsConfiguration,
    ): Editions {
        // Same app ID requirement as createAdManager; throwing here leaves editionsInitJob unset.
        val id = config.richieAppId ?: throw Exception("Richie app identifier not found in config")

        val newEditions = Editions(
                applicationIdentifier = id,
                tokenProvider = tokenProvider,
                analyticsListener = analyticsListener,
                context = context,
                adManager = adManager,
                configuration = configuration,
                networkingClient = appdataNetworking,
        )

        // The already built instance is wrapped in a Deferred on Scopes.main and stored before
        // awaiting, so the editions property and later editions() calls return it.
        return Scopes.main.asyncWithOuterScope {
            newEditions
        }.also { editionsInitJob = it }.await()
    }

    /**
     * Uses the completed job's value first, then awaits a job that exists but hasn't completed,
     * and only creates Editions when no job exists. The config is fetched before the ad manager,
     * which needs it too.
     */
    suspend fun editions(
            tokenProvider: TokenProvider,
            analyticsListener: AnalyticsListener,
            configuration: EditionsConfiguration,
    ): Editions =
            editions ?: editionsInitJob?.await() ?: createEditions(
                    config = appconfig(),
                    adManager = adManager(),
                    tokenProvider = tokenProvider,
                    analyticsListener = analyticsListener,
                    configuration = configuration,
            )

    /** The initialized Editions, or null while initialization hasn't finished. */
    private val editions: Editions?
        get() = if (editionsInitJob?.isCompleted == true) editionsInitJob?.getCompleted() else null

    /**
     * Stays null until a books() call finishes building the controller.
     */
    private var books: BookLibraryController? = null

    /**
     * Returns the cached controller or builds one; all optional providers and listeners only
     * matter on that first build.
     */
    suspend fun books(
            tokenProvider: TokenProvider,
            analyticsListener: AnalyticsListener,
            configuration: EditionsConfiguration,
            bookOpening: BookOpening? = null,
            readingListHost: ReadingListHost? = null,
            articleOpener: ArticleOpener? = null,
            delegate: LibraryNavigationDelegate? = null,
            bookCoverOverlayProvider: BookCoverOverlayProvider? = null,
            categoryListIconProvider: CategoryListIconProvider? = null,
            bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
            fontsProvider: DataBindingValueProvider.Fonts? = null,
            colorsProvider: DataBindingValueProvider.Colors? = null,
            booksAnalyticsEventListener: BooksAnalyticsEventListener? = null,
    ): BookLibraryController =
            books ?: run {
                val editionsInstance = editions(
                        tokenProvider = tokenProvider,
                        analyticsListener = analyticsListener,
                        configuration = configuration,
                )
                // Returns the AdManager that was cached when Editions was created, so the
                // controller and Editions share one instance.
                val adManager = adManager()
                // A listener that is already an EditionsEventLogger is reused; any other listener
                // is replaced, for the books context only, by a new EditionsEventLogger bound to
                // the ad manager.
                val editionsAnalytics = analyticsListener as? EditionsEventLogger ?: EditionsEventLogger(adManager)

                // EditionsInitToken.completed() matches the state here, since editionsInstance has
                // already been awaited above.
                BookLibraryController(
                        context = context,
                        tokenProvider = tokenProvider,
                        adManager = adManager,
                        booksContext = EditionsBooksContext(
                                editions = editionsInstance,
                                token = EditionsInitToken.completed(),
                                analyticsListener = editionsAnalytics,
                        ),
                        bookOpening = bookOpening,
                        readingListHost = readingListHost,
                        articleOpener = articleOpener,
                        libraryNavigationDelegate = delegate,
                        bookCoverOverlayProvider = bookCoverOverlayProvider,
                        categoryListIconProvider = categoryListIconProvider,
                        bindingOverrideAdapterFactory = bindingOverrideAdapterFactory,
                        fontsProvider = fontsProvider,
                        colorsProvider = colorsProvider,
                        networkingClient = appdataNetworking,
                        booksAnalyticsEventListener = booksAnalyticsEventListener,
                ).also { books = it }
            }
}
