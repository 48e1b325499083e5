/*
 * Layout choices for a news list cell, read from JSON by their lowercase names.
 */
package fi.selbenix.maggio.library.news.styles

import com.google.gson.annotations.SerializedName

enum class NewsListCellLayoutStyle {
    @SerializedName("default") DEFAULT,
    @SerializedName("large") LARGE,
    @SerializedName("small") SMALL,
    @SerializedName("none") NONE,
}
