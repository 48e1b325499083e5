package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.editions.EditionsStandalone

/** A pull on the editions list starts an editions update; the spinner follows the update cycle. */
internal fun refreshEditionsBlock(
    editionsStandalone: EditionsStandalone,
    controller: RefreshableEditionsContainerController,
) {
    controller.swipeRefreshLayout.isRefreshing = true
    editionsStandalone.updateFeed()
}

/**
 * Receives the editions update state, so the spinner turned on by a pull is cleared when the
 * update ends.
 */
internal fun refreshEditionsOnUpdate(controller: RefreshableEditionsContainerController, updating: Boolean) {
    controller.swipeRefreshLayout.isRefreshing = updating
}
