package fi.selbenix.maggio.library.ui.view

/** Scrolls the page of the selected library tab back to its top. */
fun interface LibraryPageScroller {
    /**
     * As a fun interface, it can be given as a lambda.
     */
    fun scrollCurrentPageToTop()
}
