/*
 * Runs the main library screen and builds its object graph: onCreate wires shared providers to
 * this activity, starts a local HTTP server for paywall HTML, builds the purchase manager, the
 * paywall, sign-in, register and welcome presenters, the tab view controller and the navigation
 * coordinator, and publishes most of them through Provider update calls that receive this activity
 * alongside the value. onResume checks the launch intent for notifications and links, then asks
 * the navigation coordinator for the privacy policy and welcome views. onDestroy disposes
 * subscriptions and tears down what onCreate created. Universal links are handled through
 * IUniversalLinkOpener, building a fresh parser or opener from the news config's parser script on
 * every call.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.Once;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.HelperProvider;
import fi.selbenix.maggio.library.InAppUpdater;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.billing.operations.IapRestorer;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.ArticleContext;
import fi.selbenix.maggio.library.news.NewsArticleHttpServer;
import fi.selbenix.maggio.library.news.NewsArticleIdentification;
import fi.selbenix.maggio.library.news.NewsArticleOpenerController;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.news.NewsSectionOpener;
import fi.selbenix.maggio.library.news.NewsSectionOpenerController;
import fi.selbenix.maggio.library.news.NewsSectionOpenerFactory;
import fi.selbenix.maggio.library.news.PurchaseFlowType;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.SelectionItemAction;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;
import fi.selbenix.maggio.library.notifications.EditionBookmarkOpener;
import fi.selbenix.maggio.library.notifications.IntentChecker;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterKt;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;
import fi.selbenix.maggio.library.reviews.ReviewPromptManager;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.alerts.StandaloneAlertPresenter;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.util.IUniversalLinkOpener;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.maggio.library.util.UniversalLinkAction;
import fi.selbenix.maggio.library.util.UniversalLinkOpener;
import fi.selbenix.maggio.library.util.UniversalLinkParser;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.disposables.CompositeDisposable;
import fi.selbenix.rxjava.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Registers itself as the universal link opener in onCreate, so links from elsewhere in the app
 * come back to tryToOpenUniversalLink and isUniversalLink below. Most collaborators are nullable
 * fields because onCreate can return early, and every lifecycle method checks them before use.
 */
public class LibraryActivity extends OrientationControlActivity implements IUniversalLinkOpener {
    @NonNull private final LocaleContext mLocaleContext = Provider.INSTANCE.getStatic().getLocaleContext();
    @NonNull private final UserProfile mUserProfile = Provider.INSTANCE.getStatic().getUserProfile();
    @Nullable private FragmentPresenter mFragmentPresenter;
    /**
     * A new random id per activity instance keys the analytics loggers added in onCreate and
     * removed in onDestroy. Each instance therefore removes only its own loggers, even if another
     * instance's lifetime overlaps it.
     */
    @NonNull private final UUID mActivityId = UUID.randomUUID();
    @Nullable private StandaloneAlertPresenter mStandaloneAlertPresenter;
    @Nullable private NewsArticleHttpServer mPaywallHttpServer;
    @NonNull private final NotificationsManager mNotificationsManager = Provider.INSTANCE.getStatic().getNotificationsManager();
    @Nullable private InAppUpdater mInAppUpdater;
    @NonNull private final AssetPackHtmlProvider mAssetPackHtmlProvider = Provider.INSTANCE.getStatic().getAssetPackHtmlProvider();
    @Nullable private NavigationCoordinator mNavigationCoordinator;
    @Nullable private PushNewsArticleProvider mNewsArticleProvider;
    @Nullable private LibraryViewController mLibraryViewController;
    @Nullable private RemoteDataUpdatingIndicatorController mRemoteDataUpdatingIndicatorController;
    @Nullable private NewsSectionOpenerFactory mNewsSectionOpenerFactory;
    /**
     * Holds the login-state and saved-articles subscriptions made in onCreate. It is disposed
     * first in onDestroy, so those callbacks can no longer reach the coordinator or presenters
     * after teardown starts.
     */
    @NonNull private final CompositeDisposable mDisposeBag = new CompositeDisposable();
    /**
     * Wraps the launch-intent check in onResume. It is an instance field, so each new activity
     * instance checks its own intent again.
     */
    @NonNull private final Once mTasksAfterCreation = new Once();
    @NonNull private final ScreenTracker mScreenTracker = Provider.INSTANCE.getStatic().getScreenTracker();
    @NonNull private final RemoteDataUpdateCoordinator mRemoteDataUpdateCoordinator = Provider.INSTANCE.getStatic().getRemoteDataUpdateCoordinator();
    @NonNull private final AssetPackProvider mAssetPackProvider =Provider.INSTANCE.getStatic().getAssetPackProvider();
    /**
     * Read once when the activity is constructed. onCreate finishes the activity when this is
     * null, and onDestroy checks it again because onDestroy still runs after that early finish.
     */
    @Nullable private final AsyncProvider mProvider = Provider.INSTANCE.getAsync();
    @Nullable private AutomaticIapRestorer mAutomaticIapRestorer;
    @Nullable private PurchaseManager mPurchaseManager;
    /**
     * Read through the field inside the PaywallIapContext restore callback rather than captured,
     * so the callback checks it for null each time it runs.
     */
    @Nullable private SubscriptionRestoreUiNotifier mSubscriptionRestoreUiNotifier = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate with the real saved state. Super then receives null, so the
        // fragment manager restores nothing from a previous instance; this matches
        // onSaveInstanceState, which saves nothing.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        super.onCreate(null);
        hideActionBar();

