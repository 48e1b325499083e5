/*
 * Produces one local news feed by merging several other feeds. FeedsDataProvider refreshes every
 * provider and reads each result's content file as JSON text. LocalNewsFeedsMerger runs a merge
 * script over those texts. LocalNewsFeedProvider parses the merged text, optionally transformed
 * first, into a NewsFeed. LocalNewsFeedIdListManager separately persists a list of feed ids in
 * shared preferences.
 */
package fi.selbenix.maggio.library.localnews

import android.content.SharedPreferences
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.runMergeScript
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File

class LocalNewsFeedIdListManager(private val sharedPreferences: SharedPreferences) {
    /**
     * Ids are stored as a single newline-joined string. Empty segments are dropped on read, and a
     * missing key gives an empty list.
     */
    fun getIds(): List<String> =
        sharedPreferences.getString(KEY, null)?.split(SEPARATOR)?.filter { it.isNotEmpty() } ?: emptyList()

    fun setIds(ids: List<String>) {
        sharedPreferences.edit().putString(KEY, ids.joinToString(SEPARATOR)).apply()
    }

    private companion object {
        const val KEY = "local_news_feed_ids"
        const val SEPARATOR = "\n"
    }
}

class FeedsDataProvider(private val feedProviders: List<NewsFeedProvider>) {
    fun feeds(): Single<List<String>> =
        Single.zip(feedProviders.map { provider -> provider.update().map { feedJson(it) } }) { results -> results.map { it as String } }

    /**
     * A feed without a content file contributes "{}" instead of failing the whole zip.
     */
    private fun feedJson(feed: NewsFeed): String = feed.contentFilePath?.let { File(it).readText() } ?: "{}"
}

class LocalNewsFeedsMerger(private val mergerJS: () -> String?) {
    /**
     * Throws IllegalStateException when no merge script is available. Inside update()'s map, this
     * becomes an error of the returned Single.
     */
    fun merge(feeds: List<String>, feedId: String?): String =
        runMergeScript(mergerJS() ?: throw IllegalStateException("No merge script"), feeds, feedId)
}

class LocalNewsFeedProvider(
    private val feedIdentifier: String?,
    private val feedsDataProvider: FeedsDataProvider,
    private val merger: LocalNewsFeedsMerger,
    private val feedTransformer: FeedTransformer?,
) {
    /**
     * Merging and parsing run on the computation scheduler. cache() makes one returned Single do
     * that work once and replay the same feed or error to later subscribers, while each update()
     * call builds a fresh chain.
     */
    fun update(): Single<NewsFeed> = feedsDataProvider.feeds()
        .observeOn(Schedulers.computation())
        .map { feeds ->
            val merged = merger.merge(feeds, feedIdentifier)
            NewsFeedParser.parseNewsFeed(feedTransformer?.transform(merged, feedIdentifier) ?: merged)
        }
        .cache()
}
