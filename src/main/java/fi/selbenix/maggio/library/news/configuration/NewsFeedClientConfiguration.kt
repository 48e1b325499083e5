/*
 * Describes how a news feed is fetched: its URL, feed id, merge setup and whether to send a token.
 * authRefreshMode turns the raw authorization string and the token source into one of three modes.
 */
package fi.selbenix.maggio.library.news.configuration

import com.google.gson.annotations.SerializedName

data class NewsFeedClientConfiguration(
    val url: String = "",
    val feedId: String? = null,
    val authorization: String? = null,
    val tokenSource: AuthTokenSource? = null,
    val mergeConfig: NewsFeedMergeConfiguration? = null,
) {
    enum class AuthTokenSource {
        @SerializedName("richie") RICHIE_TOKEN,
        @SerializedName("oauth2-id") OAUTH2_ID,
        @SerializedName("oauth2-access") OAUTH2_ACCESS,
    }

    sealed class AuthRefreshMode {
        data object NoAuthorization : AuthRefreshMode()
        data class SendAuthorization(val source: AuthTokenSource) : AuthRefreshMode()
        data class SendAuthorizationNoHiddenRefresh(val source: AuthTokenSource) : AuthRefreshMode()
    }

    val authRefreshMode: AuthRefreshMode
        get() {
            // A missing token source means the richie token. Only the exact strings send and
            // send-no-hidden-refresh enable a header; null or any other value means none.
            val source = tokenSource ?: AuthTokenSource.RICHIE_TOKEN
            return when (authorization) {
                "send" -> AuthRefreshMode.SendAuthorization(source)
                "send-no-hidden-refresh" -> AuthRefreshMode.SendAuthorizationNoHiddenRefresh(source)
                else -> AuthRefreshMode.NoAuthorization
            }
        }
}

data class NewsFeedMergeConfiguration(
    val tabIds: List<String> = emptyList(),
    val mergeFunctionAsset: String = "",
)
