/*
 * Runs a news search screen: a query submitted in the search field goes to a SearchNewsInteractor.
 * onCreate builds that interactor from the URL template argument, and its contentAvailable stream
 * feeds handleSearchResult, which pushes each feed into a News3000ListController. onCreateView
 * builds the view, but the list controller is only created once the view is laid out, posted from
 * onViewCreated, and only when the user profile has a news tab with a feed config. The last query
 * and feed live in the companion object, so all instances share them and a rebuilt view shows the
 * earlier search again. Interactor subscriptions last until onDestroy, and list controller
 * subscriptions until onDestroyView.
 */
package fi.selbenix.maggio.library.news

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.rxjava.disposables.CompositeDisposable

internal class SearchNewsFragment : Fragment(), TabVisibility, ComponentCallbacks2 {
    /**
     * Holds the interactor's result subscription made in onCreate; it is cleared in onDestroy, not
     * with the view.
     */
    private val disposeBag = CompositeDisposable()
    /** The list controller's subscriptions, which last as long as the view they were made for. */
    private val viewDisposeBag = CompositeDisposable()

    /**
     * Set in onCreateView and set back to null in onDestroyView; onTabVisibilityChanged and
     * onDestroy read it through safe calls.
     */
    private var searchView: androidx.appcompat.widget.SearchView? = null
    /**
     * Stays null until the posted configureListController runs, so every use of it goes through a
     * safe call and does nothing before then.
     */
    private var newsListViewController: News3000ListController? = null
    private val userProfile = Provider.static.userProfile
    private var interactor: SearchNewsInteractor? = null
    /**
     * Looked up in onCreate from the tab group name argument; its searchFeedId is used both by the
     * interactor and as the list's feed id.
     */
    private var tabGroupConfig: TabGroupConfig? = null
    private var tabGroupName: String? = null
    private val remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator
    private val localeContext = Provider.static.localeContext

