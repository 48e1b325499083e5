/*
 * Routes editions analytics events to one or more writers and builds the SDK's events with edition
 * attributes. AnalyticsEventWriter creates each Event with edition_id, product_tag and title and
 * writes it through a single EventWriter, which may be a MultiEventWriter fanning out to the app's
 * listener and the HTTP logger. Page views can be held back so that their duration can be
 * measured; the held view lives in pendingPageView, guarded by the writer's lock.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Edition

/** The listener used when the app gave none: events go only to the other writers. */
internal class DummyListener : AnalyticsListener {
    override fun onEvent(event: Event) = Unit
}

internal class MultiEventWriter(private val writers: Set<EventWriter>) : EventWriter {
    /**
     * Writers run in set iteration order; an exception from one stops the rest for that event.
     */
    override fun write(event: Event) = writers.forEach { it.write(event) }
}

internal class HttpEventLoggerWrapper(private val logger: HttpEventLogger) : EventWriter {
    override fun write(event: Event) = logger.onEvent(event)
}

/**
 * Writes the editions SDK's events. With measurePageviewDuration a page view is held until the next
 * page view or logPendingEvents, and then written with its "duration" in seconds.
 */
internal class AnalyticsEventWriter(
    private val measurePageviewDuration: Boolean,
    private val writer: EventWriter,
) {
    private var pendingPageView: Pair<Event, Long>? = null

    fun editionEvent(name: String, edition: Edition, attributes: Map<String, Any?> = emptyMap()) {
        writer.write(event(name, edition, attributes))
    }

    @Synchronized
    fun pageView(edition: Edition, page: Int) {
        val event = event("Page View", edition, mapOf("page" to page))
        if (measurePageviewDuration) {
            // The previous page view is closed first, so its duration runs until this view starts.
            logPendingEvents()
            pendingPageView = event to System.currentTimeMillis()
        } else {
            writer.write(event)
        }
    }

    @Synchronized
    fun logPendingEvents() {
        val (event, start) = pendingPageView ?: return
        pendingPageView = null
        // Elapsed milliseconds divided by 1000.0 give fractional seconds; for example, held at
        // 10000 ms and flushed at 12500 ms gives 2.5.
        event.attributes?.put("duration", (System.currentTimeMillis() - start) / 1000.0)
        writer.write(event)
    }

    private fun event(name: String, edition: Edition, attributes: Map<String, Any?>): Event =
        Event.create(name).also { event ->
            event.attributes?.apply {
                put("edition_id", edition.id.toString())
                put("product_tag", edition.productTag)
                put("title", edition.title)
                // Caller attributes are put last, so they override the edition keys of the same
                // name.
                attributes.forEach { (key, value) -> put(key, value) }
            }
        }
}
