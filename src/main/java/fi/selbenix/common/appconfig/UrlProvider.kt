package fi.selbenix.common.appconfig

import android.content.Context

/**
 * Builds the SDK's server URLs. The base URL comes from the system property
 * [BASE_URL_PROPERTY] (the same one the ad manager reads), so runs and tests point every SDK
 * endpoint at a local server; without it the production placeholder host is used.
 */
object UrlProvider {
    const val BASE_URL_PROPERTY = "TEST_RUNNER_SERVER_URL"
    private const val DEFAULT_BASE_URL = "https://appdata.example/"

    private var applicationIdentifier: String? = null

    @JvmStatic
    val baseUrl: String
        get() = (System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL).let { if (it.endsWith("/")) it else "$it/" }

    @JvmStatic
    fun configure(context: Context, applicationIdentifier: String) {
        this.applicationIdentifier = applicationIdentifier
    }

    /** The appconfig of the configured application; configure must run first. */
    @JvmStatic
    val appconfigUrl: String
        get() {
            val appId = checkNotNull(applicationIdentifier) { "UrlProvider.configure has not been called" }
            return "${baseUrl}appconfig/v1/android/$appId/appconfig.json"
        }
}
