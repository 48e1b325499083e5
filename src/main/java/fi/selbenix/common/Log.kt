package fi.selbenix.common

/** The SDK's logger over android.util.Log, with one tag. */
object Log {
    private const val TAG = "Richie"

    fun interface LogMessage {
        fun message(): String
    }

    @JvmStatic fun verbose(message: String) = write(android.util.Log.VERBOSE, message, null)
    @JvmStatic fun verbose(message: LogMessage) = write(android.util.Log.VERBOSE, message, null)

    @JvmStatic fun debug(message: String) = write(android.util.Log.DEBUG, message, null)
    @JvmStatic fun debug(message: LogMessage) = write(android.util.Log.DEBUG, message, null)
    @JvmStatic fun debug(throwable: Throwable) = write(android.util.Log.DEBUG, null, throwable)

    @JvmStatic fun info(message: String) = write(android.util.Log.INFO, message, null)
    @JvmStatic fun info(message: LogMessage) = write(android.util.Log.INFO, message, null)

    @JvmStatic fun warn(message: String) = write(android.util.Log.WARN, message, null)
    @JvmStatic fun warn(message: LogMessage) = write(android.util.Log.WARN, message, null)
    @JvmStatic fun warn(throwable: Throwable) = write(android.util.Log.WARN, null, throwable)
    @JvmStatic fun warn(message: String, throwable: Throwable?) = write(android.util.Log.WARN, message, throwable)

    @JvmStatic fun error(message: String) = write(android.util.Log.ERROR, message, null)
    @JvmStatic fun error(message: LogMessage) = write(android.util.Log.ERROR, message, null)
    @JvmStatic fun error(throwable: Throwable) = write(android.util.Log.ERROR, null, throwable)
    @JvmStatic fun error(message: String, throwable: Throwable?) = write(android.util.Log.ERROR, message, throwable)

    private fun write(priority: Int, message: LogMessage, throwable: Throwable?) {
        write(priority, message.message(), throwable)
    }

    private fun write(priority: Int, message: String?, throwable: Throwable?) {
        val text = listOfNotNull(
            message,
            throwable?.let { android.util.Log.getStackTraceString(it).ifEmpty { it.toString() } },
        ).joinToString("\n")
        android.util.Log.println(priority, TAG, text)
    }
}
