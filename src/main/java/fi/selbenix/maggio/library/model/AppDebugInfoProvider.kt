package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.view.Display
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.common.utils.applicationInfo
import fi.selbenix.common.utils.display
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.common.utils.packageInfo
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Builds a text block with diagnostic information about the app and the device.
 */
class AppDebugInfoProvider(
    private val contextProvider: () -> Context,
    private val userAgent: String,
    private val appSetIdentifier: String?,
    private val userProfile: UserProfile
) {
    /**
     * Six fractional digits; SimpleDateFormat has only milliseconds, so three zeros follow them,
     * e.g. 123 ms gives ".123000".
     */
    private val timestampFormatDefault = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US)
    /**
     * SimpleDateFormat formats "ZZZZZ" as an RFC 822 offset such as "+0200", with no colon.
     */
    private val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)

    var versionNumber: String = "unknown"

    var appName: String = "unknown"

    var applicationId: String = "unknown"

    var userToken = ""

    /**
     * Read once, on first use; missing preferences or unparsable JSON give null, so no global
     * attributes are added.
     */
    val globalAttributes: MutableMap<String, Any?>? by lazy {
        try {
            val fromPreferences = contextProvider().legacyPreferences().getString("global_attributes", null)
            val attrs = mutableMapOf<String, Any?>()

            if (fromPreferences != null) {
                val globalAttrsJSON = JSONObject(fromPreferences)

                for (key in globalAttrsJSON.keys()) {
                    attrs[key] = globalAttrsJSON[key]
                }

                attrs
            } else {
                null
            }
        } catch (exception: Exception) {
            null
        }
    }

    val display: Display

    var signedIn: Boolean = false

    var accessLevelAnalytics: AccessLevelAnalytics? = null

    val firebaseInstanceId: String

    init {
        val context = contextProvider()

        display = context.display()
        // Both a missing key and a stored null fall back to "unknown".
        firebaseInstanceId = context.legacyPreferences().getString("push_instance_token", "unknown") ?: "unknown"

        try {
            val packageManager = context.packageManager

            // Only version and label need the package manager; the package id is read whether or
            // not it is available.
            if (null != packageManager) {
                versionNumber = context.packageInfo().versionName ?: versionNumber
                appName = packageManager.getApplicationLabel(context.applicationInfo()).toString()
            }

            applicationId = context.packageName
        } catch (nnfe: PackageManager.NameNotFoundException) {
            Log.error("unable to get app info for analytics")
        }

        // Only the default format is switched to UTC; the RFC 3339 one keeps the device zone for
        // TimestampLocalTZ.
        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    //region Private
    /**
     * Add an attribute to the form
     *
     * @param text        the form to append to
     * @param name        the name of the attribute
     * @param value       the value of the attribute
     */
    private fun addAttribute(text: String, name: String, value: Any?): String {
        // Each attribute ends with a blank line; a null value prints as "null".
        return "$text$name: $value\n\n"
    }

    /**
     * Add app info to the form
     *
     * @param text        the form to append to
     */
    private fun injectAppInfo(text: String): String {
        var text = text
        text = addAttribute(text, "AppName", appName)
        text = addAttribute(text, "Version", versionNumber)
        text = addAttribute(text, "BundleID", applicationId)
        text = addAttribute(text, "UserAgent", userAgent)
        return text
    }

    /**
     * Add app set info to the form
     *
     * @param text
     */
    private fun injectAppSetInfo(text: String): String {
        val appSetIdentifier = appSetIdentifier

        return if (null != appSetIdentifier) {
            addAttribute(text, "AppSetIdentifier", appSetIdentifier)
        } else {
            text
        }
    }

    /**
     * Get some useful information about the device to the form
     *
     * @param text        the text to append to
     */
    private fun injectDeviceInfo(text: String): String {
        var text = text
        text = addAttribute(
            text, "SCREEN_RESOLUTION",
            Resources.getSystem().displayMetrics.widthPixels.toString() + "x" + Resources.getSystem().displayMetrics.heightPixels
        )
        text = addAttribute(text, "DISK_TOTAL_MB", DiskUtils.totalSpace())
        text = addAttribute(text, "DISK_FREE_MB", DiskUtils.freeSpace())
        text = addAttribute(text, "DISK_USED_MB", DiskUtils.usedSpace())
        return text
    }

    /**
     * add external attributes upon which we could form assumptions
     *
     * @param text
     */
    private fun injectExternalAttributes(text: String): String {
        var text = text
        val externalUserId = userProfile.externalUserId
        text = addAttribute(text, "Push external id", externalUserId ?: "none")
        text = addAttribute(text, "RichieDeviceIdentifier", userToken)
        // Only the presence of the stored auth token is told; the token itself is a credential.
        val jwt = contextProvider().legacyPreferences().getString("fi.selbenix.maggio.library.UserProfile.AUTH", null)

        if (null != jwt) {
            text = addAttribute(text, "jwt", "<redacted>")
        }

        val accessLevel = accessLevelAnalytics?.accessLevel()

        if (accessLevel != null) {
            text = addAttribute(text, "AccessLevel", accessLevel.analyticsValue)
        }

        return text
    }

    /**
     * Add global attributes to the form
     *
     * @param text
     */
    private fun injectGlobalAttributes(text: String): String {
        var text = text

        // Entries come out in JSON key order as LinkedHashMap keeps it; values may be nested JSON
        // objects printed with toString.
        globalAttributes?.let { attributes ->
            for ((key, value) in attributes) {
                text = addAttribute(text, key, value)
            }
        }

        return text
    }

    /**
     * Append device orientation to the form.
     *
     * @param text        the form to append to
     */
    private fun injectOrientation(text: String): String {
        val orientation = AnalyticsUtils.getOrientationFromResolution(display)
        val analyticsOrientation = AnalyticsUtils.getAnalyticsOrientation(orientation)
        return addAttribute(text, "Orientation", analyticsOrientation)
    }

    /**
     * Append signed in status to the form.
     *
     * @param text        the form to append to
     */
    private fun injectSignedInStatus(text: String): String {
        return addAttribute(text, "UserIsSignedIn", signedIn)
    }

    /**
     * Append system info to the form
     *
     * @param text
     */

    private fun injectSystemInfo(text: String): String {
        val systemVersion = Build.VERSION.RELEASE

        var text = text
        text = addAttribute(text, "OSVersion", systemVersion)
        text = addAttribute(text, "IsAndroid", true)
        return addAttribute(text, "FirebaseInstanceId", firebaseInstanceId)
    }

    /**
     * Append timestamps
     *
     * @param text
     */
    private fun injectTimestamp(text: String): String {
        val now = Date()
        val timestamp = timestampFormatDefault.format(now)

        var text = text
        text = addAttribute(text, "Timestamp", timestamp)

        val timestampLocalTZ = timestampFormatRFC3339.format(now)
        return addAttribute(text, "TimestampLocalTZ", timestampLocalTZ)
    }
    //endregion

    //region Public
    /**
     * Returns a `String` with runtime environment information.
     *
     * @return the new app info String
     */
    fun appInfo(): String {
        // The order of these calls sets the order of sections in the output text.
        var appInfo = ""

        appInfo = injectAppSetInfo(appInfo)
        appInfo = injectGlobalAttributes(appInfo)
        appInfo = injectOrientation(appInfo)
        appInfo = injectTimestamp(appInfo)
        appInfo = injectSystemInfo(appInfo)
        appInfo = injectSignedInStatus(appInfo)
        appInfo = injectExternalAttributes(appInfo)
        appInfo = injectAppInfo(appInfo)
        appInfo = injectDeviceInfo(appInfo)
        return appInfo
    }
    //endregion
}
