package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

// The app config's look of the library screen. Every field has a default so a missing JSON key
// reads as the default.

enum class AppLogoPosition { LEFT, CENTER }

/**
 * The two ways the library screen can navigate between its pages.
 */
enum class NavigationMode { WITH_BUTTONS, WITH_TABS }

enum class TopBarButtonAlignment { TOP, CENTER, BOTTOM }

data class TopBarButtonConfig(val colorGroup: ColorGroup? = null)

data class TopBarSearchConfig(
    val searchBaseUrlTemplate: String? = null,
    val searchColorGroup: ColorGroup? = null,
)

data class TopBarToggleButtonConfig(
    val selected: TopBarButtonConfig? = null,
    val unselected: TopBarButtonConfig? = null,
)

/**
 * Size 18 and the default foreground color are used when the config gives no title style.
 */
data class TopBarTitleConfig(
    val font: String = "",
    val size: Float = 18f,
    val colorGroup: ColorGroup = ColorGroup.defaultForeground,
)

/**
 * Every field is nullable. Null means the key was absent from the config, as distinct from a value
 * set to a default.
 */
data class TopBarConfig(
    /** Buttons shown on the library's top bar, by id (TopBarButtonIds). */
    val buttons: List<String>? = null,
    val navigationMode: NavigationMode? = null,
    val logoPosition: AppLogoPosition? = null,
    /** Asset pack file names of the logo, alone and with buttons beside it. */
    val logoFile: String? = null,
    val logoWithButtonsFile: String? = null,
    val logoWidth: Float? = null,
    val logoBarHeight: Int? = null,
    val logoBarButtonAlignment: TopBarButtonAlignment? = null,
    val backgroundColor: ColorGroup? = null,
    val backButtonColor: ColorGroup? = null,
    val titleConfig: TopBarTitleConfig? = null,
    val buttonWidth: Float? = null,
    val buttonSpacing: Float? = null,
    val settingsConfig: TopBarButtonConfig? = null,
    val notificationsConfig: TopBarButtonConfig? = null,
    val searchConfig: TopBarSearchConfig? = null,
    val shareArticleConfig: TopBarButtonConfig? = null,
    val bookmarkConfig: TopBarToggleButtonConfig? = null,
    val downloadsConfig: TopBarButtonConfig? = null,
)

/**
 * Labels show unless the config turns them off; the colors are null when absent.
 */
data class BottomTabBarConfiguration(
    val backgroundColor: ColorGroup? = null,
    val selectedColor: ColorGroup? = null,
    val unselectedColor: ColorGroup? = null,
    val showLabels: Boolean = true,
) {
    companion object {
        /**
         * The JvmStatic annotation lets Java call defaultConfig() without going through Companion.
         * The result equals a configuration built with no arguments.
         */
        @JvmStatic
        fun defaultConfig() = BottomTabBarConfiguration()
    }
}

/**
 * Background and text colors always have a value. Tint and status bar color may be absent; UIUtils
 * uses the background when the status bar color is missing.
 */
data class ColorConfiguration(
    val libraryBackgroundColor: ColorGroup = ColorGroup.defaultBackground,
    val textColor: ColorGroup = ColorGroup.defaultForeground,
    val libraryTintColor: ColorGroup? = null,
    val statusBarColor: ColorGroup? = null,
)
