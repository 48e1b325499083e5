/*
 * Declares immutable value types for the sections of AppConfig. Every constructor parameter has a
 * default, so Kotlin also generates a no-argument constructor for each type, and any field left
 * unset keeps its default.
 */
package fi.selbenix.maggio.library.io.model


data class AssetPackConfig(val manifestUrl: String = "")

data class InAppUpdateConfig(
    val minimumVersionCode: Long = 0,
    val storeUrl: String? = null,
)

data class ShowOnLaunchConfiguration(
    val htmlFile: String = "",
    val condition: String = "always",
    val identifier: String = "",
)

data class PaywallConfiguration(
    val iapProducts: IapProducts? = null,
    val newsPaywallMeterConfig: NewsPaywallMeterConfig? = null,
)

data class IapProducts(
    val subscriptionProducts: List<IapProduct>? = null,
)

data class IapProduct(val identifier: String = "")

data class NewsPaywallMeterConfig(
    val freeArticleCount: Int = 0,
    val periodDays: Int = 30,
    val entitlements: List<String>? = null,
)

/**
 * PrivacyPolicyConsent compares version with the stored accepted version, so raising it makes
 * consent needed again. When only external consent exists, consentKeys are reported as accepted.
 */
data class PrivacyPolicyConfiguration(
    val fileName: String = "",
    val version: Int = 1,
    val consentKeys: List<String>? = null,
)

/**
 * PrivacyPolicyConsent looks up consentPreferenceKey in the app's default preferences file to
 * detect consent given through an external tool.
 */
data class ExternalCmpConfig(
    val consentPreferenceKey: String = "IABTCF_TCString",
)

data class ReviewPromptConfig(
    val launchCount: Int = 5,
    val daysBetweenPrompts: Int = 90,
)

data class BookshelfListConfig(
    val baseUrl: String = "",
    val listIds: Map<String, String> = emptyMap(),
)

data class BooksConfig(
    val fonts: Map<String, String>? = null,
    val colors: Map<String, String>? = null,
)

/**
 * OAuth2LoginManager uses these values to build the authorization URL and the token requests. The
 * scope defaults to openid.
 */
data class OAuth2Config(
    val clientId: String = "",
    val authorizationEndpoint: String = "",
    val tokenEndpoint: String = "",
    val redirectUri: String = "",
    val scope: String = "openid",
    val editionsDownloadToken: String = "",
)

data class AppConfigAlert(
    val id: String = "",
    val title: String? = null,
    val message: String? = null,
    val buttonTitle: String? = null,
    val url: String? = null,
)
