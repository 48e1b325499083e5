/*
 * Handles push notifications: storing the push token, asking once for the notification permission,
 * managing channels, and turning an opened notification or link intent into navigation.
 * IntentChecker is the entry point. A data URI goes first to the OAuth redirect handler and then
 * to the universal link opener. Extras are read as a notification payload, logged through
 * NotificationsManager, then dispatched to the article, tab, section, asset and edition openers.
 */
package fi.selbenix.maggio.library.notifications

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

class NotificationsManager(private val context: Context) {
    private val preferences = context.legacyPreferences()

    fun updateRegistration() {
        // The new token is stored only when it differs from the saved one. A null token leaves the
        // stored value unchanged.
        FirebaseTokenUpdater().updateToken(
            completion = { token ->
                if (token != null && token != preferences.getString(KEY_PUSH_TOKEN, null)) {
                    preferences.edit().putString(KEY_PUSH_TOKEN, token).apply()
                }
            },
            error = { Log.warn("Push registration not updated: $it") },
        )
    }

    fun requestNotificationPermissionIfNeeded(activity: Activity) {
        // Below Android 13 there is no runtime notification permission, so nothing is asked. The
        // stored flag limits the prompt to a single attempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || preferences.getBoolean(KEY_PERMISSION_ASKED, false)) {
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The flag is set before the request and only when permission is missing, so this
            // method never asks again after a denial.
            preferences.edit().putBoolean(KEY_PERMISSION_ASKED, true).apply()
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    fun onNotificationOpened(payload: Map<String, String>) {
        LibraryAnalytics.write(Event.create("Notification Opened", payload))
    }

    companion object {
        private const val KEY_PUSH_TOKEN = "push_instance_token"
        private const val KEY_PERMISSION_ASKED = "notification_permission_asked"
    }
}

object NotificationUtils {
    fun configureNotificationChannel(context: Context, channelId: String, channelName: String, shouldVibrate: Boolean) {
        // Channels exist only from Android 8. On earlier versions this returns without effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        channel.enableVibration(shouldVibrate)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun deleteNotificationChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java)?.deleteNotificationChannel(channelId)
    }
}

class EditionBookmarkOpener {
    fun openIssue(openingInfo: EditionOpeningInfo) {
        // The current UI context must be an Activity. Otherwise the issue is not opened and
        // nothing reports it.
        val activity = Provider.uiContext.value as? Activity ?: return
        Provider.editionsStandalone.get()?.openEdition(activity, openingInfo)
    }
}

class IntentChecker(
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
    private val goToTab: (String) -> Unit,
    private val openSectionUrl: (UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val remoteArticlePresenter: NewsRemoteArticlePresenter?,
    private val openAsset: (String) -> Unit,
) {
    fun checkIntent(intent: Intent?) {
        intent ?: return
        // A data URI is handled as a link, not as a notification. Extras are ignored and the
        // method returns after it.
        intent.data?.let { uri ->
            if (Provider.async?.oauth2LoginManager?.handleRedirect(uri) == true) {
                return
            }
            (activity as? IUniversalLinkOpener)?.tryToOpenUniversalLink(uri.toString(), NavigationSource.UniversalLink, null) { }
            return
        }
        val extras = intent.extras ?: return
        // Only string-valued extras enter the payload. Extras of other types are dropped.
        val payload = extras.keySet().mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
        // If no action key is present, nothing is logged or opened. Title and page alone do not
        // count.
        if (payload.keys.none { it in KEYS }) {
            return
        }
        notificationsManager.onNotificationOpened(payload)
        // Each key that is present triggers its own action. A payload with both article_id and tab
        // opens the article and also switches the tab.
        payload[KEY_ARTICLE_ID]?.let { id ->
            val provider = newsArticleProvider ?: return@let
            NewsArticleOpener(provider, userProfile, activity, remoteArticlePresenter)
                .openArticleId(id, payload[KEY_TITLE], NavigationSource.PushNotification, false, true) { }
        }
        payload[KEY_TAB]?.let(goToTab)
        payload[KEY_SECTION_PATH]?.let { openSectionUrl(UniversalLinkParserResult.SectionFrontUrl(it, payload[KEY_TITLE])) }
        payload[KEY_ASSET]?.let(openAsset)
        if (payload[KEY_EDITION_ID] != null || payload[KEY_PRODUCT_TAG] != null) {
            // A page value that is not numeric becomes null. For example, edition_id=42 with
            // page=x opens the edition with no page.
            EditionBookmarkOpener().openIssue(EditionOpeningInfo(payload[KEY_EDITION_ID], payload[KEY_PRODUCT_TAG], payload[KEY_PAGE]?.toIntOrNull()))
        }
    }

    companion object {
        const val KEY_ARTICLE_ID = "article_id"
        const val KEY_TITLE = "title"
        const val KEY_TAB = "tab"
        const val KEY_SECTION_PATH = "section_path"
        const val KEY_ASSET = "asset"
        const val KEY_EDITION_ID = "edition_id"
        const val KEY_PRODUCT_TAG = "product_tag"
        const val KEY_PAGE = "page"
        /**
         * Keys that mark an intent as a notification. Title and page only modify the other
         * actions.
         */
        private val KEYS = setOf(KEY_ARTICLE_ID, KEY_TAB, KEY_SECTION_PATH, KEY_ASSET, KEY_EDITION_ID, KEY_PRODUCT_TAG)
    }
}
