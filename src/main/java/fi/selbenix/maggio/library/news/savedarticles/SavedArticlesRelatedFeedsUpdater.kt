/*
 * Refreshes the news feed of each tab whose feed id is saved-articles whenever the observed set of
 * saved ids changes.
 */
package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.rxjava.disposables.CompositeDisposable

class SavedArticlesRelatedFeedsUpdater(
    private val userProfile: UserProfile,
    savedArticlesService: CurrentValueObservable<Set<String>>,
    disposeBag: CompositeDisposable,
) {
    init {
        // skip(1) ignores the value already present at subscription, so feeds refresh only on
        // later, distinct changes.
        disposeBag.add(savedArticlesService.observable.distinctUntilChanged().skip(1).subscribe({ updateRelatedFeeds() }, { Log.warn(it.toString()) }))
    }

    private fun updateRelatedFeeds() {
        val factory = Provider.async?.newsFeedProviderFactory ?: return
        // Failures are logged per feed. A missing factory or tab list makes this a no-op.
        userProfile.tabConfigurations?.mapNotNull { it.newsFeedConfig }?.filter { it.feedId == SAVED_ARTICLES_FEED_ID }?.forEach {
            factory.getNewsFeedProvider(it).update().subscribe({ }, { e -> Log.warn("Saved articles feed update failed: $e") })
        }
    }

    companion object {
        const val SAVED_ARTICLES_FEED_ID = "saved-articles"
    }
}
