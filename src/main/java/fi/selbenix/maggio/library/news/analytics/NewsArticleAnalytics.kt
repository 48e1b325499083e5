/*
 * Builds analytics parameter maps: per-article id, UUID, title and section from article JSON, and
 * general consent keys and sign-in state.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

/**
 * Title and section are left out rather than sent as null; the UUID falls back to the name-based
 * one.
 */
fun analyticsParametersFromArticleFeedArticle(article: NewsArticleFeedArticle): Map<String, Any> =
    listOfNotNull(
        "ArticleId" to article.publisherId,
        "ArticleUUID" to article.uuid().toString(),
        article.title?.let { "ArticleTitle" to it },
        article.section?.let { "ArticleSection" to it },
    ).toMap()

class NewsArticleAnalyticsDataAggregator(
    endpointTokenGateway: TokenGateway,
    private val privacyPolicyConsentInterface: PrivacyPolicyConsentInterface?,
    private val entitlementsProvider: EntitlementsProvider?,
) {
    // Signed in means a token is present, so a missing provider reads as not signed in; missing
    // consent data maps to null.
    fun analyticsData(): Map<String, Any?> = mapOf(
        "consentKeys" to privacyPolicyConsentInterface?.acceptedKeys?.toList(),
        "signedIn" to (entitlementsProvider?.jwt != null),
    )
}
