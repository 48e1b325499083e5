/*
 * Forwards error reports and breadcrumbs to one delegate reporter set through configure, and only
 * logs a notice while none is set.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.Log

object RichieErrorReporting : ErrorReporting {
    private var errorReporter: ErrorReporting? = null

    override fun sendErrorReport(throwable: Throwable) {
        sendErrorReport(throwable, null, null)
    }

    /**
     * A null context becomes the literal "Context", so the delegate always receives a non-null
     * context.
     */
    override fun sendErrorReport(throwable: Throwable, context: String?, extras: Any?) {
        errorReporter?.let {
            it.sendErrorReport(throwable, context ?: "Context", extras)
        } ?: run {
            Log.info { "Error reporter not set." }
        }
    }

    override fun sendErrorReport(message: String) {
        sendErrorReport(message, null, null)
    }

    override fun sendErrorReport(message: String, context: String?, extras: Any?) {
        errorReporter?.let {
            it.sendErrorReport(message, context ?: "Context", extras)
        } ?: run {
            Log.info { "Error reporter not set." }
        }
    }

    override fun addBreadcrumb(message: String) {
        Log.debug { message }
        // The breadcrumb is logged at debug level even when no delegate exists.
        errorReporter?.addBreadcrumb(message) ?: run {
            Log.info { "Error reporter not set." }
        }
    }

    /**
     * Only the first call takes effect; later calls keep the existing delegate and just log.
     */
    fun configure(errorReporter: ErrorReporting) {
        this.errorReporter?.let {
            Log.info { "Error reporter has been set." }
        } ?: run {
            this.errorReporter = errorReporter
        }
    }

}
