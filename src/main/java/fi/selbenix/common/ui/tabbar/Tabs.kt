package fi.selbenix.common.ui.tabbar

/** A fragment shown in a tab hears when its tab is shown or hidden. */
interface TabVisibility {
    fun onTabVisibilityChanged(visible: Boolean)
}

interface ITab {
    val id: Int
}

/** Whether the library screen is in front; the library activity sets it on resume and pause. */
object LibraryVisibilityTracker {
    /**
     * Volatile, so a reader on another thread sees the latest value set by the activity.
     */
    @JvmStatic
    @Volatile
    var isLibraryVisible: Boolean = false
}
