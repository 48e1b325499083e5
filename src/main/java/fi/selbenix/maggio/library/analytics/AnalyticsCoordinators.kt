/*
 * Keeps analytics attributes current: a session id renewed after 30 idle minutes, a fresh screen
 * id on every screen change, and a Screen View event naming both the screen and the one before it.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

class AnalyticsSessionIdCoordinator(private val clock: () -> Long = System::currentTimeMillis) {
    private var sessionId: String? = null
    private var lastActive = 0L

    fun onStartSession() {
        newSession()
    }

    fun onResumeSession() {
        // A resume renews the session only when more than 30 minutes (1,800,000 ms) have passed
        // since the last start or resume. For example, with lastActive at 1,000, the session is
        // kept at 1,801,000 and renewed at 1,801,001.
        if (sessionId == null || clock() - lastActive > SESSION_TIMEOUT_MS) {
            newSession()
        } else {
            lastActive = clock()
        }
    }

    private fun newSession() {
        lastActive = clock()
        val id = UUID.randomUUID().toString()
        sessionId = id
        LibraryAnalytics.addExternalAttributes(mapOf("AnalyticsSessionId" to id))
    }

    companion object {
        private const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L
    }
}

class ScreenIdCoordinator : ScreenTracker.Listener {
    override fun currentScreenChanged(screenName: String) {
        LibraryAnalytics.addExternalAttributes(mapOf("ScreenId" to UUID.randomUUID().toString(), "ScreenName" to screenName))
    }
}

class PreviousScreenAnalyticsDataTracker(private val sink: EventWriter) : ScreenTracker.Listener {
    private var previousScreen: String? = null

    override fun currentScreenChanged(screenName: String) {
        // previousScreen is null for the first screen and is updated only after the event is
        // written.
        sink.write(Event.create("Screen View", mapOf("Screen" to screenName, "PreviousScreen" to previousScreen)))
        previousScreen = screenName
    }
}
