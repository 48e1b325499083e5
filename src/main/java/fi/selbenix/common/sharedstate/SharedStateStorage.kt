package fi.selbenix.common.sharedstate

import java.util.concurrent.ConcurrentHashMap

/** Key-value state shared by the app's scripts for the lifetime of the process. */
class SharedStateStorage {
    private val values = ConcurrentHashMap<String, String>()

    fun get(key: String): String? = values[key]

    /** null removes the key. */
    fun set(key: String, value: String?) {
        // ConcurrentHashMap rejects null values, so a null value is kept as a missing key.
        if (value == null) values.remove(key) else values[key] = value
    }
}