    private fun configureListController(view: View) {
        // Each missing piece returns early and leaves newsListViewController null, so later result
        // handling only updates the cached feed.
        val parentActivity = activity ?: return
        val tabConfigurations = userProfile.getTabConfigurations() ?: return
        val newsTabConfiguration = tabConfigurations.firstOrNull { it.isNewsTab } ?: return
        val newsFeedConfig = newsTabConfiguration.newsFeedConfig ?: return
        // Example: with no searchFeedId and a tab group argument of "sports", the feed id becomes
        // "sports"; "search" is used only when all three sources are null.
        val feedId = tabGroupConfig?.searchFeedId ?: tabGroupName ?: tabGroupConfig?.name ?: "search"

        // The list is shown under the fixed "search" section.
        val listController = News3000ListController(
            parentActivity, userProfile, newsFeedConfig, "search", feedId, feedId, view,
            view.findViewById(R.id.m_n3k_content_view), null, null, false,
            tabGroupConfig?.name, false,
            { article ->
                newsListViewController?.setViewModel(ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating))

                // The list shows a loading model while the article opens, and the completion block
                // puts back an empty loaded model.
                Provider.newsArticleOpenerFactory.value?.newArticleOpener()?.openRemoteArticle(
                    article = article,
                    navigationSource = NavigationSource.SectionFront("search")
                ) { newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null)) }
            },
            null,
            false, lifecycleScope
        )

        // Pull-to-refresh goes through runIfInternet with the interactor refresh as its main block
        // and cancelRefreshing on the controller as its trailing block.
        listController.requestFeedRefreshObservable
            .subscribeBy(onNext = {
                runIfInternet(context, 0, { interactor?.refresh() }) {
                    newsListViewController?.cancelRefreshing()
                }
            })
            .disposeIn(viewDisposeBag)

        newsListViewController = listController
        listController.setViewModel(ViewModel.newLoadedViewModel(null))

        // A newly built controller replays the shared cached feed, but only while a query is
        // stored, so an earlier search reappears after the view is recreated.
        if (currentQuery.isNotEmpty()) {
            currentFeed?.let {
                listController.onFeedUpdated(it)
            }
        }
        listController.viewDidAppear()
        setInactiveColor()

        listController.externalUrlOpenObservable.subscribeBy(onNext = { uri ->
            context?.let { CommonIntentLauncher.openUrlInExternalBrowser(uri.toString(), it) }
        }).disposeIn(viewDisposeBag)
    }

    /**
     * Wires the query listener and returns the same view, so onCreateView can assign it in one
     * step.
     */
    private fun configureSearchView(searchView: androidx.appcompat.widget.SearchView): androidx.appcompat.widget.SearchView {
        customizeSearchView(searchView)

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener /* app compat */ {
            override fun onQueryTextChange(newText: String): Boolean {
                // Clearing the text resets the list to an empty feed and the inactive color
                // without querying; currentQuery keeps its previous value here.
                if (newText.isEmpty()) {
                    newsListViewController?.onFeedUpdated(NewsFeedParser.emptyFeed())
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                    setInactiveColor()
                    newsListViewController?.scrollToTop()
                    return true
                }

                currentQuery = newText
                // Returning false for non-empty text lets SearchView run its own default handling
                // for the change.
                return false
            }

            // Only a submit starts a search: the list shows loading until handleSearchResult
            // replaces it, and returning true tells SearchView the submit was handled.
            override fun onQueryTextSubmit(query: String): Boolean {
                newsListViewController?.setViewModel(ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating))
                interactor?.update(query)
                searchView.clearFocus()
                currentQuery = query
                return true
            }
        })

        return searchView
    }

    private fun customizeSearchView(view: androidx.appcompat.widget.SearchView) {
        view.isSubmitButtonEnabled = true
        view.queryHint = localeContext.getString(R.string.ui_news_search_hint)
    }

    private val tabGroupConfigProvider: TabGroupConfigProvider?
        get() = Provider.async?.tabGroupConfigProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both fields come from the same argument; without arguments both end up null.
        tabGroupConfig = tabGroupConfigProvider?.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        tabGroupName = arguments?.getString(TAB_GROUP_NAME_KEY)
        // No template argument means no interactor, and the refresh and update calls on it are
        // skipped.
        arguments?.getString(URL_SEARCH_TEMPLATE)?.let { urlSearchTemplate ->
            val interactor = SearchNewsInteractor(urlSearchTemplate, tabGroupConfig?.searchFeedId)
            interactor.contentAvailable
                .subscribeBy(onNext = { searchResult ->
                    handleSearchResult(searchResult)

                }).disposeIn(disposeBag)
            this.interactor = interactor
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.m_fragment_search_news, container, false)
        val searchView = layout.findViewById<androidx.appcompat.widget.SearchView>(R.id.m_search_news_search_view)
        val closeButton = layout.findViewById<Button>(R.id.m_search_close_button)

        val toolbar = layout.findViewById<View>(R.id.m_search_toolbar)
        toolbar.setBackgroundColor(ColorGroup.getDefaultBackground().colorForCurrentTheme(context))
        layout.setBackgroundColor(ColorGroup.getDefaultBackground().colorForCurrentTheme(context))

        if (searchView != null) {
            // Restore the old query. The user may have submitted a search earlier.
            searchView.setQuery(currentQuery, false)
        }

        this@SearchNewsFragment.searchView = configureSearchView(searchView)

        var closeButtonShown: Boolean? = null
        var toolbarTintColor: ColorGroup? = null
        // getBoolean returns false for a missing key, so create(…, showCloseButton = null) hides
        // the button; the layout default only survives when there are no arguments at all.
        arguments?.let { arguments ->
            closeButtonShown = arguments.getBoolean(SHOW_CLOSE_BUTTON_KEY)
            // API 33 added the typed getParcelable; older versions use the untyped call with a
            // safe cast, which yields null for another type.
            toolbarTintColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                arguments.getParcelable<Parcelable>(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
            }
        }

        // The close text uses the tint argument when given, otherwise the default foreground
        // color.
        toolbarTintColor?.let { toolbarTintColor ->
            closeButton?.setTextColor(toolbarTintColor.colorForCurrentTheme(context))
        } ?: closeButton?.setTextColor(ColorGroup.getDefaultForeground().colorForCurrentTheme(context))

        closeButton?.setOnClickListener {
            // Pops through whatever Provider.fragmentPresenter.last hands over, and does nothing
            // if that is null.
            Provider.fragmentPresenter.last {
                it?.popFragment()
            }
        }
        closeButton?.apply {
            closeButtonShown?.let { shown ->
                visibility = if (shown) View.VISIBLE else View.GONE
            }
            text = localeContext.getString(R.string.ui_close_button)
        }

        return layout
    }

    /**
     * A null feed has no empty item list, so it takes the else branch and sets the active color
     * without the toast.
     */
    private fun handleSearchResult(searchResult: SearchNewsInteractor.SearchResult) {
        val newsFeed = searchResult.feed
        newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(newsFeed))
        newsListViewController?.onFeedUpdated(newsFeed)
        newsListViewController?.scrollToTop()

        if (newsFeed?.items?.isEmpty() == true) {
            setInactiveColor()
            showEmptyResultsToast()
        } else {
            setActiveColor()
        }

        currentFeed = newsFeed
    }

    /**
     * Registering lets onConfigurationChanged reach this fragment and be passed on to the list
     * controller.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        context.registerComponentCallbacks(this)
    }

    override fun onDetach() {
        // Unregistering happens before super.onDetach, while requireContext still has a context to
        // return.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        // When the tab appears with no query, collapsing then expanding the SearchView runs its
        // expand path again, even if it was already expanded.
        if (isVisible && searchView?.query?.isEmpty() == true && currentQuery.isEmpty()) {
            searchView?.isIconified = true
            searchView?.isIconified = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Create the view controller after view object has been fully configured.
        view.post { configureListController(view) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListViewController?.onConfigurationChanged(newConfig)
    }

    /**
     * Required by ComponentCallbacks2; memory trim levels are ignored.
     */
    override fun onTrimMemory(level: Int) {}

    override fun onDestroy() {
        searchView?.clearFocus()
        newsListViewController?.viewDidDisappear()
        // clear() disposes current subscriptions but leaves the bag usable.
        disposeBag.clear()
        super.onDestroy()
    }

    override fun onDestroyView() {
        searchView = null
        // Only the view's subscriptions end here; the interactor's, made in onCreate, last until
        // onDestroy, and a later view of this instance subscribes its list controller again.
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    /**
     * Results use the theme's default background; setInactiveColor uses the library background
     * resource for the empty or cleared state.
     */
    private fun setActiveColor() {
        newsListViewController?.setBackgroundColor(
            ColorGroup.getDefaultBackground().colorForCurrentTheme(context)
        )
    }

    private fun setInactiveColor() {
        // Without a context there is no color to resolve, so the color is left unchanged.
        val context = context ?: return
        newsListViewController?.setBackgroundColor(
            ContextCompat.getColor(context, R.color.m_library_background)
        )
    }

    private fun showEmptyResultsToast() {
        val emptySearchResultToastMessage = localeContext.getString(R.string.ui_news_search_empty_result)
        // Uses the activity as its context; the message comes from localeContext, like the other
        // strings on this screen.
        val emptyToast = Toast.makeText(activity, emptySearchResultToastMessage, Toast.LENGTH_LONG)
        emptyToast.setGravity(Gravity.CENTER, 0, 0)
        emptyToast.show()
    }

    companion object {
        private const val URL_SEARCH_TEMPLATE = "URL_SEARCH_TEMPLATE"
        private const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"
        private const val SHOW_CLOSE_BUTTON_KEY = "SHOW_CLOSE_BUTTON_KEY"

        /**
         * Optional values are only written when given, so readers in onCreateView see their keys
         * as absent.
         */
        fun create(urlSearchTemplate: String, tabGroupName: String, showCloseButton: Boolean? = null,
                   toolbarTintColor: ColorGroup? = null): SearchNewsFragment = SearchNewsFragment().apply {
            val args = Bundle()
            args.putString(URL_SEARCH_TEMPLATE, urlSearchTemplate)
            args.putString(TAB_GROUP_NAME_KEY, tabGroupName)
            if (showCloseButton != null) args.putBoolean(SHOW_CLOSE_BUTTON_KEY, showCloseButton)
            if (toolbarTintColor != null) args.putParcelable(TOOLBAR_TINT_COLOR_KEY, toolbarTintColor)
            arguments = args
        }

        /**
         * Kept in the companion object rather than on the instance, so these values outlive any
         * one fragment.
         */
        private var currentQuery: String = ""

        private var currentFeed: NewsFeed? = null

    }

}
