/*
 * Creates analytics loggers. The app-level creator makes an HTTP logger only when a configuration
 * exists, passing it global attributes read from legacy preferences. The activity-level creator
 * writes activity facts into an analytics context and returns a debug logger. AnalyticsContext is
 * one synchronized map that acts as both provider and updater. registerFirstLaunchIfNeeded logs a
 * first-launch event once per preference store.
 */
package fi.selbenix.maggio.library.event

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.legacyPreferences
import org.json.JSONObject

enum class Gesture(val value: String) {
    LEFT_SWIPE("Left Swipe"),
    RIGHT_SWIPE("Right Swipe"),
}

/**
 * One instance implements both interfaces, so values written through the updater are read back
 * through the provider.
 */
class AnalyticsContext : AnalyticsContextProvider, AnalyticsContextUpdater {
    private val values = mutableMapOf<String, Any?>()

    override val analyticsContext: Map<String, Any?>
        /**
         * Returns a copy made under the instance lock, so callers never see later updates or a
         * half-applied merge.
         */
        @Synchronized get() = values.toMap()

    @Synchronized
    override fun updateAnalyticsContext(values: Map<String, Any?>) {
        // Merges: given keys are overwritten, other keys stay, and null values are kept as
        // entries.
        this.values.putAll(values)
    }
}

class DebugLogEventLogger(private val owner: String) : LibraryEventLogger {
    override fun onCreate(context: Context) {
        Log.debug { "$owner: event logging started" }
    }

    override fun onEvent(event: Event) {
        Log.debug { "$owner: event ${event.name} ${event.attributes}" }
    }

    override fun startSession() = Log.debug { "$owner: session started" }

    override fun resumeSession() = Log.debug { "$owner: session resumed" }

    override fun endSession() = Log.debug { "$owner: session ended" }

    override fun setSignedIn(signedIn: Boolean) = Log.debug { "$owner: signed in $signedIn" }

    override fun setGlobalAttributes(globalAttributes: JSONObject?) = Log.debug { "$owner: global attributes $globalAttributes" }

    override fun addExternalAttributes(attributes: Map<String, Any>) = Log.debug { "$owner: attributes $attributes" }

    override fun removeExternalAttribute(externalAttribute: String) = Log.debug { "$owner: attribute $externalAttribute removed" }
}

class ActivityLoggersCreator(
    private val application: Application,
    private val httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
    private val privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
) {
    fun createExternalLoggers(context: Context, analyticsContextUpdater: AnalyticsContextUpdater): List<LibraryEventLogger> {
        // Keys are the same for every activity, so each call overwrites the previous one. For
        // example, "Activity" holds the latest activity's simple class name. ConsentKeys is null
        // when there is no consent interface.
        analyticsContextUpdater.updateAnalyticsContext(
            mapOf(
                "Activity" to context.javaClass.simpleName,
                "HttpAnalytics" to (httpAnalyticsConfiguration != null),
                "ConsentKeys" to privacyPolicyConsentProvider()?.acceptedKeys,
                "Application" to application.packageName,
            ),
        )
        // onCreate runs before the list is returned, so the logger is already started.
        return listOf(DebugLogEventLogger(context.javaClass.simpleName).also { it.onCreate(context) })
    }
}

object LibraryEventLoggersCreator {
    fun createLoggers(
        context: Context,
        appSetInfo: AppSetInfo,
        httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
        httpAnalyticsDownloadQueue: URLDownloadQueue,
        userAgent: String,
        privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
        appInstallIdentifier: AppInstallIdentifier,
        sharedStateStorage: SharedStateStorage,
    ): Triple<List<LibraryEventLogger>, AnalyticsContextProvider, AnalyticsContextUpdater> {
        // Missing or invalid JSON gives null global attributes instead of an error.
        val globalAttributes = context.legacyPreferences().getString(LibraryAnalytics.EXTRA_GLOBAL_ATTRIBUTES, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Without an HTTP configuration, the list is empty.
        val loggers = listOfNotNull(
            httpAnalyticsConfiguration?.let {
                HttpEventLogger(
                    configuration = it,
                    appSetInfo = appSetInfo,
                    downloadQueue = httpAnalyticsDownloadQueue,
                    userAgent = userAgent,
                    privacyPolicyConsentProvider = privacyPolicyConsentProvider,
                    appInstallIdentifier = appInstallIdentifier,
                    globalAttributes = globalAttributes,
                    sharedStateStorage = sharedStateStorage,
                )
            },
        )
        // Every logger gets onCreate before the loggers are handed out.
        loggers.forEach { it.onCreate(context) }
        val analyticsContext = AnalyticsContext()
        // The same AnalyticsContext fills both the provider and the updater slots.
        return Triple(loggers, analyticsContext, analyticsContext)
    }

    fun createActivityLoggersCreator(
        application: Application,
        httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
        privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
    ) = ActivityLoggersCreator(application, httpAnalyticsConfiguration, privacyPolicyConsentProvider)
}

fun registerFirstLaunchIfNeeded(sharedPreferences: SharedPreferences) {
    // The flag is set only after the event is written. apply stores it in the background, so the
    // event is logged once per preference store.
    if (!sharedPreferences.getBoolean(KEY_FIRST_LAUNCH_REGISTERED, false)) {
        LibraryAnalytics.write(Event.create("First Launch"))
        sharedPreferences.edit().putBoolean(KEY_FIRST_LAUNCH_REGISTERED, true).apply()
    }
}

private const val KEY_FIRST_LAUNCH_REGISTERED = "first_launch_registered"
