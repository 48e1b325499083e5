/*
 * Models tab and tab group settings, plus a development-screen item list read from JSON with Gson.
 * A tab's role comes from its type string; a tab with no type but a news feed configuration is
 * also treated as news. Development-screen items are either buttons or texts, and a custom
 * deserializer chooses between them.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import java.lang.reflect.Type as JType

data class TabConfiguration(
    val identifier: String = "",
    val title: String = "",
    val type: String? = null,
    val iconName: String? = null,
    val mainProductTags: List<String>? = null,
    val searchUrlTemplate: String? = null,
    val tabGroupName: String? = null,
    val newsFeedConfig: NewsFeedClientConfiguration? = null,
) {
    val isNewsTab: Boolean
        get() = type == "news" || (type == null && newsFeedConfig != null)

    val isSearchTab: Boolean
        get() = type == "search"

    val isSettingsTab: Boolean
        get() = type == "settings"
}

data class TabGroupConfig(
    val name: String = "",
    val type: TabGroupConfig.Type? = null,
    val searchFeedId: String? = null,
    val feedMergeFunctionAsset: String? = null,
    val feedMergeFunctionFeedIdentifier: String? = null,
) {
    enum class Type { TABS, EDITABLE_FEED }
}

class TabGroupConfigProvider(private val tabGroups: List<TabGroupConfig>) {
    /**
     * Group names are non-null, so a null name never matches and returns null. With duplicate
     * names, the first group wins.
     */
    fun getGroupConfig(name: String?): TabGroupConfig? = tabGroups.firstOrNull { it.name == name }
}

data class SettingsDevelopmentScreenConfig(val items: List<Item> = emptyList()) {
    /**
     * The annotation makes Gson use ItemDeserializer wherever an Item is read.
     */
    @JsonAdapter(ItemDeserializer::class)
    sealed class Item {
        abstract val title: String

        class Button(override val title: String, val script: String) : Item()

        class Text(override val title: String, val textScript: String?) : Item()
    }

    class ItemDeserializer : JsonDeserializer<Item> {
        /**
         * Only a type of "button" yields a Button, and its missing script becomes "". Any other or
         * missing type yields a Text that keeps a null script. A missing title becomes "".
         */
        override fun deserialize(json: JsonElement, typeOfT: JType, context: JsonDeserializationContext): Item {
            val obj = json.asJsonObject
            val title = obj.get("title")?.asString ?: ""
            // takeIf drops a JSON null so asString is only called on a real value.
            val script = obj.get("script")?.takeIf { !it.isJsonNull }?.asString
            return if (obj.get("type")?.asString == "button") {
                Item.Button(title, script ?: "")
            } else {
                Item.Text(title, script)
            }
        }
    }
}