        // Without the async provider nothing can be set up.
        if (mProvider == null) {
            // Finishing without setting anything up leaves every nullable field null, which the
            // later lifecycle methods rely on to skip their work.
            finish();
            return;
        }

        // Stop completely if the activity is already finishing.
        if (isFinishing()) {
            return;
        }

        LifecycleCoroutineScope lifecycleScope = getLifecycleScope();
        mStandaloneAlertPresenter = new StandaloneAlertPresenter(this, lifecycleScope);

        // Create loggers
        List<LibraryEventLogger> loggers = mProvider.getActivityLoggersCreator().createExternalLoggers(
                this,
                mProvider.getAnalyticsContextUpdater());
        // Paired with removeActivityLoggers(mActivityId) in onDestroy. Skipping that removal would
        // leave loggers that still hold this activity as their context.
        LibraryAnalytics.INSTANCE.setActivityLoggers(mActivityId, loggers);

        // Update the context for providers.
        Provider.INSTANCE.getUniversalLinkOpener().update(this, this);
        // Each shared holder receives this activity together with the new value: the link opener
        // (this class), the lifecycle coroutine scope and the UI context.
        Provider.INSTANCE.getActivityScope().update(this, getLifecycleScope());
        Provider.INSTANCE.getUiContext().update(this, this);
        // The ad view registry gets this activity as its context here and null in onDestroy.
        mProvider.getAdViewProviderRegistry().updateContext(this, this);

        AppConfig appConfig = mUserProfile.getAppConfig();
        // The layout must be inflated before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.m_activity_library);

        SwipeRefreshLayout remoteDataLoadingIndicator = findViewById(R.id.m_remote_data_loading_indicator);
        mRemoteDataUpdatingIndicatorController = new RemoteDataUpdatingIndicatorController(
                remoteDataLoadingIndicator,
                this,
                mRemoteDataUpdateCoordinator);
        // The indicator controller listens for remote data updates to drive the swipe-refresh
        // spinner; onDestroy removes the listener so the coordinator does not keep a reference to
        // a destroyed view.
        mRemoteDataUpdateCoordinator.addListener(mRemoteDataUpdatingIndicatorController);

        configureUI();

        final ViewGroup viewGroup = findViewById(R.id.m_library_fragment_container);
        // Every fragment shown by this screen goes into the library fragment container. The same
        // presenter is handed to the consent helper holder, the privacy policy presenter and the
        // navigation coordinator.
        mFragmentPresenter = new FragmentPresenter(
                R.id.m_library_fragment_container,
                viewGroup,
                getSupportFragmentManager());
        CmpPresentationHelperHolder.INSTANCE.setPresentationHelper(mFragmentPresenter);

        NewsPaywall paywall = mProvider.getPaywall();
        // The updater exists only when the app config has an in-app update section; otherwise
        // onResume and onDestroy skip it.
        if (appConfig != null && appConfig.inAppUpdateConfig != null) {
            mInAppUpdater = new InAppUpdater(
                    this,
                    appConfig.inAppUpdateConfig,
                    viewGroup,
                    mLocaleContext);
        }

