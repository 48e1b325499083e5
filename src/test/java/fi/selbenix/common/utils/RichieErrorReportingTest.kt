package fi.selbenix.common.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RichieErrorReportingTest {
    @Test
    fun forwardsReportsToTheConfiguredReporter() {
        val received = mutableListOf<String>()
        RichieErrorReporting.configure(object : ErrorReporting {
            override fun sendErrorReport(throwable: Throwable) = sendErrorReport(throwable, null, null)
            override fun sendErrorReport(throwable: Throwable, context: String?, extras: Any?) { received += "${throwable.message} $context" }
            override fun sendErrorReport(message: String) = sendErrorReport(message, null, null)
            override fun sendErrorReport(message: String, context: String?, extras: Any?) { received += "$message $context" }
            override fun addBreadcrumb(message: String) { received += "crumb $message" }
        })

        RichieErrorReporting.sendErrorReport("broken", null, mapOf("k" to "v"))
        RichieErrorReporting.sendErrorReport(IllegalStateException("failed"))
        RichieErrorReporting.addBreadcrumb("step")

        assertEquals(listOf("broken Context", "failed Context", "crumb step"), received)
    }
}
