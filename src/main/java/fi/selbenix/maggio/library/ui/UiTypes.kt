package fi.selbenix.maggio.library.ui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import java.util.WeakHashMap

/** A tab page that can be scrolled back to its start, e.g. when its tab is tapped again. */
interface ScrollableFragment {
    fun resetScroll()
}

/** A tab page that tells whether it shows the given tab configuration, and at which position. */
interface TabConfigEquality {
    val position: Int
    fun matches(tabConfiguration: TabConfiguration): Boolean
}

/** Where a navigation (article, section, link) was started from; analytics read [name]. */
sealed class NavigationSource(val name: String) {
    object UniversalLink : NavigationSource("UniversalLink")
    object PushNotification : NavigationSource("PushNotification")
    /**
     * The section's own name becomes the analytics name, so each section front reports separately
     * rather than under one fixed label.
     */
    data class SectionFront(val sectionName: String) : NavigationSource(sectionName)
}

/** What the top bar shows in its title area. */
sealed class TopBarTitleMode {
    data class Logo(val logoPosition: AppLogoPosition) : TopBarTitleMode()
    data class Title(val title: String) : TopBarTitleMode()
    object Back : TopBarTitleMode()
    object Hidden : TopBarTitleMode()
}

/**
 * Button ids as the top bar config's buttons list names them; a string not listed here matches no
 * button.
 */
object TopBarButtonIds {
    const val SEARCH = "Search"
    const val NOTIFICATIONS = "Notifications"
    const val SETTINGS = "Settings"
    const val SHARE = "Share"
    const val BOOKMARK = "Bookmark"
    const val DOWNLOADS = "Downloads"

    /** Bookmark is the only button drawn differently when on. */
    fun isToggleButton(buttonId: String): Boolean = buttonId == BOOKMARK
}

/** Inflated bindings kept per container, weakly so a destroyed top bar drops its binding. */
internal object BindingCache {
    /**
     * Keys are held weakly, so an entry lasts only while something else still references its
     * container.
     */
    val miniplayer = WeakHashMap<ViewGroup, BooklibraryuiMiniplayerBinding>()
}
