package fi.selbenix.common.appconfig

import com.google.gson.JsonParseException
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration

/** What every SDK's appconfig carries: the Richie app id that the ad manager is created with. */
interface SdkConfig {
    val richieAppId: String?
}

/** Parses one kind of appconfig JSON with the default Gson. */
class AppconfigSerializer<T : SdkConfig>(private val type: Class<T>) {
    fun parse(json: String): T? = try {
        GsonProvider.defaultGson.fromJson(json, type)
    } catch (e: JsonParseException) {
        Log.error("Invalid appconfig", e)
        null
    }
}

/** The appconfig of the ads SDK. */
data class AdsConfig(override val richieAppId: String? = null) : SdkConfig {
    companion object {
        fun serializer() = AppconfigSerializer(AdsConfig::class.java)
    }
}

/** The appconfig of the editions SDK: catalogue, reader and analytics settings. */
data class EditionsConfig(
    override val richieAppId: String? = null,
    val editionsIssueListUrlTemplate: String? = null,
    val editionsOrgs: List<String>? = null,
    val editionsIssueMetadataUrl: String? = null,
    val epaperAdPlacementMode: String? = null,
    val enableCrosswords: Boolean? = null,
    val crosswordsInteractiveRemindersLimit: Int? = null,
    val enableEditionsReader: Boolean? = null,
    val analyticsConfig: HttpAnalyticsConfiguration? = null,
    val analyticsIncludePageviewDuration: Boolean? = null,
) : SdkConfig {
    companion object {
        fun serializer() = AppconfigSerializer(EditionsConfig::class.java)
    }
}
