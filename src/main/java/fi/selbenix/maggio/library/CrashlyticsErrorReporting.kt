/*
 * Adapts the error-reporting interface to a FirebaseCrashlytics instance. Message reports are
 * wrapped in an Exception, and the short overloads pass null context and extras into the full
 * form.
 */
package fi.selbenix.maggio.library

import com.google.firebase.crashlytics.FirebaseCrashlytics
import fi.selbenix.common.utils.ErrorReporting
import fi.selbenix.common.utils.richieSdkGitCommitHash

/** The app's error reporter: reports and breadcrumbs go to Crashlytics, every report tagged with the SDK's commit. */
class CrashlyticsErrorReporting(private val crashlytics: FirebaseCrashlytics) : ErrorReporting {
    init {
        crashlytics.setCustomKey("RichieSdkCommit", richieSdkGitCommitHash())
    }

    override fun sendErrorReport(throwable: Throwable) = sendErrorReport(throwable, null, null)

    override fun sendErrorReport(throwable: Throwable, context: String?, extras: Any?) {
        // Custom keys are overwritten on each report, and toString() on null gives the text
        // "null". A report without context or extras therefore sets both keys to "null" rather
        // than keeping the previous values.
        crashlytics.setCustomKey("Context", context.toString())
        crashlytics.setCustomKey("Extras", extras.toString())
        crashlytics.recordException(throwable)
    }

    override fun sendErrorReport(message: String) = sendErrorReport(message, null, null)

    override fun sendErrorReport(message: String, context: String?, extras: Any?) =
        sendErrorReport(Exception(message), context, extras)

    override fun addBreadcrumb(message: String) = crashlytics.log(message)
}
