/*
 * Fetches article JSON and images for reading and offline use. articleData looks in a small
 * in-memory cache, then the SQLite news cache, then downloads from the base URL joined with the
 * publisher id, and stores the result in both caches. image() does the same for scaled images, and
 * precache() combines the two. articlePage() serves an article's HTML as a stream, with image
 * sources rewritten to the local image path.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import org.chromium.net.CronetEngine
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit

data class NewsArticleFeedArticle(
    @SerializedName("uuid") val uuidString: String? = null,
    @SerializedName("id") val publisherId: String = "",
    val title: String? = null,
    val section: String? = null,
    val html: String? = null,
    val photos: List<NewsPhoto>? = null,
) {
    /**
     * Same fallback as NewsArticle: a name-based UUID from the publisher id when no uuid is given.
     */
    fun uuid(): UUID = uuidString?.let { UUID.fromString(it) } ?: UUID.nameUUIDFromBytes(publisherId.toByteArray())
}

data class NewsNetworkingArticleData(val article: NewsArticleFeedArticle, val rawData: String)

class NewsNetworking(
    private val connectionProvider: ConnectionProvider,
    feedTransformer: FeedTransformer?,
    private val newsBaseHttpsUrl: String,
    private val newsCache: NewsCache?,
    private val scaledImageUrl: (String) -> String,
) {
    fun interface ConnectionProvider {
        fun open(url: URL): HttpURLConnection
    }

    class CronetConnectionProvider(private val cronetEngine: CronetEngine) : ConnectionProvider {
        override fun open(url: URL): HttpURLConnection = cronetEngine.openConnection(url) as HttpURLConnection
    }

    private val articleCache = ArticleCache()
    private val gson = Gson()

    @Throws(IOException::class)
    private fun download(url: URL): ByteArray {
        val connection = connectionProvider.open(url)
        try {
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $url")
            return ByteArrayOutputStream().also { connection.inputStream.download(it) }.toByteArray()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Resolved relative to the base URL, so the base needs a trailing slash for the id to be
     * appended rather than replace its last path segment.
     */
    private fun articleUrl(publisherId: String) = URL(URL(newsBaseHttpsUrl), publisherId)

    @Synchronized
    fun articleData(publisherId: String, contentHash: String?, allowCache: Boolean = true): NewsNetworkingArticleData {
        val key = ArticleCache.CacheKey(publisherId, contentHash ?: "")
        if (allowCache) articleCache.article(key)?.let { return it.article }
        // The database copy is used only when its stored hash matches, or when either hash is
        // null.
        val raw = newsCache?.article(publisherId, contentHash)?.takeIf { allowCache }
            ?: String(download(articleUrl(publisherId))).also { newsCache?.storeArticle(publisherId, contentHash, it) }
        val data = NewsNetworkingArticleData(gson.fromJson(raw, NewsArticleFeedArticle::class.java), raw)
        // Entries older than one hour are pruned before the new entry is stored, and the size
        // limit is applied after it.
        articleCache.removeArticlesOlderThan(TimeUnit.HOURS.toMillis(1), System.currentTimeMillis())
        articleCache.store(key, ArticleCache.CachedArticle(System.currentTimeMillis(), data))
        articleCache.limitSize(MAX_ARTICLES_IN_MEMORY)
        return data
    }

    /**
     * Runs the blocking lookup on the IO scheduler.
     */
    fun articleFeedArticle(article: NewsArticle): Single<NewsNetworkingArticleData> =
        Single.fromCallable { articleData(article.publisherId, article.contentHash) }.subscribeOn(Schedulers.io())

    /**
     * Cache keys use the scaled URL, so one image at another scale is a separate entry. A failed
     * download throws IOException.
     */
    fun image(url: String, articleId: String?): ByteArray {
        val scaled = scaledImageUrl(url)
        newsCache?.asset(scaled)?.let { return it }
        return download(URL(scaled)).also { newsCache?.storeAsset(articleId, scaled, it) }
    }

    /**
     * A failure to fetch the article JSON reaches the caller, while each image failure is only
     * logged so the remaining images are still tried.
     */
    fun precache(article: NewsArticle) {
        val data = articleData(article.publisherId, article.contentHash)
        (listOfNotNull(article.imageUrl) + data.article.photos.orEmpty().map { it.url }).forEach {
            try {
                image(it, article.publisherId)
            } catch (e: IOException) {
                Log.warn("Precaching $it failed: $e")
            }
        }
    }

    /**
     * Returns the stream at once and fills it later on the IO scheduler; a failed fetch gives an
     * empty page rather than an error.
     */
    fun articlePage(publisherId: String): InputStream = BlockingFileInputStream().also { stream ->
        Schedulers.io().scheduleDirect {
            val html = try {
                articleData(publisherId, null).article.html ?: ""
            } catch (e: Exception) {
                Log.warn("Article $publisherId failed: $e")
                "<html><body></body></html>"
            }
            // The page's images come through the local server, from the news cache when they are there.
            stream.bytesAreInMemory(html.replace(IMAGE_SOURCE) { "${it.groupValues[1]}/image/${URLEncoder.encode(it.groupValues[2], "UTF-8")}\"" }.toByteArray())
        }
    }

    companion object {
        private const val MAX_ARTICLES_IN_MEMORY = 20
        /**
         * Matches img tags with an absolute http or https src. Group 1 keeps the tag up to the
         * opening quote, and group 2, the URL, is URL-encoded under /image/.
         */
        private val IMAGE_SOURCE = Regex("(<img[^>]*\\ssrc=\")(https?://[^\"]+)\"")
    }
}
