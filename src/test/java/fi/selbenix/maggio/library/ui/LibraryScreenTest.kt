package fi.selbenix.maggio.library.ui

import android.Manifest
import android.app.Application
import android.content.pm.ActivityInfo
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ui.tabbar.TabFragment
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StandaloneLauncher
import fi.selbenix.maggio.library.StandaloneState
import fi.selbenix.maggio.library.idleUntil
import fi.selbenix.maggio.library.withText
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.PhotoGalleryFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import fi.selbenix.stubs.backend.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The library screen against the stand-in backend, in the order a first launch meets it (one app
 * start, since the launcher and providers are process-wide): the privacy policy first and closed
 * after consent, the tabs and a switch to the latest editions with their buttons and covers, rotated
 * in place to four columns, and to search (also after its view is made again), a reselected tab
 * popping to its root, a gallery's orientation, the settings page from the top bar and closed, and
 * the development screen's script text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class LibraryScreenTest {
    /**
     * The first child fragment in the tab tagged "library_tab_<index>", or null while that tab is
     * missing or not added.
     */
    private fun tabContent(fm: FragmentManager, index: Int) =
        (fm.findFragmentByTag("library_tab_$index") as? TabFragment)?.takeIf { it.isAdded }?.childFragmentManager?.fragments?.firstOrNull()

    @Test
    fun libraryScreenAtFirstLaunch() {
        StandInBackend.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        StandaloneLauncher.start(app)
        idleUntil("app ready") { StandaloneLauncher.state.state.value == StandaloneState.State.Ready }

        val controller = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        val activity = controller.get()
        val fm = activity.supportFragmentManager
        // Runs posted work so the first-launch fragments, the privacy policy among them, are
        // added.
        shadowOf(Looper.getMainLooper()).idle()

        // Privacy policy: shown at first launch; the page's consent action stores consent and closes it.
        val policy = fm.findFragmentByTag("Privacy policy") as PrivacyPolicyFragment
        // The listener is a private field, read by reflection so that the command the policy page
        // would send can be fired. Renaming the field breaks this line.
        val listener = PrivacyPolicyFragment::class.java.getDeclaredField("mraidConsentListener")
            .apply { isAccessible = true }.get(policy) as MraidWebViewWrapper.Listener
        // Accepted consents are passed as one comma-separated value.
        listener.onMraidCommand("consent", mapOf("accepted" to "analytics,ads"))
        idleUntil("policy closed") { fm.findFragmentByTag("Privacy policy") == null }

        // Tabs from the app config, and a switch to the latest editions.
        val bar = activity.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
        val titles = (0 until bar.menu.size()).map { bar.menu.getItem(it).title.toString() }
        assertEquals(listOf("News", "Latest editions", "Search", "Sports", "My news"), titles)
        // Menu item ids match tab indices: id 1 is the tab tagged "library_tab_1".
        bar.selectedItemId = 1
        idleUntil("editions tab") { tabContent(fm, 1) is LatestEditionsFragment }
        val editions = tabContent(fm, 1) as LatestEditionsFragment
        val grid = editions.requireView().findViewById<RecyclerView>(R.id.m_latest_editions_recycler_view)
        // The adapter must have items and the grid must have laid out a row before child 0 exists.
        idleUntil("editions listed") { (grid.adapter?.itemCount ?: 0) > 0 && grid.childCount > 0 }
        val button = grid.getChildAt(0).findViewById<Button>(R.id.m_button)
        assertEquals("Download", button.text.toString())
        // The cover loads asynchronously. A null drawable or one with zero width means it has not
        // arrived yet.
        idleUntil("cover shown") { (grid.getChildAt(0).findViewById<ImageView>(R.id.m_image).drawable?.intrinsicWidth ?: 0) > 0 }
        // Rotation is handled in place: the same activity keeps the tab, and the grid gets four columns.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertSame(activity, controller.get())
        // The grid found before rotation is still the live one, because the activity was not
        // recreated.
        idleUntil("landscape grid") { (grid.layoutManager as GridLayoutManager).spanCount == 4 }
        bar.selectedItemId = 2
        idleUntil("search tab") { tabContent(fm, 2)?.view?.findViewById<android.view.View>(R.id.m_search_news_search_view) != null }
        // The search tab's view made again (detached and attached) still searches and lists the results.
        val searchTab = fm.findFragmentByTag("library_tab_2")!!
        // Detach then attach destroys the fragment's view and makes it again while keeping the
        // fragment.
        fm.beginTransaction().detach(searchTab).commitNow()
        fm.beginTransaction().attach(searchTab).commitNow()
        idleUntil("search view again") { tabContent(fm, 2)?.view?.findViewById<SearchView>(R.id.m_search_news_search_view) != null }
        // Passing true submits the query, not just sets the text.
        tabContent(fm, 2)!!.requireView().findViewById<SearchView>(R.id.m_search_news_search_view).setQuery("bridge", true)
        idleUntil("search results") { tabContent(fm, 2)!!.requireView().withText("City opens new harbour bridge") != null }

        // Reselecting a tab pops what was pushed on it, each time.
        bar.selectedItemId = 0
        val newsTab = fm.findFragmentByTag("library_tab_0") as TabFragment
        // Two rounds show that the pop works again after the first pop, not just once.
        repeat(2) {
            // Pushed with true onto the tab's back stack, giving the one entry checked below.
            newsTab.replaceFragment(Fragment(), true)
            newsTab.childFragmentManager.executePendingTransactions()
            assertEquals(1, newsTab.childFragmentManager.backStackEntryCount)
            bar.selectedItemId = 0
            assertEquals(0, newsTab.childFragmentManager.backStackEntryCount)
        }

        // A gallery opened from an article allows every orientation until it is left with back.
        Provider.newsArticleOpenerFactory.value!!.newArticleOpener()!!.openRemoteArticle(NewsArticle(publisherId = "a3"), NavigationSource.SectionFront("front")) {}
        idleUntil("gallery") { fm.fragments.any { it is PhotoGalleryFragment && it.isResumed } }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.requestedOrientation)
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil("gallery left") { fm.fragments.none { it is PhotoGalleryFragment } }
        // Leaving the gallery restores the portrait lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        // Settings from the top bar, closed with its close button.
        activity.findViewById<android.view.View>(R.id.m_appbar_settings_button).performClick()
        idleUntil("settings shown") { fm.findFragmentByTag("Settings")?.view != null }
        val settings = fm.findFragmentByTag("Settings") as SettingsPageFragment
        settings.requireView().findViewById<Button>(R.id.settings_close_button).performClick()
        idleUntil("settings closed") { fm.findFragmentByTag("Settings") == null }

        // Development screen: a text item's script output.
        val development = SettingsDevelopmentScreenFragment()
        Provider.fragmentPresenter.value!!.presentFragment(development, "Development")
        idleUntil("development screen") { development.isResumed }
        // The script's scriptOutput value is what the text item shows.
        assertEquals("library", development.textFromScript("scriptOutput = 'library'"))
        assertNotNull(Provider.static.userProfile.appConfig?.settingsDevelopmentScreenConfig)
        assertTrue(Provider.navigationCoordinator.value != null)
        // Consent was stored, so the policy has not come back after all the steps above.
        assertNull(fm.findFragmentByTag("Privacy policy"))
    }
}
