package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.editions.Editions

/** Marks whether the editions' initialization has finished before the library uses them. */
class EditionsInitToken private constructor(val isCompleted: Boolean) {
    companion object {
        @JvmStatic
        fun completed() = EditionsInitToken(true)
    }
}

/** The editions SDK instance that the book library reads books from, and where its events go. */
class EditionsBooksContext(
    val editions: Editions,
    val token: EditionsInitToken,
    val analyticsListener: EditionsEventLogger,
)