        mAutomaticIapRestorer = new AutomaticIapRestorer();
        mSubscriptionRestoreUiNotifier = new SubscriptionRestoreUiNotifier(mAutomaticIapRestorer);
        // The first supplier is evaluated on demand and returns null while no asset pack is
        // loaded. The server is started before any presenter reads getListeningPort, and it is
        // stopped in onDestroy.
        mPaywallHttpServer = new NewsArticleHttpServer(
            () -> mAssetPackProvider.getAssetPack() != null ? mAssetPackProvider.getAssetPack().getAssetsDir() : null,
            () -> mProvider.getNewsFeedProviderFactory().getMraidFileProvider().invoke(),
            Executors.newSingleThreadScheduledExecutor(),
                ExecutorPool.INSTANCE.getCpuExecutor(),
                0);
        mPaywallHttpServer.start();

        // The first lambda reports true when no automatic restorer exists or it is not currently
        // restoring paywall purchases. The second forwards restored entitlements to the restore
        // notifier, if one is set.
        PaywallIapContext iapCtx = new PaywallIapContext(
                () -> mAutomaticIapRestorer == null || !mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically(),
                (entitlements, silentRestore) -> {
                    SubscriptionRestoreUiNotifier restoreUiNotifier = mSubscriptionRestoreUiNotifier;
                    if (restoreUiNotifier != null) {
                        restoreUiNotifier.notifyUserIfNeeded(entitlements, silentRestore);
                    }
                    return null;
                }
        );

        PurchaseManagerFactory purchaseManagerFactory = mProvider.getPurchaseManagerFactory();
        if (purchaseManagerFactory != null) {
            // Without a purchase manager factory mPurchaseManager stays null; that null is passed
            // on to the presenters, interactors and IapRestorer below.
            mPurchaseManager = purchaseManagerFactory.create(this, iapCtx);
        }
        // Automatic restoring of paywall purchases starts only when a purchase manager exists. The
        // iapCtx check above depends on the restorer's flag while that restore runs.
        if (mAutomaticIapRestorer != null && mPurchaseManager != null ) {
            mAutomaticIapRestorer.restorePaywallPurchases(mPurchaseManager);
        }
        Provider.INSTANCE.getIapRestorer().update(this,
                new IapRestorer(true, mPurchaseManager));

        final WelcomeViewPresenter welcomeViewPresenter;
        // The welcome view is built only when the config lists show-on-launch configurations.
        // Otherwise it stays null, and both the restore callback and the login subscription skip
        // it.
        if (appConfig != null && appConfig.showOnLaunchConfigurations != null) {
            welcomeViewPresenter = new WelcomeViewPresenter(
                    mPaywallHttpServer.getListeningPort(),
                    mAssetPackHtmlProvider,
                    viewGroup,
                    WelcomeViewPresenter.Companion.preferences(this),
                    AndroidVersionUtils.legacyPreferences(this),
                    mPurchaseManager,
                    iapCtx,
                    paywall,
                    mUserProfile,
                    getLifecycleScope()
            );
        } else {
            welcomeViewPresenter = null;
        }

        // Notify the welcome view once an active subscription has been restored.
        iapCtx.setRestoredActiveSubscriptionCallback(() -> {
            if (welcomeViewPresenter != null) {
                welcomeViewPresenter.notifyOnRestoredPurchases();
            }
            iapCtx.setRestoredActiveSubscriptionCallback(null);
            return null;
        });

