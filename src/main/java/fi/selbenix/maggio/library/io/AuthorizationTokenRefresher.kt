/*
 * Builds an identity string for the current user: "user:" plus the profile user name when one is
 * set, otherwise "install:" plus the install identifier.
 */
package fi.selbenix.maggio.library.io

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.maggio.library.UserProfile

class AuthorizationTokenRefresher(
    private val networking: AppdataNetworking,
    private val userProfile: UserProfile,
    private val appInstallIdentifier: () -> String,
) {
    fun userIdentity(): String = userProfile.userName?.let { "user:$it" } ?: "install:${appInstallIdentifier()}"
}
