/*
 * Drives a scrolling news list. The controller builds a swipe-to-refresh scroll view inside the
 * given content view, renders the current feed in pages of PAGE_SIZE, and tracks the latest feed
 * from its provider. Subscriptions live only between viewDidAppear and viewDidDisappear, and
 * refreshes also emit on requestFeedRefreshObservable for outside listeners. Paging goes through
 * ListActionPromise: loadMore either fails with ListEndException or succeeds, and the companion
 * handlers advance the page or log. Taps on articles either open a link, invoke the caller's
 * selection callback, or open the article remotely. Links that are not universal links leave
 * through externalUrlOpenObservable.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import java.lang.ref.WeakReference
import java.net.URL

/**
 * Marks a load-more request that cannot proceed, either because every item is already shown or
 * because a load is in progress.
 */
class ListEndException : Exception("End of list")

/**
 * Chains side effects on one Single; nothing runs until mapCompleted subscribes. Errors end in an
 * empty consumer after the error handlers have seen them.
 */
class ListActionPromise(private val result: Single<Unit>) {
    /**
     * Only ListEndException reaches this handler; mapError below receives every other error.
     */
    fun mapListError(handler: (Any?) -> Any?) = ListActionPromise(result.doOnError { if (it is ListEndException) handler(it) })
    fun mapError(handler: (Any?) -> Any?) = ListActionPromise(result.doOnError { if (it !is ListEndException) handler(it) })
    fun mapCompleted(handler: (Any?) -> Any?): Disposable = result.subscribe({ handler(it) }, {})
}