        final PurchaseFlowViewPresenterFactory purchaseFlowViewPresenterFactory;
        final PurchaseFlowViewPresenter signInViewPresenter;
        final PurchaseFlowViewPresenter registerViewPresenter;
        final PurchaseFlowViewPresenter editionsPaywallPresenter;
        final PurchaseFlowViewPresenter iapPaywallPresenter;
        // Paywall HTML presenters need both a paywall and a loaded asset pack. If either is
        // missing, all five presenter references are null and the navigation coordinator receives
        // nulls.
        if (paywall != null && mAssetPackHtmlProvider.getHasAssetPack()) {
            // Sign-in and register use legacy access information and an empty flow-type string.
            // The two paywall-screen presenters instead use a fixed "unknown" value, and the IAP
            // one also passes the PURCHASE flow type.
            signInViewPresenter = new PurchaseFlowViewPresenter(
                    mPaywallHttpServer.getListeningPort(),
                    mAssetPackHtmlProvider,
                    AssetPackHtmlFile.SignInScreen.INSTANCE,
                    viewGroup,
                    paywall,
                    iapCtx,
                    PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                    getLifecycleScope(),
                    ""
            );
            // Every presenter gets its own interactor that shares the same purchase manager and
            // iapCtx, so purchases started from any screen report through the same context.
            signInViewPresenter.setListener(
                    new PurchaseFlowInteractor(
                            signInViewPresenter,
                            mPurchaseManager,
                            iapCtx,
                            null
                    )
            );

            registerViewPresenter = new PurchaseFlowViewPresenter(
                    mPaywallHttpServer.getListeningPort(),
                    mAssetPackHtmlProvider,
                    AssetPackHtmlFile.Register.INSTANCE,
                    viewGroup,
                    paywall,
                    iapCtx,
                    PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                    getLifecycleScope(),
                    ""
            );
            registerViewPresenter.setListener(
                    new PurchaseFlowInteractor(
                            registerViewPresenter,
                            mPurchaseManager,
                            iapCtx,
                            null));

            // The editions paywall exists only when an editions issue metadata URL is configured;
            // otherwise it is null, while the IAP paywall is always built in this branch.
            if (appConfig != null && appConfig.getEditionsIssueMetadataUrl() != null) {
                editionsPaywallPresenter = new PurchaseFlowViewPresenter(
                        mPaywallHttpServer.getListeningPort(),
                        mAssetPackHtmlProvider,
                        AssetPackHtmlFile.PaywallScreen.INSTANCE,
                        viewGroup,
                        paywall,
                        iapCtx,
                        Single.just("unknown"),
                        getLifecycleScope(),
                        ""
                );
                editionsPaywallPresenter.setListener(
                        new PurchaseFlowInteractor(
                                editionsPaywallPresenter,
                                mPurchaseManager,
                                iapCtx,
                                null));
            } else {
                editionsPaywallPresenter = null;
            }

            iapPaywallPresenter = new PurchaseFlowViewPresenter(
                    mPaywallHttpServer.getListeningPort(),
                    mAssetPackHtmlProvider,
                    AssetPackHtmlFile.PaywallScreen.INSTANCE,
                    viewGroup,
                    paywall,
                    iapCtx,
                    Single.just("unknown"),
                    getLifecycleScope(),
                    PurchaseFlowType.PURCHASE.getValue()
            );
            iapPaywallPresenter.setListener(
                    new PurchaseFlowInteractor(
                            iapPaywallPresenter,
                            mPurchaseManager,
                            iapCtx,
                            null));

            // The factory makes further purchase-flow presenters with the same port, asset
            // provider, container and purchase manager. It is published to the shared holder and
            // also passed to the navigation coordinator.
            purchaseFlowViewPresenterFactory = new PurchaseFlowViewPresenterFactory(
                    mPaywallHttpServer.getListeningPort(),
                    mAssetPackHtmlProvider,
                    viewGroup,
                    paywall,
                    iapCtx,
                    Single.just("unknown"),
                    mPurchaseManager
            );

            Provider.INSTANCE.getPurchaseFlowViewPresenterFactory().update(this, purchaseFlowViewPresenterFactory);
        } else {
            purchaseFlowViewPresenterFactory = null;
            signInViewPresenter = null;
            editionsPaywallPresenter = null;
            registerViewPresenter = null;
            iapPaywallPresenter = null;

            Provider.INSTANCE.getIapRestorer().update(this, new IapRestorer(false, null));
        }

        ReviewPromptManager reviewPromptManager = mProvider.getReviewPromptManager();
        if (reviewPromptManager != null) {
            // The review prompt manager decides whether to show a prompt; it is offered the chance
            // once per onCreate.
            reviewPromptManager.opportunityToDisplayPrompt(LibraryActivity.this);
        }

