/*
 * Keeps articles in memory, keyed by publisher and content hash, each stamped with a cache time;
 * pruning either drops entries older than a cutoff or discards the oldest half-target when the map
 * grows too large.
 */
package fi.selbenix.maggio.library.news

class ArticleCache {

    data class CacheKey(val publisherId: String, val contentHash: String)

    data class CachedArticle(val cacheTime: Long, val article: NewsNetworkingArticleData)

    private var articles: MutableMap<CacheKey, CachedArticle> = mutableMapOf()

    fun article(key: CacheKey): CachedArticle? =
        articles[key]

    fun limitSize(maxSize: Int) {
        if (articles.size <= maxSize) {
            return
        }

        // Keys are sorted oldest first and maxSize / 2 of them are dropped; with 10 entries and
        // maxSize 6, the 3 oldest go and 7 remain.
        articles = articles.keys.sortedBy { articles[it]!!.cacheTime }.drop((maxSize / 2)).fold(mutableMapOf()) { acc, key -> acc[key] = articles[key]!!; acc }
    }

    fun removeArticlesCreatedBeforeCutoff(leastAcceptableTime: Long) {
        articles = articles.filter { it.value.cacheTime >= leastAcceptableTime }.toMutableMap()
    }

    fun removeArticlesOlderThan(olderThanMs: Long, currentTime: Long) {
        removeArticlesCreatedBeforeCutoff(currentTime - olderThanMs)
    }

    fun store(key: CacheKey, article: CachedArticle) {
        articles[key] = article
    }
}
