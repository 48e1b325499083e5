package fi.selbenix.maggio.library.ui

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Signs the user out of the OAuth2 login and drops the entitlements token. An internal logout (the
 * server rejected the token) is not the user's action, so it writes no analytics event.
 */
class LogOutInteractor {
    fun logOut(internalLogout: Boolean = false) {
        // Without the async provider nothing happens, not even clearing the signed-in flag.
        val asyncProvider = Provider.async ?: return
        asyncProvider.oauth2LoginManager?.logOut()
        asyncProvider.entitlementsProvider?.logOut()
        // The signed-in flag is cleared for both kinds of logout.
        LibraryAnalytics.setSignedIn(false)
        if (!internalLogout) {
            LibraryAnalytics.write(Event.create("Log Out"))
        }
    }
}
