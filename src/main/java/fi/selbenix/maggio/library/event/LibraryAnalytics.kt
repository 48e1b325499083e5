/*
 * Fans analytics events and session signals out to a process-wide list of loggers and to an
 * optional second list tied to one activity. configure must run before events reach the
 * process-wide loggers, and a second call is refused until reset clears all state. Every write and
 * session call goes through mapFunctionToLoggers, which calls the configured loggers first and
 * then the current activity's loggers. Events that arrive as a Single are written once it
 * succeeds.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.rxjava.Single
import org.json.JSONObject
import java.util.UUID

object LibraryAnalytics : EventWriter {
    private var analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator? = null
    private var screenIdCoordinator: ScreenIdCoordinator? = null
    private var eventLoggers: List<LibraryEventLogger>? = null
    /**
     * Only one activity's loggers are held at a time; the UUID lets removeActivityLoggers clear
     * them only for the activity that set them.
     */
    private var activityLoggers: Pair<UUID, List<LibraryEventLogger>>? = null

    const val EXTRA_GLOBAL_ATTRIBUTES = "global_attributes"

    fun write(single: Single<Event>) {
        single.subscribeBy(
            onSuccess = { this.write(it) },
            onError = { error -> Log.warn("Failed to create event: $error") }
        )
    }

    override fun write(event: Event) {
        // Each written event gets a fresh random id; if attributes is null, no id is added but the
        // event is still dispatched.
        event.attributes?.put("EventId", UUID.randomUUID().toString())
        mapFunctionToLoggers { it.onEvent(event) }
    }

    private fun isEventLoggingConfigured():Boolean {
        return eventLoggers != null
    }

    // Applies the function to the configured loggers and to the current activity's loggers.
    private fun mapFunctionToLoggers(function: (LibraryEventLogger) -> Unit) {
        // Without configure this warns on every call, yet still falls through to the activity
        // loggers below.
        eventLoggers?.forEach {
            logger -> function(logger)
        } ?: Log.warn("No event loggers have been set!")

        activityLoggers?.second?.forEach {
            logger -> function(logger)
        }
    }

    // Null values are left out, so an attribute without a value is not sent.
    fun addExternalAttributes(externalAttributes: Map<String, Any?>) {
        // For example, {"a" to 1, "b" to null} becomes {"a" to 1}.
        val attributes = externalAttributes.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        mapFunctionToLoggers {
            it.addExternalAttributes(attributes)
        }
    }

    fun configure(
        loggers: List<LibraryEventLogger>,
        analyticsSessionIdCoordinator: AnalyticsSessionIdCoordinator,
        screenIdCoordinator: ScreenIdCoordinator
    ) {
        // Keeps the first configuration; call reset before configuring again.
        if (isEventLoggingConfigured()) {
            Log.error("Event logging has already been configured.")
            return
        }

        this.analyticsSessionIdCoordinator = analyticsSessionIdCoordinator
        this.screenIdCoordinator = screenIdCoordinator
        eventLoggers = loggers
    }

    fun endSession() {
        mapFunctionToLoggers {
            it.endSession()
        }
    }

    fun removeActivityLoggers(activityId: UUID) {
        if (activityLoggers?.first == activityId) {
            activityLoggers = null
        }
    }

    fun removeExternalAttribute(externalAttribute: String) {
        mapFunctionToLoggers {
            it.removeExternalAttribute(externalAttribute)
        }
    }

    fun reset() {
        // Clearing eventLoggers makes isEventLoggingConfigured false again, so configure is
        // accepted afterwards.
        activityLoggers = null
        eventLoggers = null
        analyticsSessionIdCoordinator = null
        screenIdCoordinator = null
    }
    
    fun resumeSession() {
        // The coordinator is notified before the loggers; if it is missing, only a warning is
        // logged and the loggers are still called.
        analyticsSessionIdCoordinator?.onResumeSession() ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers {
            it.resumeSession()
        }
    }

    fun setActivityLoggers(activityId: UUID, loggers: List<LibraryEventLogger>) {
        // Replaces any earlier activity's loggers, even when that activity had a different id.
        activityLoggers = Pair(activityId, loggers)
    }

    fun setExtraGlobalAttributes(globalAttributes: JSONObject?) {
        mapFunctionToLoggers {
            it.setGlobalAttributes(globalAttributes)
        }
    }

    fun setSignedIn(signedIn: Boolean) {
        mapFunctionToLoggers {
            it.setSignedIn(signedIn)
        }
    }

    fun startSession() {
        analyticsSessionIdCoordinator?.onStartSession() ?: Log.warn("Use configure before using this class")
        mapFunctionToLoggers {
            it.startSession()
        }
    }

}