        // Tab groups stay null when not configured, while tab configurations fall back to an empty
        // list. The controller below therefore receives null groups but never null configurations.
        // Arrays.asList returns fixed-size views backed by the config arrays.
        List<TabGroupConfig> tabGroups = null;
        if (appConfig != null && appConfig.tabGroups != null) {
            tabGroups = Arrays.asList(appConfig.tabGroups);
        }
        List<TabConfiguration> tabConfigurations = new ArrayList<>();
        if (appConfig != null && appConfig.tabConfigurations != null) {
            tabConfigurations = Arrays.asList(appConfig.tabConfigurations);
        }

        boolean hasAssetIssues = appConfig != null && appConfig.containsIssues();
        // Filtered tab configurations drive the push article provider. When they are absent,
        // mNewsArticleProvider stays null and that null is passed to IntentChecker and
        // UniversalLinkOpener.
        TabConfiguration[] tabConfigurationArray = mUserProfile.getTabConfigurationsFilteredWithTabGroups();
        if (tabConfigurationArray != null) {
            mNewsArticleProvider = new PushNewsArticleProvider(tabConfigurationArray);
        }

        if (appConfig != null && appConfig.newsConfig != null) {
            // Create the news article opener.
            NewsArticleOpenerController newsArticleOpener = new NewsArticleOpenerController(
                    this,
                    mUserProfile,
                    getLifecycleScope());

            // Update the opener to all providers.
            Provider.INSTANCE.getNewsArticleOpenerFactory().update(this, newsArticleOpener);
            // The section opener factory exists only with a news config; without it openSectionUrl
            // does nothing.
            String sectionBaseUrl = appConfig.newsConfig.getSectionBaseUrl();
            mNewsSectionOpenerFactory = new NewsSectionOpenerController(sectionBaseUrl);
        }

        PrivacyPolicyPresenterInterface privacyPolicyPresenter =
                PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(mFragmentPresenter, appConfig);

        FragmentManager fragmentManager = getSupportFragmentManager();
        BottomNavigationView bottomNavigationView = findViewById(R.id.m_bottom_navigation_bar);

        BottomTabBarConfiguration bottomTabBarConfiguration;
        // The configured bottom tab bar is used when present, otherwise the default configuration.
        if (appConfig != null && appConfig.bottomTabBarConfiguration != null) {
            bottomTabBarConfiguration = appConfig.bottomTabBarConfiguration;
        } else {
            bottomTabBarConfiguration = BottomTabBarConfiguration.Companion.defaultConfig();
        }

        // Published to the shared holder right below, which is how the static goToTab reaches it.
        mLibraryViewController = new LibraryViewController(
                this,
                fragmentManager,
                bottomNavigationView,
                bottomTabBarConfiguration,
                tabConfigurations,
                tabGroups,
                hasAssetIssues);

        // Update the library view controller in the providers
        Provider.INSTANCE.getLibraryViewController().update(this, mLibraryViewController);

        // Create and update navigation coordinator
        mNavigationCoordinator = new NavigationCoordinator(
                privacyPolicyPresenter,
                welcomeViewPresenter,
                signInViewPresenter,
                registerViewPresenter,
                editionsPaywallPresenter,
                iapPaywallPresenter,
                purchaseFlowViewPresenterFactory,
                mFragmentPresenter,
                mUserProfile,
                mProvider.getOauth2LoginManager(),
                this,
                getLifecycleScope());
        // The coordinator must be registered and stored before showInitialViewsFromNavigation,
        // which reads mNavigationCoordinator.
        Provider.INSTANCE.getNavigationCoordinator().update(this, mNavigationCoordinator);

        // First attempt at the privacy-policy and welcome sequence; onResume repeats it on every
        // resume.
        showInitialViewsFromNavigation();

        // Update the fragment presenter in the providers
        Provider.INSTANCE.getFragmentPresenter().update(this,
                mFragmentPresenter);

        if (welcomeViewPresenter != null) {
            // Each login state emission, whatever its value, gives the welcome view another chance
            // to appear.
            mDisposeBag.add(mProvider.getLoginStateProvider().getLoginState()
                    .subscribe(loginState -> welcomeViewPresenter.opportuneTimeToDisplayWelcomeView(() -> null)));
        }

