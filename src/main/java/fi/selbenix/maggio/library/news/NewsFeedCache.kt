/*
 * Keeps one feed on disk as a JSON map that holds the raw response and its ETag, plus a sibling
 * "-transformed" file with the transformed text. load reads the map on fsExecutor, runs the
 * optional transformer again, rewrites the transformed file, parses the result into cachedFeed,
 * and then posts completion to callbackExecutor. save sets the in-memory state and then writes
 * both files on the caller's thread.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import java.util.HashMap
import java.util.concurrent.Executor

internal class NewsFeedCache(
    private val feedUrl: String,
    private val cacheFilePath: String,
    private val fsExecutor: Executor,
    private val feedTransformer: FeedTransformer?,
    private val feedId: String?
) {
    var cachedFeed: NewsFeed? = null

    var cachedResponseEtag: String? = null

    fun load(callbackExecutor: Executor, completion: () -> Unit) {
        fsExecutor.execute {
            Helpers.loadStringFromDisk(File(cacheFilePath))?.let { feedJson ->
                try {
                    Gson().fromJson(feedJson, HashMap::class.java).apply {
                        cachedResponseEtag = get(ETAG_STORAGE_KEY) as String?
                        var responseString = get(RESPONSE_STORAGE_KEY) as String?

                        responseString?.let { responseString = feedTransformer?.transform(it, feedId) ?: it }

                        val feedFile = File(transformedFilePath())
                        if (responseString != null && !Helpers.saveStringToDisk(feedFile, responseString!!)) {
                            Log.debug("Error saving feed transformed file")
                        }

                        cachedFeed = NewsFeedParser.parseNewsFeed(responseString)
                            .copy(url = feedUrl, contentFilePath = feedFile.absolutePath)
                    }
                } catch (ex: Exception) {
                    Log.warn(ex.toString())
                }
            }
            // This runs whether or not the cache file existed or parsing threw, so callers must
            // check cachedFeed instead of assuming a load succeeded.
            callbackExecutor.execute { completion() }
        }
    }

    fun save(
        feed: NewsFeed,
        responseString: String,
        transformedString: String,
        cachedResponseEtag: String?
    ): NewsFeed {
        val feedFile = File(transformedFilePath())
        // The copy stamps the configured URL and the transformed file path onto the feed.
        // cachedFeed is assigned before any disk write, so it holds the new feed even if the
        // writes below fail.
        val savedFeed = feed.copy(url = feedUrl, contentFilePath = feedFile.absolutePath)
        cachedFeed = savedFeed
        this.cachedResponseEtag = cachedResponseEtag
        val feedCache = mapOf(
            RESPONSE_STORAGE_KEY to responseString,
            ETAG_STORAGE_KEY to cachedResponseEtag
        )
        val gson = Gson()
        val feedCacheJson = gson.toJson(feedCache, HashMap::class.java)
        val cacheFile = File(cacheFilePath)
        // Creates the cache directory on first save; the transformed file sits in that same
        // directory.
        cacheFile.parentFile?.mkdirs()
        if (!Helpers.saveStringToDisk(cacheFile, feedCacheJson)) {
            Log.debug("Error saving feed cache file")
        }
        if (!Helpers.saveStringToDisk(feedFile, transformedString)) {
            Log.debug("Error saving feed transformed file")
        }
        return savedFeed
    }

    /**
     * For example, "/c/feed.json" becomes "/c/feed.json-transformed".
     */
    private fun transformedFilePath() = "${cacheFilePath}-transformed"

    companion object {
        private const val ETAG_STORAGE_KEY = "etag_key"
        private const val RESPONSE_STORAGE_KEY = "response_key"
    }
}
