/*
 * Holds an appconfig colour pair, picks the one for the current light or dark theme, and travels
 * between components as a Parcelable. The strings are parsed on each access, so a malformed one
 * throws only when it is used.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

/** An appconfig colour ("#RRGGBB") with an optional dark-theme variant. */
data class ColorGroup(val color: String, val darkColor: String? = null) : Parcelable {
    val light: Int
        get() = Color.parseColor(color)

    fun colorForCurrentTheme(context: Context?): Int {
        // A null context or a non-night mode uses the light colour. Night mode without a dark
        // colour also falls back to the light colour.
        val night = context != null && context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        return if (night && darkColor != null) Color.parseColor(darkColor) else light
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match createFromParcel: colour first, then dark colour.
        parcel.writeString(color)
        parcel.writeString(darkColor)
    }

    companion object CREATOR : Parcelable.Creator<ColorGroup> {
        override fun createFromParcel(parcel: Parcel) = ColorGroup(parcel.readString()!!, parcel.readString())
        override fun newArray(size: Int) = arrayOfNulls<ColorGroup>(size)

        val defaultBackground: ColorGroup
            /**
             * JvmName keeps these property getters from clashing with getDefaultBackground and
             * getDefaultForeground below. Each access builds a new instance.
             */
            @JvmName("defaultBackgroundValue") get() = ColorGroup("#FFFFFF", "#121212")
        val defaultForeground: ColorGroup
            @JvmName("defaultForegroundValue") get() = ColorGroup("#000000", "#FFFFFF")

        fun getDefaultBackground() = defaultBackground
        fun getDefaultForeground() = defaultForeground
    }
}
