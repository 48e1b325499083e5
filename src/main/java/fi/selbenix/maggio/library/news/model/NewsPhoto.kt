/*
 * Parcelable photo with a URL and an optional caption. writeToParcel writes the URL and then the
 * caption, and CREATOR reads them back in that same order.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable

data class NewsPhoto(
    val url: String = "",
    val caption: String? = null,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(caption)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NewsPhoto> {
            // A null URL read back becomes the empty string, which matches the default. A null
            // caption stays null.
            override fun createFromParcel(source: Parcel) = NewsPhoto(source.readString() ?: "", source.readString())
            override fun newArray(size: Int) = arrayOfNulls<NewsPhoto>(size)
        }
    }
}
