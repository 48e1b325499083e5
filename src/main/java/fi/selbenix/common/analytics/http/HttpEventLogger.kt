/*
 * Sends analytics events to one HTTP endpoint. Each onEvent builds a JSON body from the event, the
 * merged attribute sets and the logger's current state, then queues it as a POST without waiting
 * for an answer. The session id, signed-in flag, global attributes and external attributes are
 * mutable state shared across calls, guarded by synchronization on the logger. onCreate must run
 * before events for the app package to be included, and events logged before any session carry no
 * session id.
 */
package fi.selbenix.common.analytics.http

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.setContentType
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

data class HttpAnalyticsConfiguration(val url: String)

/** Posts each event as JSON, with session, attributes, consent keys and install ids, to the configured URL. */
class HttpEventLogger(
    private val configuration: HttpAnalyticsConfiguration,
    private val appSetInfo: AppSetInfo?,
    private val downloadQueue: IUrlDownloadQueue,
    private val userAgent: String,
    private val privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
    private val appInstallIdentifier: AppInstallIdentifier?,
    private var globalAttributes: JSONObject?,
    private val sharedStateStorage: SharedStateStorage,
) : LibraryEventLogger {
    /**
     * Attributes set from outside; they are added to every event until removed, and their values
     * are non-null.
     */
    private val externalAttributes = mutableMapOf<String, Any>()
    private var sessionId: String? = null
    private var signedIn = false
    private var appPackage: String? = null

    override fun onCreate(context: Context) {
        appPackage = context.packageName
    }

    @Synchronized
    override fun startSession() {
        // Each call makes a fresh id and mirrors it into shared state storage, replacing any
        // earlier id.
        sessionId = UUID.randomUUID().toString().also { sharedStateStorage.set(SESSION_KEY, it) }
    }

    @Synchronized
    override fun resumeSession() {
        // Keeps the current session when one exists. It starts a new one only after endSession, or
        // before the first start.
        if (sessionId == null) startSession()
    }

    @Synchronized
    override fun endSession() {
        sessionId = null
        // Also clears the mirrored id, so shared state doesn't keep an ended session.
        sharedStateStorage.set(SESSION_KEY, null)
    }

    @Synchronized
    override fun setSignedIn(signedIn: Boolean) {
        this.signedIn = signedIn
    }

    @Synchronized
    override fun setGlobalAttributes(globalAttributes: JSONObject?) {
        this.globalAttributes = globalAttributes
    }

    @Synchronized
    override fun addExternalAttributes(attributes: Map<String, Any>) {
        externalAttributes.putAll(attributes)
    }

    @Synchronized
    override fun removeExternalAttribute(externalAttribute: String) {
        externalAttributes.remove(externalAttribute)
    }

    @Synchronized
    override fun onEvent(event: Event) {
        val attributes = JSONObject()
        // The merge order matters: global, then external, then the event's own attributes, with
        // each later put overwriting the same key. Example: global a=1, external a=2 and event a=3
        // gives a=3.
        globalAttributes?.let { global -> global.keys().forEach { attributes.put(it, global.get(it)) } }
        externalAttributes.forEach { (key, value) -> attributes.put(key, value) }
        event.attributes?.let { own -> own.keys().forEach { attributes.put(it, own.get(it)) } }
        // org.json drops a key whose value is null, so a missing session, package, install id, app
        // set id or consent list leaves that key out. The consent provider is asked again for
        // every event, so keys accepted later appear in later events.
        val body = JSONObject()
            .put("event", event.name)
            .put("timestamp", dateFormat().format(event.date))
            .put("attributes", attributes)
            .put("sessionId", sessionId)
            .put("signedIn", signedIn)
            .put("app", appPackage)
            .put("userAgent", userAgent)
            .put("appInstallId", appInstallIdentifier?.identifier)
            .put("appSetId", appSetInfo?.identifier)
            .put("consentKeys", privacyPolicyConsentProvider()?.acceptedKeys?.let { JSONArray(it) })
        // A malformed configured URL, or any other failure while building the request, is logged
        // and the event is dropped; nothing here retries it.
        try {
            val download = downloadQueue.urlDownloadFactory.downloadToMemory(URL(configuration.url))
            download.requestMethod = "POST"
            download.setContentType("application/json")
            download.setBytesToUpload(body.toString().toByteArray())
            downloadQueue.queueDownload(download)
        } catch (e: Exception) {
            Log.warn("Could not send analytics event ${event.name}", e)
        }
    }

    /**
     * A new formatter is made on each call. Its output is UTC, with millisecond precision and a
     * literal Z.
     */
    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private companion object {
        const val SESSION_KEY = "analyticsSessionId"
    }
}
