/*
 * Implements a metered news paywall together with helpers for access-level analytics, asset pack
 * HTML files and restored purchases. NewsPaywall keeps read article ids with their timestamps as a
 * JSON object in its own preferences. Only reads inside the rolling period count against the free
 * quota. Any non-empty entitlements update clears that history. AccessLevelAnalytics republishes
 * the current level as an analytics attribute whenever entitlements change.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.io.model.NewsPaywallMeterConfig
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

class NewsPaywall private constructor(
    private val preferences: android.content.SharedPreferences,
    private val meterConfig: NewsPaywallMeterConfig?,
    private val newsArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
    private val entitlementsProvider: EntitlementsProvider,
    private val clock: () -> Long,
) {
    /**
     * True when any held entitlement is in the required list. With no required list, any
     * entitlement at all grants access; holding none means no access.
     */
    val hasAccess: Boolean
        get() {
            val required = meterConfig?.entitlements
            return entitlementsProvider.entitlements.any { required == null || it in required }
        }

    private fun readArticles(): MutableMap<String, Long> {
        val json = JSONObject(preferences.getString(KEY_READ, null) ?: "{}")
        // Reads older than periodDays (default 30) are dropped. With 30 days, a read from 31 days
        // ago no longer counts.
        val periodStart = clock() - TimeUnit.DAYS.toMillis((meterConfig?.periodDays ?: 30).toLong())
        return json.keys().asSequence()
            .associateWith { json.getLong(it) }
            .filterValues { it >= periodStart }
            .toMutableMap()
    }

    /**
     * The result is never negative. With 5 free articles and 7 recorded reads it returns 0, and
     * without a meter config the quota is 0.
     */
    fun remainingFreeArticles(): Int = ((meterConfig?.freeArticleCount ?: 0) - readArticles().size).coerceAtLeast(0)

    fun checkArticleAccess(article: NewsArticle): Single<Boolean> =
        if (hasAccess) {
            Single.just(true)
        } else {
            // The article is first resolved to its feed article, and the meter uses that article's
            // publisher id.
            newsArticleProvider(article).map { registerRead(it.publisherId) }
        }

    /**
     * Synchronized so that two concurrent checks cannot both take the last free slot between the
     * read and the write.
     */
    @Synchronized
    private fun registerRead(articleId: String): Boolean {
        val read = readArticles()
        // Re-reading an article that is already counted is always allowed and keeps its original
        // timestamp.
        if (articleId !in read) {
            if (read.size >= (meterConfig?.freeArticleCount ?: 0)) {
                return false
            }
            read[articleId] = clock()
        }
        // Writing back also prunes reads that fell out of the period, because readArticles already
        // filtered them out.
        preferences.edit().putString(KEY_READ, JSONObject(read as Map<*, *>).toString()).apply()
        return true
    }

    companion object {
        private const val KEY_READ = "metered_articles"

        fun create(
            context: Context,
            newsPaywallMeterConfig: NewsPaywallMeterConfig?,
            newsArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
            entitlementsProvider: EntitlementsProvider,
            disposeBag: CompositeDisposable,
            clock: () -> Long = System::currentTimeMillis,
        ): NewsPaywall {
            val preferences = context.getSharedPreferences("news_paywall", Context.MODE_PRIVATE)
            // Gaining any entitlement wipes the meter, so a later loss of entitlements starts with
            // no recorded reads.
            entitlementsProvider.entitlementsObservable
                .subscribeBy(onNext = { if (it.isNotEmpty()) preferences.edit().remove(KEY_READ).apply() })
                .disposeIn(disposeBag)
            return NewsPaywall(preferences, newsPaywallMeterConfig, newsArticleProvider, entitlementsProvider, clock)
        }
    }
}

enum class AccessLevel(val analyticsValue: String) {
    SUBSCRIBER("subscriber"),
    METERED("metered"),
    FREE("free"),
}

class AccessLevelAnalytics(
    private val entitlementsProvider: EntitlementsProvider,
    private val newsPaywall: NewsPaywall?,
    disposeBag: CompositeDisposable,
) {
    init {
        entitlementsProvider.entitlementsObservable
            .subscribeBy(onNext = { LibraryAnalytics.addExternalAttributes(mapOf("AccessLevel" to accessLevel().analyticsValue)) })
            .disposeIn(disposeBag)
    }

    /**
     * Order matters here. Any entitlement means subscriber, even one the meter does not require.
     * Otherwise a remaining free article means metered.
     */
    fun accessLevel(): AccessLevel = when {
        entitlementsProvider.entitlements.isNotEmpty() -> AccessLevel.SUBSCRIBER
        (newsPaywall?.remainingFreeArticles() ?: 0) > 0 -> AccessLevel.METERED
        else -> AccessLevel.FREE
    }
}

sealed class AssetPackHtmlFile(val fileName: String) {
    object SignInScreen : AssetPackHtmlFile("signin.html")
    object Register : AssetPackHtmlFile("register.html")
    object PaywallScreen : AssetPackHtmlFile("paywall.html")
    class File(name: String) : AssetPackHtmlFile(name)
}

class AssetPackHtmlProvider(private val assetPackProvider: AssetPackProvider) {
    val hasAssetPack: Boolean
        get() = assetPackProvider.assetPack != null

    /**
     * Null when no asset pack is loaded.
     */
    fun file(htmlFile: AssetPackHtmlFile): File? = assetPackProvider.assetPack?.getFile(htmlFile.fileName)
}

class PaywallIapContext(
    private val notificationsAllowed: () -> Boolean,
    private val restoredEntitlementsNotifier: (List<String>, Boolean) -> Unit,
) {
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null

    /**
     * The notifier runs only when notifications are allowed. The active-subscription callback runs
     * for any non-empty restore regardless of that setting.
     */
    fun onEntitlementsRestored(entitlements: List<String>, silentRestore: Boolean) {
        if (notificationsAllowed()) {
            restoredEntitlementsNotifier(entitlements, silentRestore)
        }
        if (entitlements.isNotEmpty()) {
            restoredActiveSubscriptionCallback?.invoke()
        }
    }
}
