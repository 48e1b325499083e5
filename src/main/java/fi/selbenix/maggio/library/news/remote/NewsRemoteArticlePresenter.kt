/*
 * Opens a remotely downloaded news article and reports the outcome through a completion callback.
 * present first checks metered paywall access, then downloads the article data on the IO
 * dispatcher. It then builds either a photo gallery fragment or a plain article fragment and hands
 * it to the last fragment presenter. Every early exit calls completion(false).
 */
package fi.selbenix.maggio.library.news.remote

import fi.selbenix.common.Log
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.news.PhotoGalleryFragment
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.ui.NavigationSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewsRemoteArticlePresenter(
    private val config: RemoteArticlesConfig,
    private val scope: CoroutineScope,
) {
    fun present(article: NewsArticle, navigationSource: NavigationSource, allowCache: Boolean, completion: (Boolean) -> Unit) {
        // Without networking, completion(false) runs synchronously, before any coroutine starts.
        val networking = Provider.async?.newsNetworking ?: return completion(false)
        scope.launch {
            val paywall = Provider.async?.paywall
            // A failing access check counts as access granted because of getOrDefault(true). Only
            // an explicit false shows the paywall.
            if (paywall != null && !runCatching { paywall.checkArticleAccess(article).valueOrThrow() }.getOrDefault(true)) {
                Provider.navigationCoordinator.value?.showIapPaywallView("")
                return@launch completion(false)
            }
            val data = try {
                withContext(Dispatchers.IO) { networking.articleData(article.publisherId, article.contentHash, allowCache) }
            } catch (e: Exception) {
                Log.warn("Opening article ${article.publisherId} from ${config.remoteArticlesDownloadBaseUrl} failed: $e")
                return@launch completion(false)
            }
            // The feed URL the article came from takes precedence over the navigation source name
            // as the section label.
            val section = article.sourceFeedUrl ?: navigationSource.name
            // Photos from the downloaded article come first. The article's own gallery is used
            // only when the download has none.
            val photos = data.article.photos.orEmpty().ifEmpty { article.photoGallery.orEmpty() }
            val fragment = if (photos.isNotEmpty()) {
                PhotoGalleryFragment.newInstance(ArrayList(photos), 0, data.article, section, navigationSource.name)
            } else {
                NewsArticleFragment.create(article.publisherId)
            }
            // Completion reports true only when a presenter was available to take the fragment.
            Provider.fragmentPresenter.last { presenter ->
                presenter?.presentFragment(fragment, "article ${article.publisherId}")
                completion(presenter != null)
            }
        }
    }
}
