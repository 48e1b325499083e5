/*
 * A banner ad slot in a feed, 250 tall unless given.
 */
package fi.selbenix.maggio.library.news.banner

import fi.selbenix.maggio.library.news.NewsItem

data class NewsBannerAd(
    val slot: String? = null,
    val height: Int = 250,
) : NewsItem
