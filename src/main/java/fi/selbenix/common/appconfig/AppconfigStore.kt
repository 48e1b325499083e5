package fi.selbenix.common.appconfig

import android.content.SharedPreferences

/**
 * Keeps the last downloaded appconfig JSON in preferences, so the SDK starts with the previous
 * config when the network is down.
 */
class AppconfigStore<T : SdkConfig>(
    private val serializer: AppconfigSerializer<T>,
    private val preferences: SharedPreferences,
) {
    private var parsed: Pair<String, T?>? = null

    /** The stored config, or null when nothing valid has been stored yet. */
    val appconfig: T?
        @Synchronized get() {
            val json = preferences.getString(KEY_JSON, null) ?: return null
            parsed?.let { (cachedJson, config) -> if (cachedJson == json) return config }
            return serializer.parse(json).also { parsed = json to it }
        }

    /** Stores the JSON only if it parses; returns whether it did. */
    @Synchronized
    fun store(json: String): Boolean {
        val config = serializer.parse(json) ?: return false
        preferences.edit().putString(KEY_JSON, json).apply()
        parsed = json to config
        return true
    }

    private companion object {
        const val KEY_JSON = "appconfig-json"
    }
}
