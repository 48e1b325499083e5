/*
 * Bundles a typeface that is created only on first use, a text size in sp, and a color group whose
 * color is resolved for the current theme from a context.
 */
package fi.selbenix.maggio.library.ui.view.styles

import android.content.Context
import android.graphics.Typeface

import fi.selbenix.common.appconfig.ColorGroup

public class TextViewStyle(public val typefaceFactory: () -> Typeface, public val textSizeSP: Float, public val color: ColorGroup) {
    public val typeface: Typeface by lazy(typefaceFactory)

    public fun color(context: Context): Int = color.colorForCurrentTheme(context)
}
