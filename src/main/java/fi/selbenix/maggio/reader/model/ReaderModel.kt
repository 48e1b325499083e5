package fi.selbenix.maggio.reader.model

import android.content.Context
import android.content.res.Configuration

/** A page's size in points. */
data class Size(val width: Float, val height: Float)

/**
 * Content variants of an edition, best first: tablets prefer the tablet layout and fall back to
 * the phone one, phones the other way round.
 */
object VariantConfigurator {
    const val TABLET = "tablet"
    const val PHONE = "phone"

    @JvmStatic
    fun buildPrioritizedSupportedVariantsList(context: Context): List<String> {
        val configuration: Configuration = context.resources.configuration
        // smallestScreenWidthDp does not change with rotation, so a device gets the same order in
        // both orientations.
        return if (configuration.smallestScreenWidthDp >= 600) listOf(TABLET, PHONE) else listOf(PHONE, TABLET)
    }
}
