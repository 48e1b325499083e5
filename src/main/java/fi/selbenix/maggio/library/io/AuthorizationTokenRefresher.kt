package fi.selbenix.maggio.library.io

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.maggio.library.UserProfile

/**
 * Who the user is for authorized data: the signed-in user's name, else this installation's
 * authorization identifier.
 */
class AuthorizationTokenRefresher(
    private val networking: AppdataNetworking,
    private val userProfile: UserProfile,
    private val appInstallIdentifier: () -> String,
) {
    fun userIdentity(): String = userProfile.userName?.let { "user:$it" } ?: "install:${appInstallIdentifier()}"
}
