/*
 * Models a news feed as a mixed item list exposed through lazily computed views: its articles, its
 * banner ads, and the items meant for display. The views that yield articles set each article's
 * source feed URL to this feed's url, including nested children. Because these are mutable fields
 * on shared article objects, the most recent access from any feed copy decides the value.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

data class NewsFeed(
    val url: String? = null,
    val contentHash: String? = null,
    @SerializedName("articles")
    val items: List<NewsItem>? = null,
    @SerializedName("section")
    val section: NewsFeedSection? = null,
    val contentFilePath: String? = null,
    @SerializedName("asset")
    val asset: String? = null,
) {
    val articles: List<NewsArticle>? by lazy {
        items?.filterIsInstance<NewsArticle>()?.apply {
            forEach { a ->
                injectUrlInArticle(a, url)
            }
        }
    }

    val bannerAds: List<NewsBannerAd>? by lazy {
        items?.filterIsInstance<NewsBannerAd>()
    }

    val visibleItems: List<NewsItem>? by lazy {
        items?.filter {
            // Keeps every banner ad, and keeps articles unless their list layout style is NONE;
            // any other item kind is dropped.
            it is NewsBannerAd || (it is NewsArticle && it.listLayoutStyleType != NewsListCellLayoutStyle.NONE)
        }?.apply {
            forEach {
                if (it is NewsArticle) injectUrlInArticle(it, url)
            }
        }
    }

    private fun injectUrlInArticle(article: NewsArticle, feedUrl: String?) {
        article.sourceFeedUrl = feedUrl
        // Recurses so nested child articles carry the same source URL as their parent.
        article.children?.forEach { injectUrlInArticle(it, feedUrl) }
    }
}
