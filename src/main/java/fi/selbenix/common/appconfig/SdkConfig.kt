/*
 * Describes the SDK's appconfig shapes and turns JSON into them through one shared Gson instance.
 * It also builds the server URLs from a base that a system property can override. UrlProvider
 * holds the application identifier set by configure, and appconfigUrl needs it.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParseException
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration

interface SdkConfig {
    val richieAppId: String?
}

class AppconfigSerializer<T : SdkConfig>(private val type: Class<T>) {
    /**
     * In Gson, malformed JSON or wrong types raise a JsonParseException subclass, which is logged
     * and turned into null for the store to reject.
     */
    fun parse(json: String): T? = try {
        GsonProvider.defaultGson.fromJson(json, type)
    } catch (e: JsonParseException) {
        Log.error("Invalid appconfig", e)
        null
    }
}

data class AdsConfig(override val richieAppId: String? = null) : SdkConfig {
    companion object {
        fun serializer() = AppconfigSerializer(AdsConfig::class.java)
    }
}

/**
 * Every field is nullable, so keys missing from the JSON stay null and callers choose the
 * defaults.
 */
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

object GsonProvider {
    @JvmStatic
    val defaultGson: Gson = Gson()
}

/** SDK server URLs; the base comes from the system property TEST_RUNNER_SERVER_URL (as in AdManager). */
object UrlProvider {
    private var applicationIdentifier: String? = null

    val baseUrl: String
        get() = (System.getProperty("TEST_RUNNER_SERVER_URL") ?: "https://appdata.example/").let { if (it.endsWith("/")) it else "$it/" }

    fun configure(context: Context, applicationIdentifier: String) {
        this.applicationIdentifier = applicationIdentifier
    }

    val appconfigUrl: String
        get() = "${baseUrl}appconfig/v1/android/${checkNotNull(applicationIdentifier) { "UrlProvider not configured" }}/appconfig.json"
}
