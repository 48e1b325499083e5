/*
 * Builds the bookmarks provider so that each identity lookup asks the token refresher again rather
 * than keeping a copied value.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher

/** Whose edition bookmarks the reader shows: the signed-in user's, else this installation's. */
class BookmarksProvider(val userIdentity: () -> String)

object BookmarksSetup {
    /**
     * Only tokenRefresher is used; the other parameters are accepted and ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    fun configureBookmarks(
        context: Context,
        userProfile: UserProfile,
        tokenRefresher: AuthorizationTokenRefresher,
        networking: AppdataNetworking,
    ) = BookmarksProvider { tokenRefresher.userIdentity() }
}
