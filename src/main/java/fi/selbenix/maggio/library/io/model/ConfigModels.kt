package fi.selbenix.maggio.library.io.model

/*
 * Parts of the app config JSON (see AppConfig). All parameters have defaults so Gson builds them
 * through the no-argument constructor and absent fields keep their defaults.
 */

/** The asset pack (HTML, fonts, images) that the app config names; manifestUrl is relative to the config URL or absolute. */
data class AssetPackConfig(val manifestUrl: String = "")

data class InAppUpdateConfig(
    /** Installed versions below this code are asked to update. */
    val minimumVersionCode: Long = 0,
    val storeUrl: String? = null,
)

/** An asset pack HTML view shown at launch; `condition` is "always", "notSignedIn" or "noEntitlements". */
data class ShowOnLaunchConfiguration(
    val htmlFile: String = "",
    val condition: String = "always",
    /** Shown at most once per identifier. */
    val identifier: String = "",
)

data class PaywallConfiguration(
    val iapProducts: IapProducts? = null,
    val newsPaywallMeterConfig: NewsPaywallMeterConfig? = null,
)

data class IapProducts(
    val subscriptionProducts: List<IapProduct>? = null,
)

data class IapProduct(
    val identifier: String = "",
    /** The entitlement a valid purchase of this product gives. */
    val entitlement: String? = null,
)

/** Metered paywall: this many free articles per period before the paywall shows. */
data class NewsPaywallMeterConfig(
    val freeArticleCount: Int = 0,
    val periodDays: Int = 30,
    /** Articles are free for users holding any of these entitlements; none listed means any entitlement. */
    val entitlements: List<String>? = null,
)

data class PrivacyPolicyConfiguration(
    /** Asset pack HTML file of the policy. */
    val fileName: String = "",
    /** Raising the version asks for consent again. */
    val version: Int = 1,
    val consentKeys: List<String>? = null,
)

/** An external consent platform; when set its stored consent string counts as the consent. */
data class ExternalCmpConfig(
    val consentPreferenceKey: String = "IABTCF_TCString",
)

data class ReviewPromptConfig(
    /** Launches before the first prompt. */
    val launchCount: Int = 5,
    /** Days between prompts. */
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

data class OAuth2Config(
    val clientId: String = "",
    val authorizationEndpoint: String = "",
    val tokenEndpoint: String = "",
    val redirectUri: String = "",
    val scope: String = "openid",
    /** Endpoint that turns an access token into an editions download token. */
    val editionsDownloadToken: String = "",
)

/** A message shown once per id on the library screen. */
data class AppConfigAlert(
    val id: String = "",
    val title: String? = null,
    val message: String? = null,
    val buttonTitle: String? = null,
    val url: String? = null,
)
