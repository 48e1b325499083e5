/*
 * Builds the app's whole service graph at launch, holds the app until launch needs are met, then
 * follows the app between foreground and background. init() calls configureDependencies, which
 * runs the configure helpers in a set order; each step feeds objects to later ones, and the
 * results are packed into an AsyncProvider that is published through Provider.async. After that,
 * init retries in a loop until a Firebase ID, a user token and the first entitlements refresh are
 * all available, then starts the analytics session and refreshes content. Long-lived objects are
 * kept in nullable fields, Rx subscriptions go into disposeBag and coroutines run in scope, and
 * invalidate() tears all three down. onAppToForeground and onAppToBackground drive the later
 * lifecycle, and the first foreground call is absorbed by launch.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.SharedPreferences
import android.text.format.DateFormat
import fi.selbenix.Richie
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.Optional
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.playservices.AppSetIdProvider
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.webview.CustomWebViewUserAgentHolder
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksSetup
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksResourceProvider
import fi.selbenix.maggio.library.books.BooksTokenProvider
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.editions.EditionsDownloadFailurePaywallPresenter
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.login.oauth2.OAuth2TokenProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.createPrivacyPolicyConsent
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerProvider
import fi.selbenix.maggio.library.n3k.LayoutSpecProvider
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.ManualNewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.maggio.library.news.cache.NewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.cache.maxScreenSizeForNewsCache
import fi.selbenix.maggio.library.news.cache.vacuumNewsCache
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.chromium.net.CronetEngine
import java.io.File
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Collaborators are injected, and this class owns their wiring, not their creation. invalidate()
 * cancels the injected scope, which also stops any other coroutine launched in it, including the
 * flow collectors started by configureLoginStateProvider and the JWT re-emitters.
 */
