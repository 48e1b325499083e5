package fi.selbenix.common.analytics

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.view.Display
import org.json.JSONObject
import java.util.Date

/** One analytics event: a name, its attributes and the time it happened. */
class Event(val name: String, val attributes: JSONObject?, val date: Date = Date()) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(name: String, attributes: Map<String, Any?> = emptyMap()): Event =
            Event(name, JSONObject(attributes))
    }
}

/** Takes events to be logged. */
fun interface EventWriter {
    fun write(event: Event)
}

/** A destination of analytics events with its session and attribute state. */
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
    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE from the display's size. */
    @JvmStatic
    fun getOrientationFromResolution(display: Display): Int {
        val size = Point()
        @Suppress("DEPRECATION")
        display.getRealSize(size)
        return if (size.x > size.y) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
    }

    @JvmStatic
    fun getAnalyticsOrientation(orientation: Int): String =
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
}
