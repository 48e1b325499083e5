package fi.selbenix.maggio.library.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig

/** A development screen row: its title, or for a text item the text that its script outputs. */
@Composable
internal fun ConfigListItemHeadline(item: SettingsDevelopmentScreenConfig.Item, fragment: SettingsDevelopmentScreenFragment) {
    // A text item without a script shows its title, as every other item does.
    val text = when (item) {
        is SettingsDevelopmentScreenConfig.Item.Text -> item.textScript?.let { fragment.textFromScript(it) } ?: item.title
        else -> item.title
    }
    Text(text = text)
}
