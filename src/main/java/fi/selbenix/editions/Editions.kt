/*
 * Wires together the e-paper editions stack: storage, networking, covers, the edition presenter,
 * the download manager and disk usage are built at construction. The rest waits for an
 * asynchronous initialization step. That step fetches the app configuration and builds the
 * catalog-backed providers, the reader configuration, the analytics writers and the issue
 * downloader. `initSubject` shares one in-flight initialization among concurrent callers.
 * `isInitCompleted` records the first success and gates `updateFeed`, so callers construct, then
 * `initialize`, then use the feed. Only one instance may exist per process, tracked through
 * `EditionsHolder.instance`.
 */
package fi.selbenix.editions

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager

import fi.selbenix.ads.AdManager
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.KeepInCachePolicy
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.event.DummyListener
import fi.selbenix.editions.internal.event.HttpEventLoggerWrapper
import fi.selbenix.editions.internal.event.MultiEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.EditionExternalEventBroadcaster
import fi.selbenix.editions.internal.util.MaggioPrivateApi
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.editions.CrosswordsConfig
import fi.selbenix.maggio.reader.editions.EditionsReaderConfiguration
import fi.selbenix.maggio.reader.model.VariantConfigurator
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

import java.util.UUID

/**
 * Constructing a second instance throws `AssertionError`. Properties and `init` blocks run in
 * declaration order, so the first `init` block fills `adManagerProvider` before
 * `appdataNetworking` reads it. `EditionsHolder.instance` is set only by the last `init` block,
 * after every property has been built.
 */
