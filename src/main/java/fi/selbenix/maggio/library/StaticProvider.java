/*
 * Builds, once for the Application, the services that need only the Application and not the
 * downloaded config, and hands them out through getters. Where one service takes another, the
 * constructor builds them in that order. The HTML provider and the URL interceptor share the
 * single asset pack provider. Every field is final and non-null, so a getter returns the same
 * instance on every call.
 */
package fi.selbenix.maggio.library;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.networking.AppdataNetworkingImpl;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider;
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager;
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator;
import fi.selbenix.maggio.library.ui.ScreenTracker;
import fi.selbenix.maggio.library.util.LocaleContext;
import fi.selbenix.maggio.library.util.UrlInterceptor;

public class StaticProvider {
    @NonNull private final AppdataNetworking appdataNetworking;
    @NonNull private final UserProfile userProfile;
    @NonNull private final LocaleContext localeContext;
    @NonNull private final NotificationsManager notificationsManager;
    @NonNull private final AssetPackProvider assetPackProvider;
    @NonNull private final AssetPackHtmlProvider assetPackHtmlProvider;
    /**
     * These three take no arguments and are created by field initialisers, which Java runs before
     * the constructor body.
     */
    @NonNull private final ScreenTracker screenTracker = new ScreenTracker();
    @NonNull private final RemoteDataUpdateCoordinator remoteDataUpdateCoordinator = new RemoteDataUpdateCoordinator();
    @NonNull private final URLDownloadQueue nativeRequestQueue;
    @NonNull private final NewsArticleHttpUrlFactory newsArticleHttpUrlFactory = new NewsArticleHttpUrlFactory();
    @NonNull private final UrlInterceptor urlInterceptor;
    @NonNull private final LocalNewsFeedIdListManager localNewsFeedIdListManager;

    public StaticProvider(@NonNull Application application) {
        // Assigned first because assetPackProvider below needs it.
        appdataNetworking = new AppdataNetworkingImpl(application);
        // This is the profile StandaloneLauncher later fills with the downloaded config, so every
        // holder of it sees the config once it is set.
        userProfile = new UserProfile(application);
        localeContext = new LocaleContext(application);
        notificationsManager = new NotificationsManager(application);
        // StandaloneLauncher requests asset packs through this same instance via its getter.
        assetPackProvider = new AssetPackProvider(application, appdataNetworking);
        assetPackHtmlProvider = new AssetPackHtmlProvider(assetPackProvider);
        nativeRequestQueue = new URLDownloadQueue("Native request queue", application);
        urlInterceptor = new UrlInterceptor(assetPackProvider);
        localNewsFeedIdListManager = new LocalNewsFeedIdListManager(
                application.getSharedPreferences("local_news_feed_ids", Context.MODE_PRIVATE));
    }

    @NonNull public AppdataNetworking getAppdataNetworking() { return appdataNetworking; }
    @NonNull public UserProfile getUserProfile() { return userProfile; }
    @NonNull public LocaleContext getLocaleContext() { return localeContext; }
    @NonNull public NotificationsManager getNotificationsManager() { return notificationsManager; }
    @NonNull public AssetPackProvider getAssetPackProvider() { return assetPackProvider; }
    @NonNull public AssetPackHtmlProvider getAssetPackHtmlProvider() { return assetPackHtmlProvider; }
    @NonNull public ScreenTracker getScreenTracker() { return screenTracker; }
    @NonNull public RemoteDataUpdateCoordinator getRemoteDataUpdateCoordinator() { return remoteDataUpdateCoordinator; }
    @NonNull public URLDownloadQueue getNativeRequestQueue() { return nativeRequestQueue; }
    @NonNull public NewsArticleHttpUrlFactory getNewsArticleHttpUrlFactory() { return newsArticleHttpUrlFactory; }
    @NonNull public UrlInterceptor getUrlInterceptor() { return urlInterceptor; }
    @NonNull public LocalNewsFeedIdListManager getLocalNewsFeedIdListManager() { return localNewsFeedIdListManager; }
}
