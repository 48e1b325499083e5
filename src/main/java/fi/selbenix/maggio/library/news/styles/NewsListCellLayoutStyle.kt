package fi.selbenix.maggio.library.news.styles

import com.google.gson.annotations.SerializedName

/** How a feed lists an article: NONE hides it from the list (it can still be opened). */
enum class NewsListCellLayoutStyle {
    @SerializedName("default") DEFAULT,
    @SerializedName("large") LARGE,
    @SerializedName("small") SMALL,
    @SerializedName("none") NONE,
}