class News3000ListController(
    private val activity: Activity,
    userProfile: UserProfile,
    newsFeedConfig: NewsFeedClientConfiguration,
    private val section: String,
    private val feedId: String,
    analyticsName: String,
    rootView: View,
    private val contentView: ViewGroup,
    private val feedProvider: NewsFeedProvider?,
    private val headerView: View?,
    private val refreshDisabled: Boolean,
    tabGroupName: String?,
    private val savedArticlesOnly: Boolean,
    private val onArticleSelected: ((NewsArticle) -> Unit)?,
    private val linkOpener: ((URL) -> Any?)?,
    private val refreshOnAppear: Boolean,
    scope: CoroutineScope,
) {
    class LoadMoreAction(val start: (News3000ListController) -> ListActionPromise)

    val loadMoreAction = LoadMoreAction { it.loadMore() }

    /**
     * Half the screen height in pixels, for example 1200 on a 2400-pixel-tall display.
     */
    val newsScrollThreshold: Int = activity.resources.displayMetrics.heightPixels / 2

    private val refreshSubject = PublishSubject.create<Unit>()
    val requestFeedRefreshObservable: Observable<Unit> get() = refreshSubject

    private val externalUrlSubject = PublishSubject.create<URL>()
    val externalUrlOpenObservable: Observable<URL> get() = externalUrlSubject

    private val disposeBag = CompositeDisposable()
    private val swipeRefresh = SwipeRefreshLayout(activity)
    private val scrollView = NestedScrollView(activity)
    private val itemsView = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val progress = ProgressBar(activity).apply { visibility = View.GONE }
    /**
     * When styling is unavailable, render adds only the header.
     */
    private val styling = Provider.async?.feedStylingControllerProvider?.factory?.invoke()

    private var currentFeed: NewsFeed? = null
    /**
     * Volatile because the feed observable writes it off the main thread, while updateFeedIfLatest
     * reads it on the main thread.
     */
    @Volatile
    private var latestFeed: NewsFeed? = null
    private var shownCount = PAGE_SIZE
    /**
     * Set when a load-more promise is subscribed and cleared by onLoadMoreCompleted or
     * onLoadMoreFailed, so loads never overlap.
     */
    private var loadingMore = false

    init {
        scrollView.addView(itemsView)
        scrollView.setOnScrollChangeListener(LoadMoreScrollListener(this))
        swipeRefresh.addView(scrollView)
        swipeRefresh.isEnabled = !refreshDisabled
        swipeRefresh.setOnRefreshListener { refresh() }
        contentView.addView(swipeRefresh, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        contentView.addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
    }

    /**
     * In saved-only mode, only articles whose publisherId is in the saved set remain. When the
     * saved set is unavailable, the list is empty.
     */
    private fun visibleItems(): List<NewsItem> {
        val items = currentFeed?.visibleItems.orEmpty()
        if (!savedArticlesOnly) return items
        val saved = Provider.async?.savedArticlesService?.articles?.value.orEmpty()
        return items.filter { it is NewsArticle && it.publisherId in saved }
    }

    /**
     * Rebuilds every row. The header is first detached from any previous parent, because a view
     * can have only one parent.
     */
    private fun render() {
        itemsView.removeAllViews()
        headerView?.let { (it.parent as? ViewGroup)?.removeView(it); itemsView.addView(it) }
        // A weak reference keeps the tap callback from holding the controller alive.
        val onTap = ArticleTapOrOptionalFunction(0, WeakReference(this))
        visibleItems().take(shownCount).forEach { item -> styling?.itemView(activity, item, onTap)?.let(itemsView::addView) }
    }

    /**
     * The refresh request is emitted first, which is how local feeds are rebuilt. The swipe
     * spinner is cleared on success and on failure. Without a provider, it is cleared when
     * onFeedUpdated sets a loaded view model.
     */
    private fun refresh() {
        refreshSubject.onNext(Unit)
        feedProvider?.update()?.observeOn(UiScheduler.scheduler)
            ?.subscribe({ cancelRefreshing() }, { Log.warn("Refreshing $feedId failed: $it"); cancelRefreshing() })?.let(disposeBag::add)
    }

    /**
     * With 25 visible items and shownCount 20 the load proceeds, and onLoadMoreCompleted raises
     * shownCount to 30. The next call finds 30 ≥ 25 and fails with ListEndException. The flag is
     * set on subscribe, not when the promise is built.
     */
    private fun loadMore(): ListActionPromise = ListActionPromise(
        if (loadingMore || shownCount >= visibleItems().size) Single.error(ListEndException())
        else Single.just(Unit).doOnSubscribe { loadingMore = true }
    )

    /**
     * Loading shows the centre spinner only when showsSpinner is set; Loaded hides it and stops
     * the swipe spinner.
     */
    fun setViewModel(viewModel: ViewModel) {
        when (viewModel) {
            is ViewModel.Loading -> progress.visibility = if (viewModel.showsSpinner) View.VISIBLE else View.GONE
            is ViewModel.Loaded -> {
                progress.visibility = View.GONE
                swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * A new feed always starts again from the first page.
     */
    fun onFeedUpdated(feed: NewsFeed?) {
        latestFeed = feed
        currentFeed = feed
        shownCount = PAGE_SIZE
        render()
        setViewModel(ViewModel.newLoadedViewModel(feed))
    }

    fun viewDidAppear() {
        // Subscriptions are created only when the bag is empty, that is on the first appear or
        // after viewDidDisappear cleared them. When the saved articles already hold a value, one
        // emission is skipped. The feed's latest value is recorded on the emitting thread before
        // the main-thread post.
        if (disposeBag.size() == 0) {
            Provider.async?.savedArticlesService?.articles?.let { saved ->
                saved.observable.skip(if (saved.value != null) 1L else 0L)
                    .subscribe { Handler(Looper.getMainLooper()).post { render() } }.let(disposeBag::add)
            }
            feedProvider?.feedObservable?.subscribe { feed ->
                latestFeed = feed
                Handler(Looper.getMainLooper()).post(FeedUpdateOrProfileWriteRunnable(this, 0, feed))
            }?.let(disposeBag::add)
        }
        val provider = feedProvider ?: return
        // With no feed in memory, the spinner shows while the cache loads. A refresh follows when
        // the cache is empty, when refreshOnAppear is set, or when loading the cache fails.
        if (provider.feed == null) {
            setViewModel(ViewModel.newLoadingViewModel(true))
            provider.loadCached().subscribe({ if (it.value == null || refreshOnAppear) refresh() }, { refresh() }).let(disposeBag::add)
        } else if (refreshOnAppear) {
            refresh()
        }
    }

    /**
     * Also cancels any refresh or cache load still in flight, since these are held in the same
     * bag.
     */
    fun viewDidDisappear() = disposeBag.clear()

    fun cancelRefreshing() {
        swipeRefresh.isRefreshing = false
    }

    fun scrollToTop() = scrollView.scrollTo(0, 0)

    fun setBackgroundColor(color: Int) = contentView.setBackgroundColor(color)

    fun onConfigurationChanged(newConfig: Configuration) = render()

    /**
     * Universal links open inside the app with this section as navigation source; any other URL is
     * handed to the external URL stream.
     */
    fun openLink(url: URL) {
        val opener = Provider.universalLinkOpener.value
        if (opener != null && opener.isUniversalLink(url.toString())) {
            opener.tryToOpenUniversalLink(url.toString(), NavigationSource.SectionFront(section), null) { }
        } else {
            externalUrlSubject.onNext(url)
        }
    }

    private fun onArticleTapped(article: NewsArticle) {
        // An article without a publisher id but with a share URL is treated as a link. openLink
        // also runs when linkOpener is missing or returns null.
        if (article.publisherId.isBlank() && article.shareUrl != null) {
            linkOpener?.invoke(URL(article.shareUrl)) ?: openLink(URL(article.shareUrl))
            return
        }
        // The selection callback returns Unit, so the remote path runs only when no callback was
        // given. The loading spinner is cleared in the opener's completion, or at once when there
        // is no opener.
        onArticleSelected?.invoke(article) ?: run {
            setViewModel(ViewModel.newLoadingViewModel(true))
            Provider.newsArticleOpenerFactory.value?.newArticleOpener()
                ?.openRemoteArticle(article, NavigationSource.SectionFront(section)) { setViewModel(ViewModel.newLoadedViewModel(currentFeed)) }
                ?: setViewModel(ViewModel.newLoadedViewModel(currentFeed))
        }
    }

    companion object {
        const val PAGE_SIZE = 10

        /**
         * Does nothing when the referent has been collected or is not a controller.
         */
        fun handleArticle(controller: WeakReference<*>, article: NewsArticle) {
            (controller.get() as? News3000ListController)?.onArticleTapped(article)
        }

        fun onLoadMoreCompleted(controller: News3000ListController, unit: Unit) {
            controller.shownCount += PAGE_SIZE
            controller.render()
            controller.loadingMore = false
        }

        /**
         * Only logs. loadingMore is left alone because this error is also returned while another
         * load is in progress.
         */
        fun onListEnd(controller: News3000ListController, error: Throwable) {
            Log.debug { "${controller.feedId}: ${error.message}" }
        }

        fun onLoadMoreFailed(controller: News3000ListController, error: Throwable) {
            Log.warn("Loading more of ${controller.feedId} failed: $error")
            controller.loadingMore = false
        }

        /**
         * The identity check drops a posted feed when a newer one arrived between the post and its
         * run.
         */
        fun updateFeedIfLatest(controller: News3000ListController, feed: NewsFeed) {
            if (controller.latestFeed === feed) controller.onFeedUpdated(feed)
        }
    }
}
