/*
 * Defines the analytics event value and the contract of a logger that receives events. Alongside
 * them are helpers: orientation labels for event attributes, a random per-install id kept in
 * private preferences, and a decorator that copies the current analytics context into a link's
 * query string. Two pieces hold shared state. The install id lives in preferences and survives
 * restarts. The holder keeps one process-wide decorator, which stays null until configure is
 * called.
 */
package fi.selbenix.common.analytics

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.view.Display
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import org.json.JSONObject
import java.util.Date
import java.util.UUID

/**
 * The date defaults to the moment the event is constructed, so an event made early and logged
 * later keeps its creation time.
 */
class Event(val name: String, val attributes: JSONObject?, val date: Date = Date()) {
    companion object {
        /**
         * create wraps the map in a JSONObject. From Java, the overloads let callers leave out
         * attributes, which gives an empty object rather than null.
         */
        @JvmStatic
        @JvmOverloads
        fun create(name: String, attributes: Map<String, Any?> = emptyMap()) = Event(name, JSONObject(attributes))
    }
}

fun interface EventWriter {
    fun write(event: Event)
}

interface LibraryEventLogger {
    fun onCreate(context: Context)
    fun onEvent(event: Event)
    fun startSession()
    fun resumeSession()
    fun endSession()
    fun setSignedIn(signedIn: Boolean)
    fun setGlobalAttributes(globalAttributes: JSONObject?)
    fun addExternalAttributes(attributes: Map<String, Any>)
    fun removeExternalAttribute(externalAttribute: String)
}

object AnalyticsUtils {
    fun getOrientationFromResolution(display: Display): Int {
        val size = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(size)
        // A square display, with x equal to y, counts as portrait.
        return if (size.x > size.y) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
    }

    /**
     * Any value other than landscape maps to "portrait", including an undefined orientation.
     */
    fun getAnalyticsOrientation(orientation: Int) = if (orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
}

/** A random id made on first use and kept until the app's data is cleared. */
class AppInstallIdentifier(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("richie-app-install", Context.MODE_PRIVATE)

    val identifier: String
        /**
         * The getter is synchronized so that two first calls can't each create and store a
         * different id. apply updates the in-memory preferences at once, so the next call reads
         * the stored id even before the disk write has finished.
         */
        @Synchronized get() = preferences.getString("id", null) ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).apply() }
}

/** Adds the analytics context as query parameters to links opened in a browser. */
class UrlAnalyticsDecorator(private val analyticsContextProvider: AnalyticsContextProvider) {
    fun decorateUrl(url: String): String? {
        val uri = Uri.parse(url)
        // A link without a scheme, such as a bare relative path, is not decorated, and the caller
        // gets null.
        if (uri.scheme == null) return null
        val builder = uri.buildUpon()
        // A context value is added only when it is non-null and the link has no parameter of that
        // key, so a link keeps its own value. Example: context {a=1, b=null} and a link carrying
        // a=x gives a link with neither parameter added.
        analyticsContextProvider.analyticsContext.forEach { (key, value) ->
            if (value != null && uri.getQueryParameter(key) == null) builder.appendQueryParameter(key, value.toString())
        }
        return builder.build().toString()
    }
}

object UrlAnalyticsDecoratorHolder {
    private var decorator: UrlAnalyticsDecorator? = null

    fun configureUrlAnalyticsDecorator(analyticsContextProvider: AnalyticsContextProvider) {
        decorator = UrlAnalyticsDecorator(analyticsContextProvider)
    }

    /**
     * Returns null until configureUrlAnalyticsDecorator is called; a later configure replaces the
     * decorator.
     */
    fun decorator() = decorator
}
