package fi.selbenix.common

/**
 * Holds a value that may be null, so that null can pass through streams that do not allow it.
 */
data class Optional<T>(val value: T?)
