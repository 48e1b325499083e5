/*
 * Plain optional news settings: a section base URL, link-parser and feed-filter script sources,
 * and a remote article download base URL.
 */
package fi.selbenix.maggio.library.news

data class NewsConfig(
    val sectionBaseUrl: String? = null,
    val universalLinkParserJs: String? = null,
    val feedFilterFunctionJs: String? = null,
    val remoteArticlesConfig: RemoteArticlesConfig? = null,
)

data class RemoteArticlesConfig(
    val remoteArticlesDownloadBaseUrl: String? = null,
)