public class Editions @DiscouragedApi constructor(
    private val applicationIdentifier: String,
    tokenProvider: TokenProvider,
    internal val analyticsListener: AnalyticsListener?,
    internal val context: Context,
    adManager: AdManager?,
    configuration: EditionsConfiguration = EditionsConfiguration(),
    networkingClient: AppdataNetworking? = null,
) {
    /**
     * Stays null until initialization succeeds, so the background callback flushes nothing before
     * then.
     */
    internal var analyticsEventWriter: AnalyticsEventWriter? = null
    /**
     * Null until `performInit` has built the catalog list provider; `editionProductsProvider`
     * follows the same rule.
     */
    public var editionProvider: EditionProvider? = null
        internal set
    public var editionProductsProvider: EditionProductsProvider? = null
        internal set
    /**
     * Assigned only on successful init; `updateFeed` reads it only after `isInitCompleted` emits,
     * because reading it earlier would throw `UninitializedPropertyAccessException`.
     */
    internal lateinit var editionUpdater: EditionUpdater
    /**
     * Holds the initialization in progress, so overlapping `initialize` calls share a single app
     * config fetch; it is cleared when that single terminates.
     */
    private var initSubject: SingleSubject<Boolean>? = null
    internal var onDiskEditionsUpdater: OnDiskEditionsUpdater? = null

    /**
     * Replaced by `setConfiguration`, but `storageLocation` below is captured once from the
     * constructor argument, so later configurations do not move storage.
     */
    private var configuration: EditionsConfiguration = configuration
    internal val application = context.applicationContext as? Application
    private val fsBackgroundExecutor = ExecutorPool.fsExecutor
    private val mainThreadExecutor = UiThreadExecutor
    /**
     * Emits at most once, after a successful initialization; failed attempts never emit, so
     * pending `updateFeed` callers keep waiting for a later successful `initialize`.
     */
    private val isInitCompleted = SingleSubject.create<Unit>()
    /**
     * Starts empty unless the constructor receives an `AdManager` or an existing instance is
     * found; otherwise `performInit` fills it.
     */
    internal val adManagerProvider = ProviderSingleWrapper<AdManager>()
    internal val issueDownloaderProvider = ProviderSingleWrapper<IssueDownloader>()
    private val externalEventBroadcaster = EditionExternalEventBroadcaster(context)
    private val storageLocation = configuration.storageLocation
    /**
     * Wrapping lets `updateTokenProvider` swap the underlying provider while
     * `DownloadInfoProvider` keeps holding this same wrapper object.
     */
    internal var tokenProvider: UpdatableUiTokenProvider = UpdatableUiTokenProvider(tokenProvider)

    /**
     * Only the move to background does work, flushing queued analytics events while the process is
     * still alive.
     */
    private val applicationLifecycleListener = object : ApplicationLifecycle.Callbacks {
        override fun onAppToForeground() {}
        override fun onAppToBackground() {
            analyticsEventWriter?.logPendingEvents()
        }
    }

    init {
        RxJavaUtils.setUndeliverableExceptionHandler()

        // Checked before anything else is built, so a rejected second construction has no side
        // effects beyond the Rx exception handler.
        if (EditionsHolder.instance != null) {
            throw AssertionError("Only one instance of Editions can be created during the lifetime of the hosting application")
        }

        if (adManager != null) {
            adManagerProvider.set(adManager)
        } else {
            // Falls back to an already existing `AdManager` so the ad and reader layers share one
            // manager; if none exists, the provider stays empty until init creates one.
            AdsPrivateApi.adManagerInstance()?.let {
                Log.warn { "Using existing AdManager instance. You should pass the existing instance in the constructor." }
                adManagerProvider.set(it)
            }
        }
    }

    private val applicationLifecycle: ApplicationLifecycle = ApplicationLifecycle(applicationLifecycleListener)

    private val onDiskEditionsProvider =
        OnDiskEditionsProvider(context, mainThreadExecutor, ExecutorPool.fsExecutor, storageLocation)

    /**
     * Resolution order is an explicit client first, then the networking of the ad manager, then a
     * new default implementation bound to this context.
     */
    internal val appdataNetworking: AppdataNetworking = networkingClient
        ?: adManagerProvider.get()?.let { AdsPrivateApi.appdataNetworking(it) }
        ?: AppdataNetworkingImpl(context)

    @Suppress("HardCodedStringLiteral")
    private val preferences: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)
    /**
     * App config lives in its own preferences file, separate from the legacy preferences above.
     */
    private val appconfigPreferences: SharedPreferences = context.getSharedPreferences(
        "richie-editions-appconfig",
        Context.MODE_PRIVATE
    )

    internal val appconfigStore = AppconfigStore(
        serializer = EditionsConfig.serializer(),
        preferences = appconfigPreferences
    )
    private val networkStateProvider = NetworkStateProvider(context)

    private val appConfigUpdater: AppConfigUpdater<EditionsConfig> =
        AppConfigUpdater(
            context,
            applicationIdentifier,
            appdataNetworking,
            appdataNetworking,
            appconfigStore,
            appconfigPreferences,
            networkStateProvider,
        )

    public val downloadedEditionsProvider: DownloadedEditionsProvider =
        DownloadedEditionsProviderImpl(onDiskEditionsProvider)

    /**
     * The connectivity lambda reports an available connection whenever there is no `Application`
     * or no `ConnectivityManager`, so cover fetching is not blocked by a missing service.
     */
    public val editionCoverProvider: EditionCoverProvider =
        EditionCoverProviderImpl(
            appdataNetworking,
            context,
            {
                (application?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let {
                    AndroidVersionUtils.isInternetConnectionAvailable(it)
                } ?: true
            },
            object : KeepInCachePolicy {
                // Before `prepare` runs, this is null and `keepInCache` answers false for every
                // id; `prepare` snapshots the ids of downloaded editions so their covers survive a
                // purge.
                private var downloadedEditions: Collection<UUID>? = null
                override fun keepInCache(id: UUID): Boolean {
                    val editions = this.downloadedEditions ?: return false
                    return editions.contains(id)
                }

                override fun prepare() {
                    // The cast assumes the concrete provider built above, which is always
                    // `DownloadedEditionsProviderImpl` here.
                    this.downloadedEditions =
                        (downloadedEditionsProvider as DownloadedEditionsProviderImpl)
                            .downloadedEditions()
                            .map { it.id }
                }
            },
        )

    public val editionPresenter: EditionPresenter = EditionPresenterImpl(
        context,
        onDiskEditionsProvider,
        downloadedEditionsProvider,
        issueDownloaderProvider,
    )

    public val downloadedEditionsManager: DownloadedEditionsManager =
        DownloadedEditionsManagerImpl(
            context,
            downloadedEditionsProvider,
            mainThreadExecutor,
            adManagerProvider,
            issueDownloaderProvider,
        )

    public val editionsDiskUsageProvider: EditionsDiskUsageProvider =
        EditionsDiskUsageProviderImpl(
            context,
            storageLocation,
            mainThreadExecutor,
            fsBackgroundExecutor
        )

    init {
        // Registered only once construction has completed
        EditionsHolder.instance = this
    }

    @SuppressLint("CheckResult")
    private fun performInit(): Single<Boolean> {
        // While an attempt is running, later callers get the same subject instead of starting a
        // second config fetch.
        initSubject?.let { return it }

        val subject = SingleSubject.create<Boolean>()

        // The callback runs after the config update attempt and reads whatever config the store
        // then holds; a null config ends initialization with false.
        appConfigUpdater.updateAppConfig {
            Scopes.main.launchWithOuterScope {
                val appConfig = appconfigStore.appconfig
                if (appConfig == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to get appconfig.")
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }

                // Stale JSON catalogs are removed before the on-disk state is refreshed and the
                // SQLite-based list provider is created.
                deleteJsonCatalogs()

                onDiskEditionsProvider.refresh()
                (editionCoverProvider as? EditionCoverProviderImpl)?.purgeCache()

                // Returns null when the list URL template, the organisation list or the catalog
                // directory is missing, which fails initialization.
                val editionsListProvider = configureEditionsListProvider(appConfig, appdataNetworking)

                if (editionsListProvider == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to create editions catalog provider.")
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }

                // These four objects share one list provider, so feed updates, lookups and on-disk
                // syncing all see the same catalog.
                editionUpdater = EditionUpdater(editionsListProvider, onDiskEditionsProvider)
                editionProvider = EditionProviderImpl(editionsListProvider)
                editionProductsProvider = EditionProductsProviderImpl(editionsListProvider)
                onDiskEditionsUpdater = OnDiskEditionsUpdater(
                    editionsListProvider,
                    onDiskEditionsProvider,
                    this@Editions.downloadedEditionsManager as DownloadedEditionsManagerImpl,
                    this@Editions.editionPresenter as EditionPresenterImpl
                )

                // An existing manager wins; otherwise one is created from `richieAppId` and marked
                // for slot ads. The `return` inside `let` leaves the whole launched block, so
                // `subject` is completed exactly once with false.
                val adManager = adManagerProvider.get() ?: application?.let {
                    val richieAppId = appConfig.richieAppId
                    if (richieAppId == null) {
                        RichieErrorReporting.addBreadcrumb("Editions initialization: richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                        subject.onSuccess(false)
                        return@launchWithOuterScope
                    }
                    val manager = AdManager.create(it, richieAppId, storageLocation, appdataNetworking)
                    adManagerProvider.set(manager)
                    manager.setUsesSlotAds()
                    manager
                }

                // Reached when there is no manager and no `Application` to create one, since
                // `application?.let` then yields null.
                if (adManager == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: could not create AdManager instance due to missing Application instance.")
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }

                // Missing config flags default to false, so crosswords and the editions reader
                // stay off unless the config enables them.
                configureMaggio(
                    getEpaperAdPlacementMode(appConfig.epaperAdPlacementMode),
                    CrosswordsConfig(
                        appConfig.enableCrosswords ?: false,
                        appConfig.crosswordsInteractiveRemindersLimit
                    ),
                    enableEditionsReader = appConfig.enableEditionsReader ?: false,
                    adManager)

                val issueDownloaderConfigProvider = IssueDownloaderConfigProvider(appConfig)
                val issueDownloaderEventListener = IssueDownloaderEventListener()
                val downloadInfoProvider = DownloadInfoProvider(
                    downloadInfoUrlTemplate = appConfig.editionsIssueMetadataUrl,
                    appdataNetworking = appdataNetworking,
                    tokenProvider = this@Editions.tokenProvider,
                    supportedContentVariants = VariantConfigurator.buildPrioritizedSupportedVariantsList(context),
                )

                // The sink forwarding to the host listener is always present, and a
                // `DummyListener` is used when none was given. The HTTP logger is added only when
                // the config has an analytics section. Pageview duration is measured only when the
                // flag is exactly true; null counts as false.
                val analyticsEventWriter = run {
                    val analyticsListener: AnalyticsListener = this@Editions.analyticsListener ?: DummyListener()
                    val eventWriters: MutableSet<EventWriter> = mutableSetOf()
                    val eventSink = EventSink(analyticsListener)
                    eventWriters.add(eventSink)
                    val httpEventLogger = httpEventLogger(appConfig.analyticsConfig)
                    if (httpEventLogger != null) {
                        // wrap it into Event Writer
                        eventWriters.add(HttpEventLoggerWrapper(httpEventLogger))
                    }

                    val measurePageviewDuration = appConfig.analyticsIncludePageviewDuration == true
                    AnalyticsEventWriter(measurePageviewDuration, MultiEventWriter(eventWriters))
                }

                this@Editions.analyticsEventWriter = analyticsEventWriter

                // The downloader is published last, after the analytics writer it depends on, so
                // anything waiting on `issueDownloaderProvider` sees a fully built pipeline.
                issueDownloaderProvider.set(
                    IssueDownloader(
                        context,
                        storageLocation,
                        issueDownloaderConfigProvider,
                        issueDownloaderEventListener,
                        { _, _ -> },
                        {},
                        onDiskEditionsProvider,
                        downloadInfoProvider,
                        analyticsEventWriter,
                    )
                )

                // Completion is recorded before resolving the subject, so a completion callback
                // that immediately calls `updateFeed` finds the gate already open.
                isInitCompleted.onSuccess(Unit)
                subject.onSuccess(true)
            }
        }

        initSubject = subject
        // `doFinally` clears the cached subject once the result is delivered, so a call after a
        // failure starts a fresh attempt.
        return subject.doFinally { initSubject = null }
    }

    /**
     * Returns null when there is no analytics configuration; otherwise the logger is created,
     * attached to the context and has a session already started before it is returned.
     */
    internal fun httpEventLogger(configuration: HttpAnalyticsConfiguration?): HttpEventLogger? {
        val config = configuration ?: return null

        val logger =
            HttpEventLogger(
                config,
                null,
                URLDownloadQueue("Editions event logger queue", context),
                UserAgent.getUserAgent(context) ?: "unknown",
                { null },
                null,
                null,
                SharedStateStorage(),
            )
        logger.onCreate(context)
        logger.startSession()

        return logger
    }

    internal suspend fun deleteJsonCatalogs() {
        // Runs on the file-system context. It deletes every file in the directory of the issues
        // JSON file whose name ends in `issues.json`, so `org-issues.json` is removed while
        // `covers.json` is kept.
        withOuterScopeContext(CoroutineContexts.fs) {
            try {
                // A null path or directory means there is nothing to clean, and the method returns
                // quietly.
                val dir = DataStorage.issuesJsonFile(context, storageLocation)?.parentFile
                    ?: return@withOuterScopeContext
                dir.listFiles()?.forEach { file ->
                    if (file.name.endsWith("issues.json")) {
                        file.delete()
                    }
                }
            } catch (e: Exception) {
                // Errors while cleaning up are ignored
            }
        }
    }

    /**
     * If an earlier attempt succeeded, `completion(true)` runs synchronously; otherwise it runs
     * when the shared attempt resolves, with false for each failure path in `performInit`.
     */
    @DiscouragedApi
    public fun initialize(completion: (Boolean) -> Unit) {
        if (isInitCompleted.hasValue()) {
            completion(true)
        } else {
            performInit().subscribeBy(
                onSuccess = { completion(it) },
            )
        }
    }

    /**
     * Configures the shared `Maggio` singleton with the ad manager and display. Editions reader
     * settings are then injected into it. Ads count as injected only in `DYNAMIC` placement mode.
     */
    internal fun configureMaggio(
        adMode: EpaperAdPlacementMode,
        crosswordsConfig: CrosswordsConfig,
        enableEditionsReader: Boolean,
        manager: AdManager
    ) {
        // The `!!` throws `NullPointerException` when no display can be obtained for this context.
        val display = AndroidVersionUtils.display(context)!!
        Maggio.configureInstance(manager, display, context)
        MaggioPrivateApi.injectEditionsReaderConfiguration(
            Maggio.getInstance(),
            EditionsReaderConfiguration(
                enableReader = enableEditionsReader,
                crosswordsConfiguration = crosswordsConfig,
                areAdsInjected = adMode == EpaperAdPlacementMode.DYNAMIC,
            )
        )
    }

    /**
     * Any missing piece of config or storage yields null instead of a partial provider.
     */
    internal fun configureEditionsListProvider(
        config: EditionsConfig,
        networking: AppdataNetworking
    ): EditionsDatabaseListProvider? {
        val manifestUrlTemplate = config.editionsIssueListUrlTemplate ?: return null
        val orgs = config.editionsOrgs ?: return null
        val manifestsDir =
            DataStorage.catalogDatabaseDir(context, storageLocation)?.absolutePath ?: return null
        // The database URL is derived textually, so `list/{org}.json` becomes
        // `list/{org}.sqlite3`; every occurrence of `.json` in the template is replaced.
        val databaseUrlTemplate = manifestUrlTemplate.replace(".json", ".sqlite3")
        return EditionsDatabaseListProvider(
            manifestsDir,
            databaseUrlTemplate,
            orgs.toList(),
            networking,
        )
    }

    /**
     * Closing is signalled through a broadcast instead of a direct call, so any open reader
     * listening for it can close itself.
     */
    public fun closeEditionReader() {
        externalEventBroadcaster.sendCloseEdition()
    }

    public fun setConfiguration(configuration: EditionsConfiguration) {
        // The new storage location is stored but not applied, because the disk providers were
        // built with the constructor's `storageLocation`.
        if (this.configuration.storageLocation != configuration.storageLocation) {
            Log.warn { "Changing the storage location takes effect after restarting the host app." }
        }
        this.configuration = configuration
    }

    /**
     * Waits for the first successful initialization; if initialization never succeeds,
     * `completion` is never invoked.
     */
    public fun updateFeed(completion: (Boolean) -> Unit) {
        isInitCompleted.subscribeBy(
            onSuccess = {
                editionUpdater.updateEditions(completion)
            }
        )
    }

    /**
     * Swaps the delegate inside the existing wrapper instead of replacing the field, so components
     * created during init see the new provider.
     */
    public fun updateTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider.setTokenProvider(tokenProvider)
    }
}
