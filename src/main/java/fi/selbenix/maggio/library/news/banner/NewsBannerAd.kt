package fi.selbenix.maggio.library.news.banner

import fi.selbenix.maggio.library.news.NewsItem

/** An ad slot in a news feed, filled by the banner ad providers under the name of its slot. */
data class NewsBannerAd(
    val slot: String? = null,
    val height: Int = 250,
) : NewsItem
