/*
 * Sends one report directly and one through Librarian, then reads the log lines written under the
 * reporter's tag. Both reports must carry their context and the SDK commit.
 */
package fi.selbenix.common.utils

import fi.selbenix.maggio.library.Librarian
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Reports reach the crash reporter that the manifest's LibraryApplication hands in, with the SDK's commit. */
@RunWith(RobolectricTestRunner::class)
class RichieErrorReportingTest {
    @Test
    fun reportsReachTheAppsReporterWithTheCommitHash() {
        RichieErrorReporting.addBreadcrumb("step")
        RichieErrorReporting.sendErrorReport("broken", null, mapOf("k" to "v"))
        Librarian.reportError("Could not read", IllegalStateException("failed"))

        val reports = ShadowLog.getLogsForTag("FirebaseCrashlytics").map { it.msg }
        // The breadcrumb is not logged as a report of its own, so only the two errors count.
        assertEquals(2, reports.size)
        assertTrue(reports[0], reports[0].contains("broken") && reports[0].contains("Context=Context") && reports[0].contains("log=[step]"))
        // The message passed to Librarian.reportError appears as the Context value, and the
        // exception's message appears in the body.
        assertTrue(reports[1], reports[1].contains("failed") && reports[1].contains("Context=Could not read"))
        reports.forEach { assertTrue(it, it.contains("RichieSdkCommit=${richieSdkGitCommitHash()}")) }
    }
}
