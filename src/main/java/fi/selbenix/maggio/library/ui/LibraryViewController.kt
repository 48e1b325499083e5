/*
 * Builds the library's tab screen from the tab configurations. The constructor filters and caps
 * the list into Tab objects whose index is the bottom bar item id, the item order and the fragment
 * tag suffix, so all three stay in step. A bar selection calls selectTab, which hides the previous
 * tab's fragment and shows or adds the new one in one transaction, then rebuilds the top bar and
 * reports the screen name. selectedTab is the state that back handling and scroll-to-top read.
 * Whoever owns the controller must call onDestroyView to undo what init registers.
 */
package fi.selbenix.maggio.library.ui

import android.content.res.ColorStateList
import android.view.Menu
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.Log
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.LibraryVisibilityTracker
import fi.selbenix.common.ui.tabbar.TabFragment
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragmentConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.rxjava.disposables.Disposable

/**
 * The library screen's tabs: one bottom bar item and one TabFragment per configured tab (a news
 * list, latest editions, search or settings), the top bar over them, and back handling (the tab's
 * own back stack, then the first tab, then leaving).
 */
class LibraryViewController(
    private val activity: AppCompatActivity,
    private val fragmentManager: FragmentManager,
    private val bottomNavigationView: BottomNavigationView,
    private val bottomTabBarConfiguration: BottomTabBarConfiguration,
    tabConfigurations: List<TabConfiguration>,
    private val tabGroups: List<TabGroupConfig>?,
    hasAssetIssues: Boolean,
) : LibraryPageScroller {
    /**
     * The id is the tab's position in tabs (from mapIndexed), so tabs.getOrNull(item.itemId) finds
     * the tab behind a bar item.
     */
    private class Tab(override val id: Int, val configuration: TabConfiguration) : ITab

    /**
     * When hasAssetIssues is false, configurations with mainProductTags are dropped; when it is
     * true, all are kept. Example: seven configurations, two with tags, hasAssetIssues false gives
     * five, take keeps all five, and their ids are 0 to 4.
     */
    private val tabs: List<Tab> = tabConfigurations
        .filter { hasAssetIssues || it.mainProductTags == null }
        .take(MAX_TABS)
        .mapIndexed { index, configuration -> Tab(index, configuration) }

    /**
     * Stays null until the first selectTab that gets past its saved-state check; handleBackPressed
     * and scrollCurrentPageToTop do nothing useful while it is null.
     */
    private var selectedTab: Tab? = null
    /**
     * Holds what manageMiniplayer returned, so onDestroyView can dispose it.
     */
    private var miniplayerDisposable: Disposable? = null
    /**
     * Read once when the controller is built; later profile changes are not seen by the search and
     * top bar code.
     */
    private val topBarConfig = Provider.static.userProfile.getUIConfiguration().topBarConfig

    /**
     * Enabled from the start and tied to the activity as lifecycle owner, so it goes away with the
     * activity even if onDestroyView is never called.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (!handleBackPressed()) {
                // Nothing left to close: let the activity finish.
                isEnabled = false
                // While disabled, the dispatcher skips this callback and passes the press to the
                // next one or to the activity's default. Without the disable, this call would come
                // straight back here and recurse. Re-enabling afterwards catches the next press
                // again.
                activity.onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }
    }

    /**
     * Keeps the shared visibility flag in line with the activity's started and stopped states.
     */
    private val visibilityObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            LibraryVisibilityTracker.isLibraryVisible = true
        }

        override fun onStop(owner: LifecycleOwner) {
            LibraryVisibilityTracker.isLibraryVisible = false
        }
    }

    init {
        // The menu and its listeners exist before any tab is selected.
        configureBottomBar()
        activity.onBackPressedDispatcher.addCallback(activity, backCallback)
        activity.lifecycle.addObserver(visibilityObserver)
        // The miniplayer is only managed when the activity's layout holds m_tabbar_content.
        activity.findViewById<ViewGroup?>(R.id.m_tabbar_content)?.let { miniplayerDisposable = manageMiniplayer(it) }
        // The first tab is selected directly, not through the bar listener. With an empty tabs
        // list no fragment is added.
        tabs.firstOrNull()?.let { selectTab(it) }
    }

    private fun configureBottomBar() {
        val menu = bottomNavigationView.menu
        // Clearing first keeps a repeated call from adding duplicate items.
        menu.clear()
        val assetPack = Provider.static.assetPackProvider.assetPack
        tabs.forEach { tab ->
            val item = menu.add(Menu.NONE, tab.id, tab.id, tab.configuration.title)
            val icon = tab.configuration.iconName?.let { assetPack?.getDrawable(it) }
            // An icon comes from the asset pack by iconName. When there is no name, no asset pack,
            // or no drawable is returned, the system agenda icon is used.
            item.setIcon(icon ?: activity.getDrawable(android.R.drawable.ic_menu_agenda))
        }
        // A single tab hides the bar.
        bottomNavigationView.visibility = if (tabs.size > 1) android.view.View.VISIBLE else android.view.View.GONE
        bottomNavigationView.labelVisibilityMode = if (bottomTabBarConfiguration.showLabels) {
            LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        } else {
            LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
        }
        bottomTabBarConfiguration.backgroundColor?.let {
            bottomNavigationView.setBackgroundColor(it.colorForCurrentTheme(activity))
        }
        val selected = bottomTabBarConfiguration.selectedColor?.colorForCurrentTheme(activity)
        val unselected = bottomTabBarConfiguration.unselectedColor?.colorForCurrentTheme(activity)
        // Tints are applied only when both colors are configured; only one of them is ignored.
        if (selected != null && unselected != null) {
            // A ColorStateList takes the first state set that matches, so checked items get the
            // selected color and the empty set catches every other item.
            val colors = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(selected, unselected)
            )
            bottomNavigationView.itemIconTintList = colors
            bottomNavigationView.itemTextColor = colors
        }
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            tabs.getOrNull(item.itemId)?.let { selectTab(it) }
            // Returning true lets the bar mark the item as checked, even for an id with no tab.
            true
        }
        bottomNavigationView.setOnNavigationItemReselectedListener { item ->
            // Tapping the current tab again returns it to its first page and scrolls that to the top.
            (fragmentManager.findFragmentByTag(tagFor(item.itemId)) as? TabFragment)?.popToRoot()
            scrollCurrentPageToTop()
        }
    }

    /** Selects the tab with the given title (case-insensitive) or identifier; unknown ones are ignored. */
    fun showTab(title: String) {
        // The first tab whose title matches ignoring case, or whose identifier matches exactly,
        // wins.
        val tab = tabs.firstOrNull {
            it.configuration.title.equals(title, ignoreCase = true) || it.configuration.identifier == title
        } ?: run {
            Log.warn("No tab titled $title")
            return
        }
        // If the bar already shows this id, setting it would not run the selection listener, so
        // the check below is still needed.
        if (bottomNavigationView.selectedItemId != tab.id) {
            // Selecting the item runs the listener, which switches the fragments.
            bottomNavigationView.selectedItemId = tab.id
        }
        // Covers cases where the bar and selectedTab disagree, such as an earlier selectTab that
        // returned before changing selectedTab.
        if (selectedTab !== tab) selectTab(tab)
    }

    private fun selectTab(tab: Tab) {
        // Committing after state is saved throws IllegalStateException. Returning here leaves
        // selectedTab unchanged, so a later call can try again.
        if (fragmentManager.isStateSaved || fragmentManager.isDestroyed) return
        val previous = selectedTab
        selectedTab = tab
        val transaction = fragmentManager.beginTransaction()
        // The previous fragment is hidden, not removed, so its state and its own back stack
        // survive the switch.
        previous?.let { old ->
            (fragmentManager.findFragmentByTag(tagFor(old.id)) as? TabFragment)?.let {
                transaction.hide(it)
                it.userVisibleHint = false
                it.onTabVisibilityChanged(false)
            }
        }
        // A tab visited before reuses its fragment; only the first visit creates one.
        val existing = fragmentManager.findFragmentByTag(tagFor(tab.id)) as? TabFragment
        if (existing != null) {
            transaction.show(existing)
            existing.userVisibleHint = true
            existing.onTabVisibilityChanged(true)
        } else {
            val content = contentFragment(tab)
            // Without content no fragment is added, yet selectedTab, the top bar and the screen
            // name still move to this tab.
            if (content != null) {
                transaction.add(R.id.m_library_tab_container, TabFragment.create(content, tab), tagFor(tab.id))
            }
        }
        // commit only schedules the transaction, so a fragment added here is not yet found as
        // added right after it.
        transaction.commit()
        configureTopBar(tab)
        Provider.static.screenTracker.currentScreenChanged(tab.configuration.title)
    }

    private fun contentFragment(tab: Tab): Fragment? {
        val configuration = tab.configuration
        return when {
            // The checks run in order, so a tab flagged both as news and as search becomes a news
            // tab.
            configuration.isNewsTab -> News3000Fragment.newInstance(configuration, tab.id)
            configuration.mainProductTags != null -> LatestEditionsFragment.newInstance(
                LatestEditionsFragmentConfig(configuration.title, configuration.mainProductTags.orEmpty()),
                tab.id
            )
            // The URL comes from the tab's own template, then the top bar search config, then an
            // empty string. The group name comes from the tab, then the first tab group, then the
            // tab title.
            configuration.isSearchTab -> SearchNewsFragment.create(
                configuration.searchUrlTemplate ?: topBarConfig?.searchConfig?.searchBaseUrlTemplate ?: "",
                configuration.tabGroupName ?: tabGroups?.firstOrNull()?.name ?: configuration.title
            )
            configuration.isSettingsTab -> SettingsPageFragment.newInstance()
            else -> {
                Log.warn("Tab ${configuration.title} has no known content")
                null
            }
        }
    }

    private fun configureTopBar(tab: Tab) {
        // Without the library root view the top bar is left as it is.
        val root = activity.findViewById<ViewGroup?>(R.id.m_library_root) ?: return
        val config = topBarConfig
        // The logo is used only when a logo position is configured and AppLogoProvider returns a
        // drawable; otherwise the tab title is shown.
        val titleMode = config?.logoPosition
            ?.takeIf { AppLogoProvider(config).appLogoDrawableForTopBarWithButtons != null }
            ?.let { TopBarTitleMode.Logo(it) }
            ?: TopBarTitleMode.Title(tab.configuration.title)
        // DEFAULT_BUTTONS is used when there is no top bar config or it has no buttons.
        setupTopBarInView(root, config, config?.buttons ?: DEFAULT_BUTTONS, titleMode)
    }

    override fun scrollCurrentPageToTop() {
        val tab = selectedTab ?: return
        val tabFragment = fragmentManager.findFragmentByTag(tagFor(tab.id)) as? TabFragment ?: return
        // Skipped while the tab's fragment is still waiting for its commit; only child fragments
        // implementing ScrollableFragment are reset.
        if (!tabFragment.isAdded) return
        tabFragment.childFragmentManager.fragments.forEach { (it as? ScrollableFragment)?.resetScroll() }
    }

    /** Presented fragments close first, then the tab's own back stack, then the first tab is selected. */
    fun handleBackPressed(): Boolean {
        // The fragment manager's own back stack is popped before anything inside the tab.
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
            return true
        }
        if (TabFragment.handleBackPressed(fragmentManager)) return true
        val first = tabs.firstOrNull()
        // The first tab comes first in the list, so showTab's title lookup finds it and not a
        // later tab with the same title.
        if (first != null && selectedTab !== first) {
            showTab(first.configuration.title)
            return true
        }
        // false makes backCallback pass the press on, so the activity can finish.
        return false
    }

    /**
     * Undoes what init registered, in any order; the disposable is cleared so a second call does
     * nothing to it.
     */
    fun onDestroyView() {
        miniplayerDisposable?.dispose()
        miniplayerDisposable = null
        backCallback.remove()
        activity.lifecycle.removeObserver(visibilityObserver)
        // Cleared here because removing the observer does not deliver onStop.
        LibraryVisibilityTracker.isLibraryVisible = false
    }

    private fun tagFor(id: Int) = "library_tab_$id"

    private companion object {
        /**
         * BottomNavigationView accepts at most five menu items and throws when more are added.
         */
        const val MAX_TABS = 5
        /**
         * Used when the top bar config lists no buttons.
         */
        val DEFAULT_BUTTONS = listOf(TopBarButtonIds.SEARCH, TopBarButtonIds.NOTIFICATIONS, TopBarButtonIds.SETTINGS)
    }
}
