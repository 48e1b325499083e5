/*
 * Finds and opens news articles. NewsArticleOpenerController builds a NewsArticleOpener only when
 * the app config has a remote articles config. The opener looks the id up in already loaded tab
 * feeds through PushNewsArticleProvider, falls back to a minimal article, and passes it to
 * NewsRemoteArticlePresenter. When no presenter exists, the completion is called straight away.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import kotlinx.coroutines.CoroutineScope

enum class SelectionItemAction { NOT_HANDLED, PRESENTED, NAVIGATION_HANDLED }

enum class PurchaseFlowType(val value: String) { PURCHASE("purchase") }

data class NewsArticleIdentification(val publisherId: String)

data class ArticleContext(val identification: NewsArticleIdentification, val navigationSource: NavigationSource)

class PushNewsArticleProvider(private val tabConfigurations: Array<TabConfiguration>) {
    /**
     * Searches only feeds already held in memory, in tab order, and returns the first article with
     * the id. It gives null when there is no factory or no match.
     */
    fun findArticle(id: String): NewsArticle? {
        val factory = Provider.async?.newsFeedProviderFactory ?: return null
        return tabConfigurations.asSequence()
            .mapNotNull { it.newsFeedConfig }
            .mapNotNull { factory.getNewsFeedProvider(it).feed?.articles }
            .flatten()
            .firstOrNull { it.publisherId == id }
    }
}

interface NewsArticleOpenerFactory {
    fun newArticleOpener(): NewsArticleOpener?
}

class NewsArticleOpenerController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
) : NewsArticleOpenerFactory {
    /**
     * Returns null when the profile has no remote articles config, and callers then skip opening.
     */
    override fun newArticleOpener(): NewsArticleOpener? {
        val remoteArticlesConfig = userProfile.appConfig?.newsConfig?.remoteArticlesConfig ?: return null
        return NewsArticleOpener(
            articleProvider = PushNewsArticleProvider(userProfile.tabConfigurationsFilteredWithTabGroups ?: emptyArray()),
            userProfile = userProfile,
            activity = activity,
            remoteArticlesPresenter = NewsRemoteArticlePresenter(remoteArticlesConfig, scope),
        )
    }
}

class NewsArticleOpener(
    private val articleProvider: PushNewsArticleProvider,
    private val userProfile: UserProfile,
    private val activity: Activity,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
) {
    fun openArticleId(
        id: String,
        name: String?,
        navigationSource: NavigationSource,
        shouldBookmark: Boolean,
        allowCache: Boolean,
        completion: (Boolean) -> Unit,
    ) {
        // When the id is not in any loaded feed, a minimal article carries the id and uses name as
        // its title.
        val article = articleProvider.findArticle(id) ?: NewsArticle(publisherId = id, title = name)
        // The bookmark is saved even when no presenter can show the article.
        if (shouldBookmark) Provider.async?.savedArticlesService?.saveArticle(id)
        // Without a presenter, the completion reports false.
        val presenter = remoteArticlesPresenter ?: return completion(false)
        presenter.present(article, navigationSource, allowCache, completion)
    }

    fun openRemoteArticle(article: NewsArticle, navigationSource: NavigationSource, completion: () -> Unit) {
        val presenter = remoteArticlesPresenter ?: return completion()
        presenter.present(article, navigationSource, true) { completion() }
    }
}
