/*
 * Shows one news tab. News3000Fragment reads a TabConfiguration stored as Gson JSON in its
 * arguments and hands it to News3000LayoutViewProvider, which builds the view and a
 * News3000ListController. The controller is fed either by the tab's own remote feed configuration
 * or, for an editable feed group, by a LocalNewsFeedInteractor whose callbacks the provider
 * forwards. The fragment passes resume and pause to the controller as viewDidAppear and
 * viewDidDisappear. It also subscribes to the controller's external URL stream to open links that
 * the controller does not handle itself.
 */
package fi.selbenix.maggio.library.news

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ArticleOrLinkFunction
import fi.selbenix.maggio.library.SavedArticleOrLinkFunction
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.localnews.LocalNewsFeedInteractor
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.net.URL

class News3000LayoutViewProvider(private val fragment: Fragment, private val tab: TabConfiguration) :
    LocalNewsFeedInteractor.LocalNewsFeedInteractorListener {
    /**
     * Stays null until createView runs. It also stays null when the tab has neither its own feed
     * config nor an editable group.
     */
    var controller: News3000ListController? = null
        private set
    private var localNewsFeedInteractor: LocalNewsFeedInteractor? = null

    fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        val root = FrameLayout(inflater.context)
        val content = FrameLayout(inflater.context).apply { id = R.id.m_n3k_content_view }
        root.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val group = Provider.async?.tabGroupConfigProvider?.getGroupConfig(tab.tabGroupName)
        // A local feed is used only for an EDITABLE_FEED group whose tab has no feed config of its
        // own.
        val localFeedGroup = group?.takeIf { it.type == TabGroupConfig.Type.EDITABLE_FEED && tab.newsFeedConfig == null }
        // The tab's own config wins. Otherwise a group named "sports" yields the url
        // "local:sports" with the group's merge feed identifier. Without either, a bare root with
        // no controller is returned.
        val config = tab.newsFeedConfig
            ?: localFeedGroup?.let { NewsFeedClientConfiguration(url = "local:${it.name}", feedId = it.feedMergeFunctionFeedIdentifier) }
            ?: return root
        // The feed id falls back to the tab identifier. A local group gets no feed provider,
        // because its content arrives through the interactor instead. Links go through a
        // SavedArticleOrLinkFunction bound to this provider, and the controller refreshes on every
        // appear.
        @Suppress("UNCHECKED_CAST")
        val controller = News3000ListController(
            fragment.requireActivity(), Provider.static.userProfile, config, tab.identifier, config.feedId ?: tab.identifier,
            tab.title, root, content,
            if (localFeedGroup == null) Provider.async?.newsFeedProviderFactory?.getNewsFeedProvider(config) else null, null, false,
            tab.tabGroupName, false, null, SavedArticleOrLinkFunction(1, this) as (URL) -> Any?, true,
            fragment.lifecycleScope,
        )
        // Assigned before startLocalFeed so that interactor callbacks reaching onUpdateContent
        // find the controller.
        this.controller = controller
        localFeedGroup?.let { startLocalFeed(it, controller) }
        return root
    }

    private fun startLocalFeed(group: TabGroupConfig, controller: News3000ListController) {
        val ids = Provider.static.localNewsFeedIdListManager
        // Seeds the id list only when it is empty, with the identifiers of the group's tabs that
        // have a feed config. Ids already stored are kept.
        if (ids.getIds().isEmpty()) {
            ids.setIds(Provider.static.userProfile.tabConfigurations.orEmpty()
                .filter { it.tabGroupName == group.name && it.newsFeedConfig != null }.map { it.identifier })
        }
        val interactor = LocalNewsFeedInteractor(group).also { localNewsFeedInteractor = it }
        interactor.addListener(this)
        // Both a pull-to-refresh and the global feeds-updated signal make the interactor rebuild
        // the local feed.
        controller.requestFeedRefreshObservable.subscribe { interactor.update() }
        Provider.async?.newsFeedsUpdatedNotifier?.feedsUpdatedObservable?.subscribe { interactor.update() }
        controller.setViewModel(ViewModel.newLoadingViewModel(true))
        interactor.update()
    }

    override fun onUpdateContent(newsFeed: NewsFeed) {
        // Posted to the main looper so the controller touches its views on the UI thread, whatever
        // thread the interactor calls from.
        Handler(Looper.getMainLooper()).post { controller?.onFeedUpdated(newsFeed) }
    }

    override fun onFailUpdatingContent(exception: Exception) {
        Log.warn("Local news feed: ${exception.message}")
        // Ends the loading state with an empty loaded view model; the items already rendered stay
        // as they are.
        Handler(Looper.getMainLooper()).post { controller?.setViewModel(ViewModel.newLoadedViewModel(null)) }
    }

    fun openLink(url: URL) {
        LibraryAnalytics.write(Event.create("Link Tap", mapOf("URL" to url.toString(), "Section" to tab.identifier)))
        controller?.openLink(url)
    }

    companion object {
        /**
         * Static adapter that takes the provider explicitly; the Unit result is returned as Any.
         */
        @JvmStatic
        fun openLinkIn(provider: News3000LayoutViewProvider, url: URL): Any = provider.openLink(url)
    }
}

class News3000Fragment : Fragment() {
    /**
     * Holds the external URL subscription; it is cleared when the view is destroyed.
     */
    private val disposeBag = CompositeDisposable()
    private var layoutViewProvider: News3000LayoutViewProvider? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws when the fragment was not created through newInstance with
        // TAB_KEY set.
        val tab = Gson().fromJson(requireArguments().getString(TAB_KEY), TabConfiguration::class.java)
        val provider = News3000LayoutViewProvider(this, tab).also { layoutViewProvider = it }
        val view = provider.createView(inflater, container)
        val openExternally = ArticleOrLinkFunction(1, this)
        // When createView built no controller, nothing is subscribed.
        provider.controller?.externalUrlOpenObservable?.subscribe { openExternally.invoke(it) }?.let(disposeBag::add)
        return view
    }

    override fun onResume() {
        super.onResume()
        layoutViewProvider?.controller?.viewDidAppear()
    }

    override fun onPause() {
        // viewDidDisappear clears the controller's own subscriptions, and the next resume builds
        // them again.
        layoutViewProvider?.controller?.viewDidDisappear()
        super.onPause()
    }

    override fun onDestroyView() {
        disposeBag.clear()
        layoutViewProvider = null
        super.onDestroyView()
    }

    companion object {
        private const val TAB_KEY = "TAB_KEY"
        private const val POSITION_KEY = "POSITION_KEY"

        @JvmStatic
        fun newInstance(tabConfiguration: TabConfiguration, position: Int): Fragment = News3000Fragment().apply {
            arguments = Bundle().apply {
                putString(TAB_KEY, Gson().toJson(tabConfiguration))
                putInt(POSITION_KEY, position)
            }
        }

        @JvmStatic
        fun openInExternalBrowser(fragment: News3000Fragment, url: URL): Any =
            fragment.context?.let { CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it) } ?: Unit
    }
}
