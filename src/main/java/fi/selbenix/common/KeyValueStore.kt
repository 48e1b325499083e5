package fi.selbenix.common

import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executor

/**
 * String values kept in memory and persisted as JSON in file; writes go to disk on the executor.
 * A value may carry an expiry time after which it reads as absent.
 */
class KeyValueStore(
    private val file: File,
    private val executor: Executor,
    private val clock: Clock,
) : ReadWriteKeyValueStore {
    private class Entry(val value: String, val expiresAtMillis: Long?)

    private val entries: MutableMap<String, Entry> = load()

    @Synchronized
    fun get(key: String): String? {
        val entry = entries[key] ?: return null
        if (entry.expiresAtMillis != null && entry.expiresAtMillis <= clock.currentTimeMillis()) {
            entries.remove(key)
            save()
            return null
        }
        return entry.value
    }

    /** Stores a value that never expires; null removes the key. */
    fun set(key: String, value: String?) {
        setString(key, value, 0)
    }

    @Synchronized
    fun clear() {
        entries.clear()
        save()
    }

    override fun getString(key: String): String? = get(key)

    /** A positive expireSeconds makes the value expire that many seconds from now; else never. */
    @Synchronized
    override fun setString(key: String, value: String?, expireSeconds: Int) {
        if (value == null) {
            entries.remove(key)
        } else {
            val expiresAt = if (expireSeconds > 0) clock.currentTimeMillis() + expireSeconds * 1000L else null
            entries[key] = Entry(value, expiresAt)
        }
        save()
    }

    private fun load(): MutableMap<String, Entry> {
        val result = mutableMapOf<String, Entry>()
        val text = Helpers.loadStringFromDisk(file) ?: return result
        try {
            val json = JSONObject(text)
            json.keys().forEach { key ->
                val item = json.getJSONObject(key)
                val expires = if (item.has("expires")) item.getLong("expires") else null
                result[key] = Entry(item.getString("value"), expires)
            }
        } catch (e: JSONException) {
            Log.warn(e)
        }
        return result
    }

    /** Each write saves the state at the time it runs, so writes that run out of order end with the latest. */
    private fun save() {
        executor.execute {
            synchronized(this) {
                val json = JSONObject()
                entries.forEach { (key, entry) ->
                    json.put(key, JSONObject().apply {
                        put("value", entry.value)
                        entry.expiresAtMillis?.let { put("expires", it) }
                    })
                }
                if (!Helpers.saveStringToDisk(file, json.toString())) {
                    Log.warn { "Could not save key-value store to $file" }
                }
            }
        }
    }
}
