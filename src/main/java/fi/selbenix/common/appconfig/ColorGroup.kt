package fi.selbenix.common.appconfig

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

/**
 * A colour from the appconfig with an optional dark-theme variant, as "#RRGGBB" or "#AARRGGBB".
 */
data class ColorGroup(val color: String, val darkColor: String? = null) : Parcelable {
    /** The dark variant while the system is in night mode, otherwise the normal colour. */
    fun colorForCurrentTheme(context: Context): Int {
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        return Color.parseColor(if (night && darkColor != null) darkColor else color)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(color)
        parcel.writeString(darkColor)
    }

    companion object CREATOR : Parcelable.Creator<ColorGroup> {
        override fun createFromParcel(parcel: Parcel) = ColorGroup(parcel.readString()!!, parcel.readString())
        override fun newArray(size: Int) = arrayOfNulls<ColorGroup>(size)

        val defaultBackground: ColorGroup
            @JvmName("defaultBackgroundValue") get() = ColorGroup("#FFFFFF", "#121212")
        val defaultForeground: ColorGroup
            @JvmName("defaultForegroundValue") get() = ColorGroup("#000000", "#FFFFFF")

        @JvmStatic fun getDefaultBackground() = defaultBackground
        @JvmStatic fun getDefaultForeground() = defaultForeground
    }
}
