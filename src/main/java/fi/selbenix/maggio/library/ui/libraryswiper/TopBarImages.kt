/*
 * Maps top bar button ids to platform drawables and finds the logo drawables in the asset pack.
 * Ids that have no icon give null, and so does a missing logo file or asset pack. The logo
 * properties are computed on each read, so each access asks the asset pack again.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.TopBarButtonIds
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/** Icons of the top bar buttons; the platform's icons stand for the app's own. */
class TabBarButtonImagesProvider(private val config: TopBarConfig?) {
    fun drawableForButtonId(buttonId: String): Drawable? {
        // System resources are enough because each id below comes from android.R.
        val resources = Resources.getSystem()
        val id = when (buttonId) {
            TopBarButtonIds.SEARCH -> android.R.drawable.ic_menu_search
            TopBarButtonIds.SETTINGS -> android.R.drawable.ic_menu_preferences
            TopBarButtonIds.NOTIFICATIONS -> android.R.drawable.ic_popup_reminder
            TopBarButtonIds.SHARE -> android.R.drawable.ic_menu_share
            TopBarButtonIds.DOWNLOADS -> android.R.drawable.stat_sys_download_done
            else -> return null
        }
        return ResourcesCompat.getDrawable(resources, id, null)
    }

    /**
     * Only BOOKMARK depends on isActive and on the passed resources. Any other id goes to
     * drawableForButtonId, which uses the system resources.
     */
    fun drawableForToggleButtonId(buttonId: String, isActive: Boolean, resources: Resources): Drawable? {
        if (buttonId != TopBarButtonIds.BOOKMARK) return drawableForButtonId(buttonId)
        val id = if (isActive) android.R.drawable.star_big_on else android.R.drawable.star_big_off
        return ResourcesCompat.getDrawable(resources, id, null)
    }
}

/** The app logo from the asset pack, as the top bar config names it; null without one. */
class AppLogoProvider(private val config: TopBarConfig?) {
    val appLogoDrawable: Drawable?
        get() = drawable(config?.logoFile)

    val appLogoDrawableForTopBarWithButtons: Drawable?
        get() = drawable(config?.logoWithButtonsFile) ?: appLogoDrawable

    /**
     * Null when no file name is configured or no asset pack is loaded.
     */
    private fun drawable(fileName: String?): Drawable? =
        fileName?.let { Provider.static.assetPackProvider.assetPack?.getDrawable(it) }
}
