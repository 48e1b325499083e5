package fi.selbenix.booklibraryui.analytics

import android.os.Handler
import android.os.Looper
import fi.selbenix.ads.AdManager
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.AnalyticsListener
import org.json.JSONArray
import org.json.JSONObject

/** Receives the book library's own analytics events. */
interface BooksAnalyticsEventListener

/**
 * Logs the editions events of the book library as usage events of the ad manager's analytics,
 * named ["usage", "editions", <event name>]. The ad manager takes events on the main thread only.
 */
class EditionsEventLogger(private val adManager: AdManager) : AnalyticsListener {
    private val mainThread = Handler(Looper.getMainLooper())

    override fun onEvent(event: Event) {
        val type = JSONArray().put("editions").put(event.name)
        val parameters = event.attributes ?: JSONObject()
        mainThread.post { adManager.addUsageAnalyticsEvent(type, parameters) }
    }
}
