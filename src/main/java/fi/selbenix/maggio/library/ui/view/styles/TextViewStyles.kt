package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface
import android.util.TypedValue
import android.widget.TextView
import fi.selbenix.common.appconfig.ColorGroup

fun TextView.applyStyle(style: TextViewStyle) {
    typeface = style.typeface
    // Size is in sp, so it follows the user's font scale setting.
    setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSizeSP)
    setTextColor(style.color(context))
}

/** Body texts of the library screens (settings rows, edition names) in the app's text color. */
fun bodyTextStyle(color: ColorGroup, textSizeSP: Float = 16f) = TextViewStyle({ Typeface.DEFAULT }, textSizeSP, color)
