/*
 * Runs a news search by filling the query into a URL template, downloading the result,
 * transforming and parsing it as a feed, and publishing it on the UI scheduler. A new query
 * disposes the request still running, and refresh() repeats the last query.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.net.URL
import java.net.URLEncoder

internal class SearchNewsInteractor(private val urlSearchTemplate: String, private val searchFeedId: String?) {
    data class SearchResult(val query: String, val feed: NewsFeed?)

    /**
     * A result with a null feed means the search failed or no factory was available.
     */
    private val resultSubject = PublishSubject.create<SearchResult>()
    val contentAvailable: Observable<SearchResult> get() = resultSubject

    private var lastQuery: String? = null
    private var running: Disposable? = null

    fun update(query: String) {
        lastQuery = query
        // The query is remembered even when there is no factory, so refresh() can retry it later.
        val factory = Provider.async?.newsFeedProviderFactory ?: return resultSubject.onNext(SearchResult(query, null))
        // Every {query} placeholder gets the form-encoded query, so spaces become plus signs.
        val url = URL(urlSearchTemplate.replace("{query}", URLEncoder.encode(query, "UTF-8")))
        running?.dispose()
        running = factory.urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url))
            .map { response ->
                val json = String(response.bytes)
                NewsFeedParser.parseNewsFeed(factory.feedTransformer?.transform(json, searchFeedId) ?: json).copy(url = url.toString())
            }
            .observeOn(UiScheduler.scheduler)
            .subscribe({ resultSubject.onNext(SearchResult(query, it)) }, {
                Log.warn("Search failed: $it")
                resultSubject.onNext(SearchResult(query, null))
            })
    }

    fun refresh() {
        lastQuery?.let(::update)
    }
}
