package fi.selbenix.maggio.library.news

import android.Manifest
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.ads.AdView
import fi.selbenix.common.ui.tabbar.TabFragment
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.StandaloneLauncher
import fi.selbenix.maggio.library.StandaloneState
import fi.selbenix.maggio.library.idleUntil
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubs.backend.Routes
import fi.selbenix.stubs.backend.StandInBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The news features that the stand-in app config turns on, in the app as it starts (one app start): the
 * front feed with the feed script's fetched article and the front-1 slot ad, whose display event
 * reaches the ad server once the app leaves the screen, and the local feed tab with the merged feed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class NewsConfigTest {
    /**
     * The first child fragment's view inside the tab tagged "library_tab_<index>", or null while
     * that tab is missing or not added, so idleUntil can poll it before the tab exists.
     */
    private fun tabView(fm: FragmentManager, index: Int): View? =
        (fm.findFragmentByTag("library_tab_$index") as? TabFragment)?.takeIf { it.isAdded }?.childFragmentManager?.fragments?.firstOrNull()?.view

    /**
     * Returns the view and all its descendants, depth first. A null view gives an empty list.
     */
    private fun views(view: View?): List<View> =
        listOfNotNull(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View?) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun frontFeedScriptAndAdThenLocalFeedTab() {
        StandInBackend.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // The manifest's androidx.startup provider, which a device runs before the app starts: the process lifecycle.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        StandaloneLauncher.start(app)
        // The activity is built only after the launcher is Ready, so the tabs come from the loaded
        // app config.
        idleUntil("app ready") { StandaloneLauncher.state.state.value == StandaloneState.State.Ready }
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        val fm = library.get().supportFragmentManager

        // Feed script: the front feed holds the article that its fetch found by search.
        idleUntil("fetched article in the front feed") { "Ski season opens early" in texts(tabView(fm, 0)) }
        // Slot ad: the front feed's front-1 banner shows the stand-in's placeholder ad.
        idleUntil("placeholder ad") { views(tabView(fm, 0)).any { it is AdView } }

        // Local feed: the "My news" tab merges the front and sports feeds.
        library.get().findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar).selectedItemId = 4
        // Tab index 4 is the item id selected above. Both titles must appear, one from the front
        // feed and one from the sports feed.
        idleUntil("merged feed") { texts(tabView(fm, 4)).containsAll(listOf("City opens new harbour bridge", "Marathon route announced")) }

        // The ad's display event is uploaded when the app goes to the background.
        library.pause().stop()
        idleUntil("display event at the ad server") {
            synchronized(Routes.adEvents) { Routes.adEvents.any { it.asJsonObject["name"].toString() == """["usage","slot-ads","display"]""" } }
        }
    }
}
