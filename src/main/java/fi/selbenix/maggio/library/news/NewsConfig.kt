package fi.selbenix.maggio.library.news

/** The app config's "newsConfig" object. */
data class NewsConfig(
    val sectionBaseUrl: String? = null,
    val universalLinkParserJs: String? = null,
    val feedFilterFunctionJs: String? = null,
    val remoteArticlesConfig: RemoteArticlesConfig? = null,
)

/** Where whole articles are downloaded from: <remoteArticlesDownloadBaseUrl><publisher id>. */
data class RemoteArticlesConfig(
    val remoteArticlesDownloadBaseUrl: String? = null,
)