        SavedArticlesService savedArticlesService = mProvider.getSavedArticlesService();
        if (savedArticlesService != null) {
            // Each login-required emission opens the modal sign-in view with empty parameters and
            // no article context.
            Disposable loginRequiredDisposable = savedArticlesService.getLoginRequired()
                    .subscribe(loginRequired -> {
                        if (mNavigationCoordinator != null) {
                            mNavigationCoordinator.showModalSignInView(new HashMap<>());
                        }
                    });
            mDisposeBag.add(loginRequiredDisposable);
        }

        // Requests notification permission as the last step of setup.
        mNotificationsManager.requestNotificationPermissionIfNeeded(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Since onCreate() might return without doing anything, let's prevent onResume() from
        // doing anything as well.
        if (isFinishing()) {
            return;
        }

        // Sets the shared main-activity-shown flag the first time any instance resumes; later
        // resumes find it set and leave it.
        if (!HelperProvider.INSTANCE.getMainActivityShown().isSet()) {
            HelperProvider.INSTANCE.getMainActivityShown().set(true);
        }

        // Check the launch intent once, so notifications and deep links can be opened.
        mTasksAfterCreation.run(() -> checkForNotificationIntent(mUserProfile.getAppConfig()));

        if (mStandaloneAlertPresenter != null) {
            // Gives the alert presenter a chance on every resume to show an alert based on the
            // current user profile.
            mStandaloneAlertPresenter.showAppConfigAlertIfNeeded(mUserProfile);
        }

        // Show any views that the navigation coordinator says should be visible.
        showInitialViewsFromNavigation();

        // Update checks run on every resume, not only after creation.
        if (mInAppUpdater != null) {
            mInAppUpdater.checkForUpdates();
        }
    }

    @Override
    public void onDestroy() {
        // Disposed before any collaborator is torn down, so no subscription callback runs against
        // a coordinator or presenter that was just invalidated.
        mDisposeBag.dispose();

        // Remove logger for this activity.
        LibraryAnalytics.INSTANCE.removeActivityLoggers(mActivityId);

        if (mPurchaseManager != null) {
            // Each resource is released and its field set to null, so a repeated onDestroy or a
            // late callback through a field finds nothing to use.
            mPurchaseManager.dispose();
            mPurchaseManager = null;
        }

        if (mPaywallHttpServer != null) {
            mPaywallHttpServer.stop();
            mPaywallHttpServer = null;
        }

        if (mInAppUpdater != null) {
            mInAppUpdater.onDestroy();
            mInAppUpdater = null;
        }
        if (mProvider != null) {
            // Clears the ad registry context that onCreate set to this activity.
            mProvider.getAdViewProviderRegistry().updateContext(this, null);
        }
        if (mLibraryViewController != null) {
            mLibraryViewController.onDestroyView();
            mLibraryViewController = null;
        }
        if (mFragmentPresenter != null) {
            mFragmentPresenter.invalidate();
            mFragmentPresenter = null;
        }
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.invalidate();
            mNavigationCoordinator = null;
        }
        if (mRemoteDataUpdatingIndicatorController != null) {
            // Undoes the addListener from onCreate; the coordinator field itself is never null, so
            // only the indicator reference is checked.
            mRemoteDataUpdateCoordinator.removeListener(mRemoteDataUpdatingIndicatorController);
            mRemoteDataUpdatingIndicatorController = null;
        }
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        if (bookLibraryController != null) {
            // The book library controller is shared, not owned here, so it is only told that this
            // activity's view is going away.
            bookLibraryController.onDestroyView(this);
        }

