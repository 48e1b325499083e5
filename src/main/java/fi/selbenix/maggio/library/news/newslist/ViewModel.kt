/*
 * States of the news list. Loading says whether a spinner shows, and Loaded holds a feed that may
 * be null.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed

sealed class ViewModel {
    data class Loading(val showsSpinner: Boolean) : ViewModel()
    data class Loaded(val feed: NewsFeed?) : ViewModel()

    companion object {
        fun newLoadingViewModel(showsSpinner: Boolean): ViewModel = Loading(showsSpinner)
        fun newLoadedViewModel(feed: NewsFeed?): ViewModel = Loaded(feed)
    }
}
