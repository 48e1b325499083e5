/*
 * Defines the feed item models and turns feed JSON into a NewsFeed. The parser reads the root's
 * articles array, building a NewsBannerAd for entries typed banner and a NewsArticle otherwise,
 * plus the hash, section and asset fields. Articles derive a date from an ISO instant string and a
 * stable UUID from their ids.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import java.util.UUID

/**
 * Marker type implemented by both articles and banner ads.
 */
interface NewsItem

data class NewsFeedSection(
    val name: String? = null,
    val title: String? = null,
)

data class NewsArticle(
    @SerializedName("id") val publisherId: String = "",
    val uuid: String? = null,
    val title: String? = null,
    val summary: String? = null,
    @SerializedName("image") val imageUrl: String? = null,
    @SerializedName("date") val dateString: String? = null,
    @SerializedName("hash") val contentHash: String? = null,
    @SerializedName("url") val shareUrl: String? = null,
    @SerializedName("style") val listLayoutStyleType: NewsListCellLayoutStyle = NewsListCellLayoutStyle.DEFAULT,
    val children: List<NewsArticle>? = null,
    @SerializedName("gallery") val photoGallery: List<NewsPhoto>? = null,
) : NewsItem {
    /**
     * Skipped by Gson, so it stays null after parsing until assigned.
     */
    @Transient
    var sourceFeedUrl: String? = null

    /**
     * Parsed on each access; any text that is not an ISO instant, such as a date without a zone,
     * gives null.
     */
    val date: Date?
        get() = dateString?.let { runCatching { Date.from(java.time.Instant.parse(it)) }.getOrNull() }

    /**
     * Without a uuid string, builds a name-based UUID from the publisher id, so the same id always
     * maps to the same UUID. A malformed uuid string throws.
     */
    fun uuid(): UUID = uuid?.let { UUID.fromString(it) } ?: UUID.nameUUIDFromBytes(publisherId.toByteArray())
}

object NewsFeedParser {
    private val gson = Gson()

    fun emptyFeed(): NewsFeed = NewsFeed(items = emptyList())

    fun parseNewsFeed(json: String?): NewsFeed {
        // A null input parses as an empty object, giving a feed with no items; JSON that is not an
        // object throws.
        val root = JsonParser.parseString(json ?: "{}").asJsonObject
        val items = root.getAsJsonArray("articles")?.map { element ->
            val obj = element.asJsonObject
            if (obj.get("type")?.asString == "banner") gson.fromJson(obj, NewsBannerAd::class.java)
            else gson.fromJson(obj, NewsArticle::class.java)
        } ?: emptyList()
        // Without a hash field, the raw string's hashCode is used, so any change in the text
        // changes it; a null input gives 0.
        return NewsFeed(
            contentHash = root.get("hash")?.asString ?: json.hashCode().toString(),
            items = items,
            section = root.getAsJsonObject("section")?.let { gson.fromJson(it, NewsFeedSection::class.java) },
            asset = root.get("asset")?.asString,
        )
    }
}

/**
 * Closes the input stream after copying; the output stream is left open.
 */
internal fun InputStream.download(out: OutputStream) {
    use { it.copyTo(out) }
}
