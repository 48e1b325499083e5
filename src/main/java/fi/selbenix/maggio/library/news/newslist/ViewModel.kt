package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed

/** A news list's state: loading (with or without its own spinner) or loaded. */
sealed class ViewModel {
    data class Loading(val showsSpinner: Boolean) : ViewModel()
    data class Loaded(val feed: NewsFeed?) : ViewModel()

    companion object {
        fun newLoadingViewModel(showsSpinner: Boolean): ViewModel = Loading(showsSpinner)
        fun newLoadedViewModel(feed: NewsFeed?): ViewModel = Loaded(feed)
    }
}