internal class StandaloneApp(
    private val application: Application,
    private val applicationLifecycle: ApplicationLifecycle,
    private val appConfig: AppConfig,
    private val scope: CoroutineScope,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
    private val sharedPreferences: SharedPreferences,
    private val appdataNetworking: AppdataNetworking,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val toastPoster: ForegroundToastPoster,
    private val appInstallIdentifier: AppInstallIdentifier,
    private val localeContext: LocaleContext,
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    private val screenTracker: ScreenTracker,
    private val cronetEngine: CronetEngine,
    internal val launchLogListener: AppLaunchLogForwarder,
    private val appState: StandaloneState,
    private val assetPackProvider: AssetPackProvider,
    private val sdkFactory: Richie,
) {
    /**
     * Stays false until the first onAppToForeground call, which only sets it. That first call
     * matches the launch itself, where init already starts the session and refreshes content, so
     * the resume and refresh steps run only from the second foreground onward.
     */
    private var appLaunched = false

    /**
     * Holds the consent listener that configureAnalytics registers, so it stays referenced from
     * this instance; invalidate drops the reference.
     */
    private var privacyPolicyConsentListener: PrivacyPolicyConsentListener? = null

    /**
     * init calls ensureFirebaseId on this listener in every launch attempt, so a missing Firebase
     * ID makes the whole attempt fail and be retried.
     */
    private val firebaseTokenUpdateListener = FirebaseTokenUpdateListener(sharedPreferences, launchLogListener)

    /**
     * onAppToForeground checks this, and only with a connection does it start the feed, books and
     * editions refreshes.
     */
    private val networkStateProvider = NetworkStateProvider(application)

    /**
     * Launch gate for the first entitlements refresh: init cannot finish an attempt until this
     * subject has succeeded. It is completed only through appLaunchEntitlementsRefreshCompleted.
     */
    private val waitForAppLaunchEntitlementsRefresh = SingleSubject.create<Unit>()

    /**
     * Shared with the UI through AsyncProvider; feedsUpdated() is called after a foreground feed
     * update, but not after the launch refresh in refreshContentAfterLaunch.
     */
    private val newsFeedsUpdatedNotifier = NewsFeedsUpdatedNotifier()

    /**
     * One updater serves both the launch refresh and each later foreground refresh.
     */
    private val newsFeedsUpdater = NewsFeedsUpdater(
        userProfile = userProfile,
        sharedPreferences = sharedPreferences,
    )

    /**
     * Kept so invalidate can shut down the news feed download queue created in
     * configureNewsFeedProviderFactory.
     */
    private var newsFeedQueue: URLDownloadQueue? = null

    /**
     * The automatic offline precacher from configureNewsNetworking. It is stopped before being
     * replaced there, and stopped again in invalidate.
     */
    private var newsOfflinePrecacher: NewsOfflinePrecacher? = null

    /**
     * Set by configureReviewPromptManager; onAppLaunched uses its tracker, so it stays null when
     * the config has no review prompt section.
     */
    private var reviewPromptManager: ReviewPromptManager? = null

    /**
     * Created at most once per instance, because prepareEditions keeps an existing value through
     * the elvis operator. refreshContentAfterLaunch and onAppToForeground call updateFeed on it
     * when present.
     */
    private var editionsStandalone: EditionsStandalone? = null

    /**
     * Holds the updater built from the saved-articles service so it stays referenced for the life
     * of this instance; invalidate clears it.
     */
    private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null

    /**
     * Null until init finishes configureDependencies. Until then updateSavedArticles and the
     * entitlements refresh in onAppToForeground do nothing.
     */
    private var asyncProvider: AsyncProvider? = null

    /**
     * Collects every Rx subscription made here and is also handed to the news paywall, the feed
     * provider factory, the saved-articles services and AccessLevelAnalytics. invalidate disposes
     * it in one call.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * One storage instance is shared by the event loggers, both feed transformers, the driver
     * factory and AsyncProvider, so they all see the same shared state.
     */
    private val sharedStateStorage = SharedStateStorage()

    /**
     * Idempotent release of the launch gate. It is called when there is no entitlements URL, on
     * every entitlements update, and when the launch refresh returns false, but only the first
     * call logs the REFRESH_ENTITLEMENTS step and completes the subject, because isCompleted is
     * true afterwards.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (!waitForAppLaunchEntitlementsRefresh.isCompleted) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
            waitForAppLaunchEntitlementsRefresh.onSuccess(Unit)
        }
    }

    /**
     * Access-level analytics exist only with entitlements; newsPaywall may still be null, for
     * example when the config has no paywall section.
     */
    private fun configureAccessLevelAnalytics(
        entitlementsProvider: EntitlementsProvider?,
        newsPaywall: NewsPaywall?,
    ): AccessLevelAnalytics? {
        return entitlementsProvider?.let { AccessLevelAnalytics(it, newsPaywall, disposeBag) }
    }

    /**
     * Reuses the ad manager stored in Provider, so a later configureDependencies run in the same
     * process keeps the first instance. Only when none is stored is one created through ads() on
     * the SDK entry class and stored.
     */
    private suspend fun configureAdManager(): AdManager {
        Provider.adManager.get()?.let { return it }

        val adManager = Richie.ads()
        Provider.adManager.set(adManager)
        return adManager
    }

    /**
     * Sets up event logging, installs it into LibraryAnalytics, registers two screen listeners and
     * sets the CCPAOptOut attribute. It reads the login state, so the login state provider must be
     * built first. The four returned objects go into AsyncProvider.
     */
    private fun configureAnalytics(
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        privacyPolicyConsentInterface: PrivacyPolicyConsentInterface?,
    ): Tuple4<
            AnalyticsContextProvider,
            AnalyticsContextUpdater,
            ActivityLoggersCreator,
            PreviousScreenAnalyticsDataTracker,
            > {
        // The logger creator returns three values, which are destructured here. HTTP analytics get
        // a download queue of their own, separate from the news feed queue. The consent supplier
        // is a lambda, so loggers read the interface when they need it rather than a copy taken
        // now.
        val (eventLoggers, analyticsContextProvider, analyticsContextUpdater) =
            LibraryEventLoggersCreator.createLoggers(
                context = application,
                appSetInfo = appSetInfo,
                httpAnalyticsConfiguration = userProfile.httpAnalyticsConfiguration,
                httpAnalyticsDownloadQueue = URLDownloadQueue(
                    name = "Event logger queue",
                    context = application,
                ),
                userAgent = UserAgent.getUserAgent(application) ?: "unknown",
                privacyPolicyConsentProvider = { privacyPolicyConsentInterface },
                appInstallIdentifier = appInstallIdentifier,
                sharedStateStorage = sharedStateStorage,
            )

        // The decorator holder is static, so this hands the new context provider to every caller
        // of the holder, not just to objects built here.
        UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(
            analyticsContextProvider = analyticsContextProvider,
        )

        // Activity loggers get the same consent lambda and HTTP analytics config as the event
        // loggers, so both kinds of logging honor the same consent state.
        val activityLoggersCreator = LibraryEventLoggersCreator.createActivityLoggersCreator(
            application = application,
            httpAnalyticsConfiguration = userProfile.httpAnalyticsConfiguration,
            privacyPolicyConsentProvider = { privacyPolicyConsentInterface },
        )

        // The coordinator is registered as a screen listener before it is passed to
        // LibraryAnalytics, so screen changes reach the coordinator that analytics uses.
        val screenIdCoordinator = ScreenIdCoordinator()
        screenTracker.addListener(screenIdCoordinator)
        LibraryAnalytics.configure(
            loggers = eventLoggers,
            analyticsSessionIdCoordinator = AnalyticsSessionIdCoordinator(),
            screenIdCoordinator = screenIdCoordinator,
        )
        // Sets the signed-in flag at launch; later changes arrive through the listener added in
        // configureLoginStateProvider.
        LibraryAnalytics.setSignedIn(loginStateProvider.isUserLoggedIn())

        // CCPAOptOut is true when the consent interface has no accepted keys and false when there
        // is no consent interface at all. Example: acceptedKeys = {} gives true; acceptedKeys =
        // {analytics} gives false.
        if (privacyPolicyConsentInterface != null) {
            // Recomputes the opt-out flag on every acceptance, so the attribute tracks the latest
            // set of accepted keys.
            val privacyPolicyConsentListener = object : PrivacyPolicyConsentListener {
                override fun consentAccepted() {
                    val isCcpaOptedOut = privacyPolicyConsentInterface.acceptedKeys.isEmpty()
                    LibraryAnalytics.addExternalAttributes(
                        externalAttributes = mapOf("CCPAOptOut" to isCcpaOptedOut),
                    )
                }
            }

            this.privacyPolicyConsentListener =
                privacyPolicyConsentListener
            // Registers first, then writes the current value, so the attribute is present even
            // before any consent event fires.
            privacyPolicyConsentInterface.addListener(privacyPolicyConsentListener)
            LibraryAnalytics.addExternalAttributes(
                externalAttributes = mapOf("CCPAOptOut" to privacyPolicyConsentInterface.acceptedKeys.isEmpty()),
            )
        } else {
            LibraryAnalytics.addExternalAttributes(
                externalAttributes = mapOf("CCPAOptOut" to false),
            )
        }

        // Reports previous-screen data into LibraryAnalytics as its sink and listens to screen
        // changes through the same screen tracker.
        val previousScreenAnalyticsDataTracker = PreviousScreenAnalyticsDataTracker(
            sink = LibraryAnalytics,
        )
        screenTracker.addListener(previousScreenAnalyticsDataTracker)

        return Tuple4(
            analyticsContextProvider,
            analyticsContextUpdater,
            activityLoggersCreator,
            previousScreenAnalyticsDataTracker,
        )
    }

    /**
     * Builds the debug and analytics info provider. The user agent falls back to "unknown", and
     * signedIn is a snapshot of the login state at configure time.
     */
    private fun configureAppInfoProvider(
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        accessLevelAnalytics: AccessLevelAnalytics?,
    ): AppDebugInfoProvider {
        val appInfoProvider = AppDebugInfoProvider(
            contextProvider = { application },
            userAgent = UserAgent.getUserAgent(application) ?: "unknown",
            appSetIdentifier = appSetInfo.identifier,
            userProfile = userProfile,
        )
        // Set after construction; it stays null when there is no entitlements provider.
        appInfoProvider.accessLevelAnalytics = accessLevelAnalytics
        appInfoProvider.signedIn = loginStateProvider.isUserLoggedIn()
        return appInfoProvider
    }

    /**
     * When the books dependency is present and a controller already exists in Provider, only that
     * controller's token provider is swapped and the running controller is kept. Otherwise the
     * Provider slot is cleared when the config has no books section, or a new controller is
     * created and started.
     */
    private suspend fun configureBooks(
        appConfig: AppConfig,
        entitlementsProvider: EntitlementsProvider?,
    ) {
        // The early return applies only when both the books dependency flag is set and a
        // controller is stored; in every other case the code below runs.
        if (Dependencies.hasBooks) {
            Provider.bookLibraryController.get()?.let {
                it.updateTokenProvider(
                    tokenProvider = BooksTokenProvider(entitlementsProvider),
                )
                return
            }
        }

        val booksConfig = appConfig.booksConfig

        // hasBooksConfig decides whether a controller is created; the booksConfig value itself
        // only decides whether a resource provider is made.
        if (!appConfig.hasBooksConfig) {
            Provider.bookLibraryController.set(null)
        } else {
            // The same resource provider serves both fonts and colors. When booksConfig is null
            // while hasBooksConfig is true, both are passed as null.
            val resourceProvider = if (booksConfig != null) {
                BooksResourceProvider(application, userProfile)
            } else {
                null
            }
            val bookLibraryController = sdkFactory.books(
                tokenProvider = BooksTokenProvider(entitlementsProvider),
                fontProvider = resourceProvider,
                colorProvider = resourceProvider,
                callbacks = BooksGateway.bookLibraryControllerCallback(),
            )
            // Stored before start(), so code reaching the controller through Provider finds it
            // even while it is starting.
            Provider.bookLibraryController.set(bookLibraryController)
            bookLibraryController.start()
        }
    }

    /**
     * The order matters: entitlements come first because later steps need the provider and token
     * gateway; consent comes before OAuth2 and analytics; login state comes before analytics;
     * saved articles come before news; the feed factory comes before news networking; networking
     * comes before the paywall. The INIT_APP launch step is logged only after every step, books
     * included, has finished.
     */
    private suspend fun configureDependencies(appConfig: AppConfig, appSetInfo: AppSetInfo): AsyncProvider {
        // Stores this config's restart identifier. onAppToForeground later passes the identifier
        // from userProfile.appConfig to AppUtils.restartAppIfIdentifierHasChanged.
        AppUtils.saveForceForegroundRestartIdentifier(
            context = application,
            newIdentifier = appConfig.forceForegroundRestartIdentifier,
        )

        val adManager = configureAdManager()

        // Can start the launch entitlements refresh right away, and releases the launch gate
        // immediately when no entitlements URL is configured.
        val (entitlementsProvider, tokenGateway, purchaseInfoProvider) = configureEntitlementsProvider(appConfig)
        val privacyPolicyConsentInterface = configurePrivacyPolicyConsent(appConfig)
        // Null when the config has no OAuth2 section. Every later step takes the login manager as
        // nullable and picks the entitlements path instead.
        val oAuth2LoginManager = setupOauth2Login(
            appConfig = appConfig,
            privacyPolicyConsentInterface = privacyPolicyConsentInterface,
        )
        val loginStateProvider = configureLoginStateProvider(
            oAuth2LoginManager = oAuth2LoginManager,
            entitlementsProvider = entitlementsProvider,
        )
        // The entitlements provider acts as the JWT source for saved articles; the service is null
        // without a bookshelf config or a saved-articles list id.
        val savedArticlesService = configureSavedArticlesService(
            appConfig = appConfig,
            jwtProvider = entitlementsProvider,
        )
        val (analyticsContextProvider, analyticsContextUpdater, activityLoggersCreator, previousScreenAnalyticsDataTracker) = configureAnalytics(
            appSetInfo = appSetInfo,
            loginStateProvider = loginStateProvider,
            privacyPolicyConsentInterface = privacyPolicyConsentInterface,
        )

        // The returned factory is non-null, so configureNewsNetworking below always gets a factory
        // here.
        val (newsFeedProviderFactory, feedStylingControllerProvider) = configureNewsFeedProviderFactory(
            appConfig = appConfig,
            savedArticlesService = savedArticlesService,
            entitlementsProvider = entitlementsProvider,
            oAuth2LoginManager = oAuth2LoginManager,
            analyticsContextProvider = analyticsContextProvider,
            adManager = adManager,
        )

        // The news cache and networking are null when no remote-articles base URL is configured,
        // and the cache is also null when no cache file location is available.
        val (newsCache, newsNetworking) = configureNewsNetworking(
            appConfig = appConfig,
            analyticsContextProvider = analyticsContextProvider,
            savedArticlesService = savedArticlesService,
            newsFeedProviderFactory = newsFeedProviderFactory,
        )

        // Needs both a paywall config and entitlements; the paywall looks up articles through
        // newsNetworking, which may be null.
        val (newsPaywall, purchaseManagerFactory) = configurePaywall(
            appConfig = appConfig,
            entitlementsProvider = entitlementsProvider,
            newsNetworking = newsNetworking,
        )
        val bookmarksProvider = setupBookmarks()
        val bannerAdProviders = configureBannerAdProviders(appConfig, privacyPolicyConsentInterface)
        // Access-level analytics are built inline here because the paywall from the step above is
        // one of their inputs.
        val appDebugInfoProvider = configureAppInfoProvider(
            appSetInfo = appSetInfo,
            loginStateProvider = loginStateProvider,
            accessLevelAnalytics = configureAccessLevelAnalytics(
                entitlementsProvider = entitlementsProvider,
                newsPaywall = newsPaywall,
            ),
        )
        // Null whenever the token gateway is null, that is, when the config has no entitlements
        // URL.
        val newsArticleAnalyticsDataAggregator =
            configureMraidContextInjection(tokenGateway, privacyPolicyConsentInterface, entitlementsProvider)
        // The debug info provider acts as the review prompt's analytics data source, so it has to
        // be built first.
        val reviewPromptManager = configureReviewPromptManager(appConfig, appDebugInfoProvider)
        // init() runs right away so the layout spec is ready before AsyncProvider publishes it.
        val layoutSpecProvider = LayoutSpecProvider(
            appConfig = appConfig,
            assetPackProvider = assetPackProvider,
        ).apply { init() }

        // These steps only have side effects: they set static or Provider state and fields on this
        // instance, and return nothing for AsyncProvider.
        configureNotificationChannels()
        configureSavedArticlesRelatedFeedsUpdater(savedArticlesService)
        configureWebViewCustomWebUserAgent(appDebugInfoProvider)
        configureGlobalUISettings(appConfig)
        // Runs after the OAuth2 manager and entitlements exist, because the editions token
        // provider is built from them.
        prepareEditions(appConfig, oAuth2LoginManager, entitlementsProvider)
        configureBooks(appConfig, entitlementsProvider)

        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)

        // Collects every configured service into the object that init publishes as Provider.async;
        // many fields are nullable and mirror the optional config sections above.
        return AsyncProvider(
            eventLoggersCreator = activityLoggersCreator,
            bannerAdAnalyticsDataProviderRegistry = bannerAdProviders,
            analyticsContextProvider = analyticsContextProvider,
            analyticsContextUpdater = analyticsContextUpdater,
            appDebugInfoProvider = appDebugInfoProvider,
            bookmarksProvider = bookmarksProvider,
            layoutSpecProvider = layoutSpecProvider,
            entitlementsProvider = entitlementsProvider,
            feedStylingControllerProvider = feedStylingControllerProvider,
            loginStateProvider = loginStateProvider,
            newsArticleAnalyticsDataAggregator = newsArticleAnalyticsDataAggregator,
            newsFeedProviderFactory = newsFeedProviderFactory,
            newsFeedsUpdatedNotifier = newsFeedsUpdatedNotifier,
            newsNetworking = newsNetworking,
            oAuth2LoginManager = oAuth2LoginManager,
            newsPaywall = newsPaywall,
            previousScreenAnalyticsDataTracker = previousScreenAnalyticsDataTracker,
            privacyPolicyConsentInterface = privacyPolicyConsentInterface,
            purchaseInfoProvider = purchaseInfoProvider,
            purchaseManagerFactory = purchaseManagerFactory,
            reviewPromptManager = reviewPromptManager,
            savedArticlesService = savedArticlesService,
            newsCache = newsCache,
            sharedStateStorage = sharedStateStorage,
            appConfig = appConfig,
            tokenGateway = tokenGateway,
        )
    }

    /**
     * Without an entitlements URL, this releases the launch gate and returns three nulls, so init
     * never waits on entitlements. Otherwise it builds the provider, subscribes to its streams
     * into disposeBag and starts a refresh.
     */
    private fun configureEntitlementsProvider(
        appConfig: AppConfig,
    ): Triple<EntitlementsProvider?, TokenGateway?, PurchaseInfoProvider?> {
        val entitlementsUrl = appConfig.entitlementsUrl
        if (entitlementsUrl == null) {
            appLaunchEntitlementsRefreshCompleted()
            return Triple(null, null, null)
        }

        // The static gateway has to know the user profile before the provider below uses it as
        // userProfileGateway.
        UserProfilePurchasedProductsGateway.configure(userProfile)

        val defaultGson = GsonProvider.defaultGson
        val tokenGateway = DistFreeTokenGateway(
            userProfile = userProfile,
        )

        // The expiry-based refresh is allowed unless background refresh is disabled in the config
        // and the app is in the background. Example: disable = true with background = true gives
        // false; disable = true with foreground, or disable = false in any state, gives true.
        val entitlementsProvider = EntitlementsProvider(
            entitlementsEndpoint = EntitlementsEndpoint.create(
                baseUrl = entitlementsUrl,
                endpointMethod = appConfig.entitlementsMethod,
            ),
            asyncUrlFactory = urlAsyncFactory,
            tokenGateway = tokenGateway,
            userProfileGateway = UserProfilePurchasedProductsGateway,
            jsonDeserializer = defaultGson,
            entitlementsAnalyticsDataStore = EntitlementsAnalyticsDataStore(
                context = application,
                gson = defaultGson,
            ),
            entitlementsRefreshExpiryCondition = {
                !appConfig.disableEntitlementsRefreshInBackground || !applicationLifecycle.appInBackground
            },
            coroutineScope = scope,
        )

        // Every entitlements update calls the release, but only the first one opens the launch
        // gate.
        entitlementsProvider.entitlementsUpdate
            .subscribeBy(
                onNext = {
                    appLaunchEntitlementsRefreshCompleted()
                },
            ).disposeIn(disposeBag)

        // Each analytics data emission is merged into LibraryAnalytics' external attributes.
        entitlementsProvider.analyticsDataObservable
            .subscribeBy(
                onNext = {
                    LibraryAnalytics.addExternalAttributes(it)
                },
            ).disposeIn(disposeBag)

        // A 401 from the entitlements update forces an internal logout.
        entitlementsProvider.unauthorizedResponseObservable
            .subscribeBy(
                onNext = {
                    LogOutInteractor().logOut(internalLogout = true)
                    Log.debug { "Force logout because entitlements update got HTTP 401" }
                },
            ).disposeIn(disposeBag)

        // A purchase info provider is built only when the paywall config lists IAP products;
        // without a paywall config or without products it is null.
        val purchaseInfoProvider = if (appConfig.paywallConfiguration != null) {
            appConfig.paywallConfiguration?.iapProducts?.let {
                PurchaseInfoProviderImpl(UserProfilePurchasedProductsGateway, it)
            } ?: run { null }
        } else {
            null
        }

        // A false result releases the launch gate here, instead of leaving it to an
        // entitlementsUpdate emission.
        entitlementsProvider.refreshEntitlementsIgnoringExpiry().let {
            if (!it) {
                appLaunchEntitlementsRefreshCompleted()
            }
        }

        return Triple(entitlementsProvider, tokenGateway, purchaseInfoProvider)
    }

    /**
     * Does nothing without a library tint color. The color is resolved for the theme that is
     * current at configure time.
     */
    private fun configureGlobalUISettings(appConfig: AppConfig) {
        appConfig.colorsConfiguration?.libraryTintColor?.let {
            CommonIntentLauncher.configureCommonIntentLauncher(
                customTabsTintColor = it.colorForCurrentTheme(application),
            )
        }
    }

    /**
     * With OAuth2, login state follows the login manager's token and credential changes. Without
     * it, login state follows the entitlements JWT and the profile's user name. The listener
     * applied below updates the analytics signed-in flag in both cases, and with OAuth2 it also
     * moves entitlements to the current access token.
     */
    private fun configureLoginStateProvider(
        oAuth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): LoginStateProvider =
        if (oAuth2LoginManager != null) {
            // Re-emits the login manager's credential changes through a flow owned here
            val credentialsDidChangeFlow = MutableSharedFlow<Any?>()
            // The collection runs in scope, so it ends when invalidate cancels the scope. The
            // local flow has no replay, so a change emitted while nobody collects it is dropped.
            oAuth2LoginManager.credentialsDidChangeFlow
                .onEach { credentialsDidChangeFlow.emit(it) }
                .launchIn(scope)

            LoginStateProvider(
                currentAccessToken = oAuth2LoginManager.currentAccessToken,
                credentialDidChangeFlow = credentialsDidChangeFlow.asSharedFlow(),
                refreshToken = {
                    oAuth2LoginManager.refreshToken()
                },
                userName = {
                    oAuth2LoginManager.userName
                },
                coroutineScope = scope,
            )
        } else {
            // Without an entitlements provider nothing ever emits here, and the current token
            // below is null.
            var jwtFlow = MutableSharedFlow<Optional<String>>()
            // Each JWT value is emitted in a new coroutine because the Rx callback cannot suspend;
            // as a result, emissions are not guaranteed to arrive in order.
            entitlementsProvider?.jwtObservable?.subscribeBy(
                onNext = {
                    scope.launch {
                        jwtFlow.emit(it)
                    }
                },
            )?.disposeIn(disposeBag)

            LoginStateProvider(
                currentAccessToken = entitlementsProvider?.jwt,
                credentialDidChangeFlow = jwtFlow.asSharedFlow(),
                refreshToken = {
                    entitlementsProvider?.refreshJwt()
                },
                userName = {
                    userProfile.userName
                },
                coroutineScope = scope,
            )
        }.apply {
            // Attached to whichever provider the branch above built.
            addLoginStateListener(
                object : LoginStateProvider.LoginStateListener {
                    override fun onLoginStatusChanged(
                        loggedIn: Boolean,
                    ) {
                        LibraryAnalytics.setSignedIn(loggedIn)
                        // With OAuth2 the entitlements follow the signed-in user's access token.
                        oAuth2LoginManager?.let { entitlementsProvider?.changeUser(it.currentAccessToken) }
                    }
                },
            )
        }

    /**
     * Builds NewsArticleAnalyticsDataAggregator from the token gateway, consent and entitlements;
     * returns null whenever the token gateway is null.
     */
    private fun configureMraidContextInjection(
        tokenGateway: TokenGateway?,
        privacyPolicyConsentInterface: PrivacyPolicyConsentInterface?,
        entitlementsProvider: EntitlementsProvider?,
    ): NewsArticleAnalyticsDataAggregator? =
        if (tokenGateway == null) {
            null
        } else {
            NewsArticleAnalyticsDataAggregator(
                endpointTokenGateway = tokenGateway,
                privacyPolicyConsentInterface = privacyPolicyConsentInterface,
                entitlementsProvider = entitlementsProvider,
            )
        }

    /**
     * Builds the feed provider factory and the styling controller provider. The feed download
     * queue caches on disk in cacheDir/news-feeds, up to 100 * 1024 * 1024 = 104,857,600 bytes,
     * and is stored in newsFeedQueue so invalidate can shut it down.
     */
    private fun configureNewsFeedProviderFactory(
        appConfig: AppConfig,
        savedArticlesService: SavedArticlesService?,
        entitlementsProvider: EntitlementsProvider?,
        oAuth2LoginManager: OAuth2LoginManager?,
        analyticsContextProvider: AnalyticsContextProvider,
        adManager: AdManager,
    ): Pair<NewsFeedProviderFactory, FeedStylingControllerProvider> {
        val queue = URLDownloadQueue(
            name = "news_feeds",
            context = application,
            cacheConfig = CronetFactory.CacheConfig(
                File(application.cacheDir, "news-feeds"),
                100 * 1024 * 1024L,
            ),
        ).also {
            newsFeedQueue = it
        }

        // Deletes the maggionews directory under filesDir each time this runs.
        Helpers.deleteDirectory(File(application.filesDir, "maggionews"))

        // A snapshot of the profile's tab configurations, read once here and captured by the three
        // lookup lambdas below.
        val userTabConfigurations = userProfile.tabConfigurations

        val newsConfig = appConfig.newsConfig

        // A blank or missing filter script means no transformer at all, rather than a transformer
        // with an empty script.
        val feedTransformer = newsConfig?.feedFilterFunctionJs
            ?.takeIf { it.isNotBlank() }
            ?.let { FeedTransformer(it, analyticsContextProvider, sharedStateStorage) }

        // The first tab whose identifier matches wins; an unknown tab or missing configurations
        // give null.
        val resolveMergeFeedUrl: (String) -> String? = { tabIdentifier ->
            userTabConfigurations?.firstOrNull { it.identifier == tabIdentifier }?.newsFeedConfig?.url
        }

        val resolveMergeFeedMergeConfig: (String) -> NewsFeedMergeConfiguration? = { tabIdentifier ->
            userTabConfigurations?.firstOrNull { it.identifier == tabIdentifier }?.newsFeedConfig?.mergeConfig
        }

        // Lookup by exact feed URL string; the first matching tab's feed config is returned.
        val clientConfigurationByUrl: (String) -> NewsFeedClientConfiguration? = { url ->
            userTabConfigurations?.firstOrNull { it?.newsFeedConfig?.url == url }?.newsFeedConfig
        }

        // Names of the editable-feed tab groups only; null when the config has no tab groups.
        val editorialPlusIds = appConfig.tabGroups?.mapNotNull { tabGroupConfig ->
            when (tabGroupConfig.type) {
                TabGroupConfig.Type.EDITABLE_FEED -> tabGroupConfig.name
                else -> null
            }
        }

        // Impression beacons are sent through the same news feed queue.
        val impressionBeaconPoster = ImpressionBeaconPoster.makeURLDownloading(queue)

        // take(1).singleOrError() uses only the first asset pack; if the observable completes
        // without one, the merge caller gets an error.
        val mergeCallerFactory = MergeCallerFactory(
            assetsProvider = assetPackProvider.assetPackObservable
                .take(1)
                .singleOrError()
                .map { assetPack -> MergeAssetAccess.newWithAssetPack(assetsPack = assetPack) },
            computeScheduler = Schedulers.computation(),
            mergeCallerUrlFactory = UrlSingleFactory.make(queue),
        )

        // Feeds are stored in the profile's news directory, or in filesDir when that directory is
        // null.
        val newsFeedProviderFactory = NewsFeedProviderFactory(
            downloadQueue = queue,
            sponsoredContentJsSupplier = { AdsPrivateApi.getMraidFile(adManager) },
            defaultStorageRoot = DataStorage.maggioNewsDir(application, userProfile.storageLocation)?.absolutePath
                ?: application.filesDir.absolutePath,
            feedTransformer = feedTransformer,
            resolveMergeFeedUrl = resolveMergeFeedUrl,
            resolveMergeFeedMergeConfig = resolveMergeFeedMergeConfig,
            resolveFeedConfigurationByUrl = clientConfigurationByUrl,
            editorialPlusTabs = editorialPlusIds,
            impressionBeaconPoster = impressionBeaconPoster,
            applicationLifecycle = applicationLifecycle,
            tokenProvider = entitlementsProvider,
            authorizationTokenRefresher = oAuth2LoginManager,
            disposeBag = disposeBag,
            scope = scope,
            mergeCallerFactory = mergeCallerFactory,
            sharedStateStorage = sharedStateStorage,
        )

        // Without a saved-articles service, feeds get an empty SavedArticles.
        val savedArticles =
            savedArticlesService?.let {
                SavedArticles(
                    savedArticlesCurrentValueObservable = it.articles,
                    toggleArticle = { articleId -> it.toggleArticle(articleId) },
                )
            } ?: SavedArticles()

        // The 24-hour setting is read once here, so a change made while the app runs is not picked
        // up until this is configured again.
        val articleDateFormatter = NewsArticleDateFormatter(
            dateFormatter = DateFormatter(
                is24HourClock = DateFormat.is24HourFormat(application.applicationContext),
                localeContext = localeContext,
            ),
            localeContext = localeContext,
        )

        val driverFactory = DriverFactory(
            newsArticleDateFormatter = articleDateFormatter,
            clock = NormalClock(),
            analytics = LibraryAnalytics,
            typefaceMetrics = TypefaceMetrics(),
            savedArticles = savedArticles,
            sharedStateStorage = sharedStateStorage,
        )

        // The factory makes a new FeedStylingController on each call, all sharing one driver
        // factory.
        val feedStylingControllerProvider = FeedStylingControllerProvider().apply {
            this.factory = {
                FeedStylingController(driverFactory)
            }
        }

        return newsFeedProviderFactory to feedStylingControllerProvider
    }

    /**
     * Builds news networking and the settings-facing cache. The cache comes from
     * Provider.newsCache and is created only if none is stored, which happens before the base URL
     * check. Without a base URL, both results are null.
     */
    private fun configureNewsNetworking(
        appConfig: AppConfig,
        analyticsContextProvider: AnalyticsContextProvider,
        savedArticlesService: SavedArticlesService?,
        newsFeedProviderFactory: NewsFeedProviderFactory?,
    ): Pair<SettingsNewsCache?, NewsNetworking?> {
        if (newsFeedProviderFactory == null) {
            return null to null
        }

        val newsCache = Provider.newsCache.getOrSet { createNewsCache() }
        val remoteArticlesDownloadBaseUrl = appConfig.newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl

        if (remoteArticlesDownloadBaseUrl == null) {
            return null to null
        }

        // Unlike the feed factory's transformer, this one is built whenever a script is present,
        // without a blank check.
        val configSpecificTransformer = appConfig.newsConfig?.feedFilterFunctionJs?.let {
            FeedTransformer(it, analyticsContextProvider, sharedStateStorage)
        }

        // Images are requested through ScaledImageUrlProvider scaled to this size with factor 1 in
        // FIT mode.
        val maxImageSize = maxScreenSizeForNewsCache(application)

        val newsNetworking = NewsNetworking(
            connectionProvider = NewsNetworking.CronetConnectionProvider(
                cronetEngine = cronetEngine,
            ),
            feedTransformer = configSpecificTransformer,
            newsBaseHttpsUrl = remoteArticlesDownloadBaseUrl,
            newsCache = newsCache,
            scaledImageUrl = { url ->
                ScaledImageUrlProvider.scaledImageUrl(
                    url,
                    maxImageSize,
                    1,
                    ScaledImageUrlProvider.ScaledImageMode.FIT,
                )
            },
        )

        // Without a cache, networking is still returned, but there is no settings cache and no
        // offline precacher.
        return if (newsCache == null) {
            null to newsNetworking
        } else {
            val newsFeedUrlsProvider = { newsFeedUrls(appConfig) }
            // The previous precacher is stopped before a new one is started, so two precachers
            // never run at once.
            if (newsFeedUrlsProvider != this.newsOfflinePrecacher?.newsFeedUrls) {
                this.newsOfflinePrecacher?.stop()
                this.newsOfflinePrecacher = NewsOfflinePrecacher(
                    context = application,
                    newsCache = newsCache,
                    retrieveNewsFeeds = { newsFeedUrls(appConfig) },
                    networking = newsNetworking,
                    newsFeedsUpdatedObservable = NewsFeedsUpdatesObserver(userProfile, sharedPreferences),
                    savedArticlesProvider = {
                        savedArticlesService?.articles?.value ?: emptySet()
                    },
                ).also { it.start() }
            }

            // The settings cache gets a manual precacher that resolves a feed provider for each
            // URL through newsFeedProvider.
            SettingsNewsCache(
                scope = scope,
                analytics = LibraryAnalytics,
                newsCache = newsCache,
                newsOfflinePrecacher = ManualNewsOfflinePrecacher(
                    application = application,
                    newsCache = newsCache,
                    newsNetworking = newsNetworking,
                    newsFeedProviderByUrl = { newsFeedProvider(appConfig, newsFeedProviderFactory, it) },
                    newsFeedUrls = newsFeedUrlsProvider,
                ),
            ) to newsNetworking
        }
    }

    private fun newsFeedUrls(appConfig: AppConfig): List<URL> =
        appConfig.tabConfigurations
            ?.mapNotNull { it.newsFeedConfig }
            ?.map { URL(it.url) }
            ?.sortedBy { it.toString() }
            ?: emptyList()

    /**
     * Matches tabs by comparing parsed URLs, takes the first match's feed config and asks the
     * factory for its provider; with no match the result is null.
     */
    private fun newsFeedProvider(
        appConfig: AppConfig,
        newsFeedProviderFactory: NewsFeedProviderFactory,
        url: URL,
    ): NewsFeedProvider? =
        appConfig.tabConfigurations
            ?.firstOrNull { it.newsFeedConfig?.url?.let { feedUrl -> URL(feedUrl) } == url }?.newsFeedConfig
            ?.let { newsFeedProviderFactory.getNewsFeedProvider(it) }

    /**
     * Creates the default channel with vibration off and deletes two other channel ids; the name
     * comes from localeContext, while the ids come from the application's resources.
     */
    private fun configureNotificationChannels() {
        NotificationUtils.configureNotificationChannel(
            context = application,
            channelId = application.getString(R.string.default_notification_channel_id),
            channelName = localeContext.getString(R.string.ui_default_notification_channel_name),
            shouldVibrate = false,
        )

        NotificationUtils.deleteNotificationChannel(
            context = application,
            channelId = application.getString(R.string.downloads_notification_channel_id),
        )
        NotificationUtils.deleteNotificationChannel(
            context = application,
            channelId = application.getString(R.string.old_default_notification_channel_id),
        )
    }

    /**
     * Returns null for both when the paywall config or entitlements are missing. A purchase
     * manager is made only when at least one subscription product identifier exists.
     */
    private fun configurePaywall(
        appConfig: AppConfig,
        entitlementsProvider: EntitlementsProvider?,
        newsNetworking: NewsNetworking?,
    ): Pair<NewsPaywall?, PurchaseManagerFactory?> {
        val paywallConfig = appConfig.paywallConfiguration
        if (paywallConfig == null || entitlementsProvider == null) {
            return null to null
        }

        val newsPaywall = NewsPaywall.create(
            context = application,
            newsPaywallMeterConfig = paywallConfig.newsPaywallMeterConfig,
            newsArticleProvider = { paywallArticle(newsNetworking, it) },
            entitlementsProvider = entitlementsProvider,
            disposeBag = disposeBag,
        )
        val subscriptionProductIdentifiers =
            paywallConfig.iapProducts?.subscriptionProducts?.map { it.identifier }
        // isNullOrEmpty covers both the case with no IAP products and an empty subscription list.
        val purchaseManagerFactory =
            if (subscriptionProductIdentifiers.isNullOrEmpty()) {
                null
            } else {
                PurchaseManagerFactory(
                    subscriptionSkus = subscriptionProductIdentifiers.toTypedArray(),
                )
            }

        return newsPaywall to purchaseManagerFactory
    }

    /**
     * Maps networking's result to its article. Without networking it returns an error Single
     * instead of null, so the paywall's lookup always gets a Single.
     */
    private fun paywallArticle(
        newsNetworking: NewsNetworking?,
        newsArticle: NewsArticle,
    ): Single<NewsArticleFeedArticle> =
        newsNetworking?.articleFeedArticle(newsArticle)?.map {
            it.article
        } ?: run {
            Single.error(IllegalStateException("News networking not configured"))
        }

    private fun configurePrivacyPolicyConsent(appConfig: AppConfig) =
        createPrivacyPolicyConsent(
            appPrivacyPolicy = appConfig.privacyPolicyConfiguration,
            externalConsent = appConfig.externalCmpConfig,
            context = application,
            sharedPreferences = sharedPreferences,
        )

    /**
     * Stores the manager in the field as a side effect, so onAppLaunched can reach its tracker.
     */
    private fun configureReviewPromptManager(
        appConfig: AppConfig,
        appDebugInfoProvider: AppDebugInfoProvider,
    ) = appConfig.reviewPromptConfig
        ?.let {
            ReviewPromptManager(
                config = it,
                sharedPreferences = sharedPreferences,
                analyticsDataProvider = appDebugInfoProvider,
            )
        }?.also {
            reviewPromptManager = it
        }

    /**
     * Does nothing without a saved-articles service; the updater is held in a field so it stays
     * referenced.
     */
    private fun configureSavedArticlesRelatedFeedsUpdater(
        savedArticlesService: SavedArticlesService?,
    ) {
        savedArticlesService?.let {
            savedArticlesRelatedFeedsUpdater = SavedArticlesRelatedFeedsUpdater(
                userProfile = userProfile,
                savedArticlesService = it.articles,
                disposeBag = disposeBag,
            )
        }
    }

    /**
     * Needs a bookshelf list config with a saved-articles list id, and returns null otherwise.
     * Each JWT emission triggers updateSavedArticles, which goes through asyncProvider, so
     * emissions before init publishes it do nothing.
     */
    private fun configureSavedArticlesService(appConfig: AppConfig, jwtProvider: EntitlementsProvider?): SavedArticlesService? {
        val bookshelfListConfig = appConfig.bookshelfListConfig ?: return null
        val listId = bookshelfListConfig.listIds["saved-articles"] ?: return null

        val json = JsonSerialization.default

        jwtProvider?.jwtObservable?.subscribeBy(
            onNext = { updateSavedArticles() },
        )?.disposeIn(disposeBag)

        // The JWT is read from the provider at request time, not captured now, so requests use the
        // current token.
        val listAPI =
            ListAPI(baseUrl = bookshelfListConfig.baseUrl, json = json) {
                jwtProvider?.jwt
            }

        val parser = ListAPIParser(json)

        // Saved articles are stored in a list service backed by networking through
        // appdataNetworking and a disk cache in cacheDir/saved-articles-cache.
        return SavedArticlesService(
            base = ListAPIService(
                listIdentifier = listId,
                maxOperations = 10,
                listAPINetworking = ListAPINetworking(
                    listAPI = listAPI,
                    urlFactory = UrlSingleFactory.make(appdataNetworking),
                    listAPIParser = parser,
                ),
                listAPIParser = parser,
                cache = ListAPICache(
                    cacheDirectory = File(application.cacheDir, "saved-articles-cache"),
                ),
                disposeBag = disposeBag,
            ),
            toastPoster = toastPoster,
            disposeBag = disposeBag,
            localeContext = localeContext,
        )
    }

    /**
     * The web view user agent is built from the app name and version number in the debug info
     * provider.
     */
    private fun configureWebViewCustomWebUserAgent(appDebugInfoProvider: AppDebugInfoProvider) {
        CustomWebViewUserAgentHolder.configureCustomWebViewUserAgent(
            context = application,
            versionCode = "2024110280",
            appName = appDebugInfoProvider.appName,
            versionNumber = appDebugInfoProvider.versionNumber,
        )
    }

    /**
     * Null when no cache file location is available for the profile's storage location; otherwise
     * the database cache is created before it is returned.
     */
    private fun createNewsCache(): NewsCache? =
        DataStorage.newsCacheFile(
            context = application,
            storageLocation = userProfile.storageLocation,
        )?.run {
            NewsCache(
                database = NewsCacheDatabase(
                    location = NewsCacheDatabase.Location.DatabaseFile(
                        databaseFile = this,
                    ),
                ),
            ).apply { create() }
        }

    /**
     * Turns the callback-based token lookup into a suspend call. On failure it reports a
     * USER_TOKEN initialization failure and resumes with null, without throwing, so a launch
     * attempt continues with a null token.
     */
    private suspend fun getUserToken(): String? {
        val adManager = Provider.adManager.value()
        return suspendCoroutine { continuation ->
            val userTokenCallback = object : UserTokenCallback {
                override fun onSuccess(userToken: String?) {
                    continuation.resume(userToken)
                }

                override fun onFail() {
                    Log.debug { "AdsPrivateApi#getUserToken call failed" }
                    appState.onAppInitializationFailed(LaunchError.USER_TOKEN.code)
                    continuation.resume(null)
                }
            }
            AdsPrivateApi.getUserToken(adManager, userTokenCallback)
        }
    }

    /**
     * The launch event and the review prompt's launch count are recorded only when the app is in
     * the foreground at launch.
     */
    private fun onAppLaunched() {
        if (!applicationLifecycle.appInBackground) {
            LibraryAnalytics.write(Event.create("Did Launch To Foreground"))
            reviewPromptManager?.tracker?.onAppLaunch()
        }
    }

    /**
     * Three cases: if editions are already stored in Provider, only their token provider is
     * replaced; if editions are disabled and none are stored, the Provider slot is cleared;
     * otherwise editions are created, or the instance already held here is reused, and stored.
     */
    private suspend fun prepareEditions(
        appConfig: AppConfig,
        oAuth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ) {
        if (!appConfig.isEditionsSdkEnabled || Provider.editionsStandalone.isSet()) {
            if (Provider.editionsStandalone.isSet()) {
                Provider.editionsStandalone.get()?.editions?.updateTokenProvider(
                    tokenProvider = createTokenProvider(
                        oAuth2Config = appConfig.oauth2Config,
                        oAuth2LoginManager = oAuth2LoginManager,
                        entitlementsProvider = entitlementsProvider,
                    ),
                )
            } else {
                Provider.editionsStandalone.set(null)
            }
        } else {
            val tokenProvider =
                createTokenProvider(
                    oAuth2Config = appConfig.oauth2Config,
                    oAuth2LoginManager = oAuth2LoginManager,
                    entitlementsProvider = entitlementsProvider,
                )

            // The elvis operator means the token provider built above is used only when this
            // instance has no editions yet.
            editionsStandalone = editionsStandalone ?: EditionsStandalone.create(
                sdkFactory = sdkFactory,
                tokenProvider = tokenProvider,
                context = application,
                userProfile = userProfile,
                paywallPresenter = EditionsDownloadFailurePaywallPresenter(
                    editionsErrorAssetMapping = appConfig.editionsErrorAssetMapping,
                ),
                foregroundToastPoster = toastPoster,
                localeContext = localeContext,
            )

            Provider.editionsStandalone.set(editionsStandalone)
        }
    }

    /**
     * Prefers an OAuth2 token provider when both the OAuth2 config and the login manager exist;
     * otherwise falls back to an entitlements-based editions token provider.
     */
    private fun createTokenProvider(
        oAuth2Config: OAuth2Config?,
        oAuth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): TokenProvider {
        val tokenProvider =
            if (oAuth2Config != null && oAuth2LoginManager != null) {
                OAuth2TokenProvider(
                    tokenUrl = oAuth2Config.editionsDownloadToken,
                    oAuth2LoginManager = oAuth2LoginManager,
                    coroutineScope = scope,
                )
            } else {
                null
            }

        return tokenProvider ?: EditionsTokenProvider(entitlementsProvider)
    }

    /**
     * Marks a data update as started, and the feed update's completion marks it finished. Editions
     * and saved articles refresh alongside it, outside that tracking.
     */
    private fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds(
            onFinished = remoteDataUpdateCoordinator::onFinishedUpdatingData,
        )

        editionsStandalone?.updateFeed()

        this.updateSavedArticles()
    }

    /**
     * A null token is stored as a null attribute value in analytics but as an empty string in the
     * debug info.
     */
    private fun setUserTokenInAnalytics(appDebugInfoProvider: AppDebugInfoProvider, userToken: String?) {
        LibraryAnalytics.addExternalAttributes(
            externalAttributes = mapOf("RichieDeviceIdentifier" to userToken),
        )
        appDebugInfoProvider.userToken = userToken ?: ""
    }

    /**
     * Bookmarks get a token refresher built on appdataNetworking, with the authorization
     * identifier read from the application.
     */
    private fun setupBookmarks(): BookmarksProvider {
        return BookmarksSetup.configureBookmarks(
            context = application,
            userProfile = userProfile,
            tokenRefresher = AuthorizationTokenRefresher(
                networking = appdataNetworking,
                userProfile = userProfile,
                appInstallIdentifier = { Librarian.getAuthorizationIdentifier(application) },
            ),
            networking = appdataNetworking,
        )
    }

    /**
     * Returns null when the config has no OAuth2 section.
     */
    private fun setupOauth2Login(
        appConfig: AppConfig,
        privacyPolicyConsentInterface: PrivacyPolicyConsentInterface?,
    ) =
        appConfig.oauth2Config?.let { oAuth2ConfigurationData ->
            OAuth2LoginManager(
                context = application,
                oAuth2ConfigurationData = oAuth2ConfigurationData,
                asyncUrlFactory = urlAsyncFactory,
                privacyPolicyConsentInterface = privacyPolicyConsentInterface,
                coroutineScope = scope,
            )
        }

    /**
     * Does nothing until init has set asyncProvider or when there is no saved-articles service.
     */
    private fun updateSavedArticles() {
        asyncProvider?.savedArticlesService?.update()
    }

    /**
     * Launch sequence: get the app set ID, configure and publish the services, retry until launch
     * needs are met, then signal readiness and start the session. A failure in the app set ID
     * lookup propagates out of init, because it is not inside the retry loop.
     */
    suspend fun init() {
        val appSetInfo = AppSetIdProvider.appSetIdentifier(application).valueOrThrow()

        val asyncProvider = configureDependencies(appConfig, appSetInfo)
        // Set on this instance before the retry loop, so onAppToForeground and updateSavedArticles
        // can already use it while launch is still waiting.
        this.asyncProvider = asyncProvider
        Provider.async = asyncProvider

        // Retries every five seconds until everything required for launch is available
        while (true) {
            // Any exception repeats every step on the next attempt, including the Firebase ID and
            // a fresh user token.
            try {
                firebaseTokenUpdateListener.ensureFirebaseId().valueOrThrow()

                // A token failure does not throw here: it reports itself and yields null, so the
                // attempt can still succeed.
                val userToken = getUserToken()

                // Throws while the entitlements launch gate has not succeeded, sending this
                // attempt to the retry path.
                waitForAppLaunchEntitlementsRefresh.valueOrThrow()

                setUserTokenInAnalytics(appDebugInfoProvider = asyncProvider.appDebugInfoProvider, userToken)

                break
            } catch (e: Exception) {
                Log.error("Could not get everything required for launch, retrying ($e)")
                // The exception message is passed as the failure code, and
                // LaunchError.UNKNOWN.code is used when there is no message.
                appState.onAppInitializationFailed(e.message ?: LaunchError.UNKNOWN.code)
                // 5000 ms between attempts; the loop has no attempt limit.
                delay(5000)
            }
        }

        // Readiness is signaled before the session starts, and the session starts before the
        // launch event written in onAppLaunched.
        launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)
        appState.onAppReadyToLaunch()
        LibraryAnalytics.startSession()
        onAppLaunched()
        refreshContentAfterLaunch()
        registerFirstLaunchIfNeeded(sharedPreferences)
    }

    /**
     * Clears the published provider, shuts down the feed queue, stops the precacher, drops held
     * services, resets analytics, disposes every Rx subscription and finally cancels the injected
     * scope. This instance's own Provider entries, such as the ad manager, editions, books and
     * news cache, are left as they are.
     */
    suspend fun invalidate() {
        Provider.async = null

        newsFeedQueue?.shutDown()
        newsFeedQueue = null

        reviewPromptManager = null
        savedArticlesRelatedFeedsUpdater = null
        newsOfflinePrecacher?.stop()
        newsOfflinePrecacher = null
        editionsStandalone = null
        privacyPolicyConsentListener = null

        LibraryAnalytics.reset()
        disposeBag.dispose()

        // Cancelling last lets the earlier teardown steps run before the coroutines in this scope
        // are cancelled.
        scope.cancel()
    }

    /**
     * Ends the analytics session after the background event is written, then runs the news cache
     * vacuum through shared preferences.
     */
    fun onAppToBackground() {
        LibraryAnalytics.write(Event.create("Did Move To Background"))
        LibraryAnalytics.endSession()

        sharedPreferences.vacuumNewsCache()
    }

    /**
     * Notification registration and an entitlements refresh happen on every foreground call,
     * including the first. The rest runs only from the second call onward.
     */
    fun onAppToForeground() {
        notificationsManager.updateRegistration()
        asyncProvider?.entitlementsProvider?.refreshEntitlementsIgnoringExpiry()

        if (!appLaunched) {
            appLaunched = true
            return
        }

        LibraryAnalytics.resumeSession()
        LibraryAnalytics.write(Event.create("Did Move To Foreground"))

        // Without a connection, only the saved-articles update at the end runs after the session
        // resume.
        if (networkStateProvider.isInternetConnectionAvailable) {
            remoteDataUpdateCoordinator.onStartedUpdatingData()
            // Only when the profile holds an app config does the restart check run with that
            // config's identifier.
            userProfile.appConfig?.let {
                AppUtils.restartAppIfIdentifierHasChanged(
                    context = application,
                    identifier = it.forceForegroundRestartIdentifier,
                )
            }
            // Unlike the launch refresh, this completion also notifies feed observers through
            // newsFeedsUpdatedNotifier.
            newsFeedsUpdater.updateNewsFeeds {
                remoteDataUpdateCoordinator.onFinishedUpdatingData()
                newsFeedsUpdatedNotifier.feedsUpdated()
            }
            BooksGateway.bookLibraryController()?.updateColorsAndFonts()
            editionsStandalone?.updateFeed()
        }
        // Runs whether or not there is a connection, and does nothing before asyncProvider is set.
        this.updateSavedArticles()
    }

    /**
     * Static helpers for calls made from outside this class; each one just forwards to the object
     * passed in.
     */
    companion object {
        /** The paywall's article lookup: the feed article of a news article, through news networking. */
        @JvmStatic
        fun articleFeedArticle(newsNetworking: NewsNetworking, newsArticle: NewsArticle): Single<NewsArticleFeedArticle> =
            newsNetworking.articleFeedArticle(newsArticle).map { it.article }

        /** Saved articles' toggle of one article id. */
        @JvmStatic
        fun toggleSavedArticle(savedArticlesService: SavedArticlesService, articleId: String): Any {
            savedArticlesService.toggleArticle(articleId)
            // Returns Unit typed as Any, whatever toggleArticle itself returns.
            return Unit
        }

        /** The debug info provider's context supplier: the application. */
        @JvmStatic
        fun applicationOf(standaloneApp: StandaloneApp): Application = standaloneApp.application

        /** News images scaled to fit the largest screen size the news cache keeps. */
        @JvmStatic
        fun scaledNewsImageUrl(maxImageSize: IntSize, url: String): String =
            ScaledImageUrlProvider.scaledImageUrl(
                url,
                android.util.Size(maxImageSize.width, maxImageSize.height),
                1,
                ScaledImageUrlProvider.ScaledImageMode.FIT,
            )
    }
}