        // Super is called last, after this activity has released what it created.
        super.onDestroy();
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally does not save any instance state.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every returning activity result is reported as the front section screen, whatever the
        // request or result code.
        mScreenTracker.currentScreenChanged("ReturnToFrontSection");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
        // Books gets the back press first; the default back behaviour runs only when it has no
        // controller or reports the press as unhandled.
        if (bookLibraryController != null && bookLibraryController.handleBackPressed()) {
            Log.debug("Books intercepted back button press");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Works without an activity reference by waiting on the shared library view controller. The
     * composite is disposed inside the callback, so the subscription ends after the first result
     * or error; on error the tab switch is skipped.
     */
    public static void goToTab(@NonNull String tabTitle) {
        final CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(Provider.INSTANCE.getLibraryViewController().getSingle()
                .subscribe((libraryViewController, error) -> {
                    if (libraryViewController != null) {
                        libraryViewController.showTab(tabTitle);
                    }
                    disposable.dispose();
                }));
    }

    /**
     * The window background uses the library background color resolved for the current theme, and
     * the status bar color comes from the app config.
     */
    private void configureUI() {
        ColorConfiguration colorConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        Window window = getWindow();
        UIUtils.setStatusBarColorFromAppconfig(window, mUserProfile);
        window.setBackgroundDrawable(new ColorDrawable(
                colorConfiguration.getLibraryBackgroundColor().colorForCurrentTheme(this)));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.verbose("onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns without doing anything when the parsed result is null, no section opener factory
     * exists, or the factory returns no opener.
     */
    private void openSectionUrl(@Nullable UniversalLinkParserResult.SectionFrontUrl urlResult,
                                @NonNull NavigationSource action) {
        if (urlResult == null) {
            return;
        }

        // Navigate to the section.
        if (mNewsSectionOpenerFactory != null) {
            NewsSectionOpener sectionOpener = mNewsSectionOpenerFactory.newSectionOpener();
            if (sectionOpener != null) {
                sectionOpener.openSection(urlResult, action);
            }
        }
    }

    /**
     * The remote article presenter is built only when remote articles are configured, otherwise
     * IntentChecker gets null. The callbacks route tab, section and asset targets back into this
     * activity; sections are always tagged as universal-link navigation.
     */
    private void checkForNotificationIntent(AppConfig appConfig) {
        NewsRemoteArticlePresenter remoteArticlePresenter = null;
        if ((appConfig != null) && (appConfig.newsConfig != null) && (appConfig.newsConfig.getRemoteArticlesConfig() != null)) {
            remoteArticlePresenter = new NewsRemoteArticlePresenter(appConfig.newsConfig.getRemoteArticlesConfig(), getLifecycleScope());
        }
        IntentChecker intentChecker = new IntentChecker(this,
                mNewsArticleProvider,
                mUserProfile,
                mNotificationsManager,
                tabTitle -> {
                    goToTab(tabTitle);
                    return null;
                },
                urlResult -> {
                    openSectionUrl(urlResult, NavigationSource.UniversalLink.INSTANCE);
                    return null;
                },
                remoteArticlePresenter,
                assetId -> {
                    openAssetWebViewFragment(assetId);
                    return null;
                });
        // Only the intent that started this activity, as returned by getIntent, is checked.
        intentChecker.checkIntent(getIntent());
    }

    /**
     * The welcome view is requested only from inside the privacy policy callback, so it is never
     * asked for before the privacy policy step completes. The field is checked again inside the
     * callback because onDestroy may have cleared it meanwhile.
     */
    private void showInitialViewsFromNavigation() {
        // Show the privacy policy first, then the welcome view if needed.
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalPrivacyPolicyFragmentIfNeeded(() -> {
                if (mNavigationCoordinator != null) {
                    mNavigationCoordinator.showModalWelcomeViewIfNeeded(() -> null);
                }
                return null;
            });
        }
    }

    private void openAssetWebViewFragment(@NonNull String assetId) {
        if (mFragmentPresenter != null) {
            // Does nothing when the fragment presenter is gone, which is the case after onDestroy
            // or an early finish in onCreate.
            AssetWebViewFragment assetWebViewFragment = AssetWebViewFragment.Companion.create(assetId);
            mFragmentPresenter.presentFragment(assetWebViewFragment, "section asset");
        }
    }

    /**
     * The lifecycle scope tied to this activity, used for coroutines in presenters and openers
     * built here.
     */
    @NonNull
    private LifecycleCoroutineScope getLifecycleScope() {
        return LifecycleOwnerKt.getLifecycleScope(this);
    }

    /**
     * The three early returns (no app config, no news config, no parser script) each invoke the
     * callback with false before returning NOT_HANDLED.
     */
    @Override
    public SelectionItemAction tryToOpenUniversalLink(@NonNull String url, @NonNull NavigationSource navigationSource,
                                                      @Nullable NewsArticleIdentification identification,
                                                      @NonNull Function1<? super Boolean, Unit> invokeAfterLinkIsProcessed) {
        AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            invokeAfterLinkIsProcessed.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }
        NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            invokeAfterLinkIsProcessed.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }
        String universalLinkParserJs = newsConfig.getUniversalLinkParserJs();
        if (universalLinkParserJs == null) {
            invokeAfterLinkIsProcessed.invoke(false);
            return SelectionItemAction.NOT_HANDLED;
        }

        NewsRemoteArticlePresenter remoteArticlePresenter = null;
        if (newsConfig.getRemoteArticlesConfig() != null) {
            remoteArticlePresenter = new NewsRemoteArticlePresenter(newsConfig.getRemoteArticlesConfig(), getLifecycleScope());
        }

        // An article context exists only when the caller identified an article. The sign-in and
        // register callbacks pass it on, so the flow can relate to that article; otherwise they
        // pass null.
        ArticleContext articleContext = null;
        if (identification != null) {
            articleContext = new ArticleContext(identification, navigationSource);
        }
        final EditionBookmarkOpener editionBookmarkOpener = new EditionBookmarkOpener();
        // A final copy is needed because the lambdas below capture it.
        final ArticleContext finalArticleContext = articleContext;
        // A new opener is built for every link, with callbacks that route each kind of target back
        // into this activity or the navigation coordinator. Sections keep the caller's navigation
        // source here, unlike the intent path.
        UniversalLinkOpener universalLinkOpener = new UniversalLinkOpener(universalLinkParserJs, this, mNewsArticleProvider, mUserProfile,
                tabTitle -> {
                    goToTab(tabTitle);
                    return null;
                },
                urlResult -> {
                    openSectionUrl(urlResult, navigationSource);
                    return null;
                },
                urlParams -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showModalSignInView(urlParams, finalArticleContext);
                    }
                    return null;
                },
                urlParams -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showModalRegisterUserView(urlParams, finalArticleContext);
                    }
                    return null;
                },
                urlParams -> {
                    if (mNavigationCoordinator != null) {
                        mNavigationCoordinator.showIapPaywallView(urlParams);
                    }
                    return null;
                },
                openingInfo -> {
                    editionBookmarkOpener.openIssue(openingInfo);
                    return null;
                },
                assetId -> {
                    openAssetWebViewFragment(assetId);
                    return null;
                },
                remoteArticlePresenter
        );
        UniversalLinkAction result = universalLinkOpener.tryToOpenUniversalLink(url,  navigationSource, invokeAfterLinkIsProcessed);
        // The opener is invalidated as soon as it returns a result, because it is never reused.
        universalLinkOpener.invalidate();
        // Presented content maps to PRESENTED, navigation targets to NAVIGATION_HANDLED; for
        // example a SIGN_IN result returns NAVIGATION_HANDLED.
        switch (result) {
            case ARTICLE_PRESENTED:
            case EDITION_PRESENTED:
                return SelectionItemAction.PRESENTED;
            case SECTION_NAVIGATION:
            case SIGN_IN:
            case REGISTER_USER:
            case PURCHASE_FLOW:
                return SelectionItemAction.NAVIGATION_HANDLED;
            case NOT_HANDLED:
                return SelectionItemAction.NOT_HANDLED;
            default:
                // Reached only if UniversalLinkAction gains a constant that this switch does not
                // list.
                throw new IncompatibleClassChangeError();
        }
    }

    @Override
    public boolean isUniversalLink(String url) {
        AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig == null) {
            return false;
        }
        NewsConfig newsConfig = appConfig.newsConfig;
        if (newsConfig == null) {
            return false;
        }
        String universalLinkParserJs = newsConfig.getUniversalLinkParserJs();
        if (universalLinkParserJs == null) {
            return false;
        }
        UniversalLinkParser universalLinkParser = new UniversalLinkParser(universalLinkParserJs);
        try {
            // The finally block invalidates the parser even if parse throws. Any result other than
            // None counts as a universal link.
            UniversalLinkParserResult result = universalLinkParser.parse(url);
            return !(result instanceof UniversalLinkParserResult.None);
        } finally {
            universalLinkParser.invalidate();
        }
    }
}
