/*
 * Queues ad analytics events in a per-application SQLite database and uploads them in batches,
 * together with a user token obtained from a server. Event copies the caller's JSON and stamps it
 * with the time. AnalyticsUploader writes events on its executor and gets a token, either from the
 * meta table or downloaded once through AnalyticsUserTokenDownloader. It then posts the oldest
 * batch and deletes the rows it sent. An uploading flag, reset on uiExecutor, keeps a second
 * upload from starting while one runs. start must be called first: until then events are dropped
 * and uploads do nothing.
 */
package fi.selbenix.ads

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.Executor

/** An analytics event: {"name": [...], "parameters": {...}, "timestamp": <ms>}. */
class Event private constructor(val json: JSONObject) {
    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun createEventWithCurrentTimestamp(json: JSONObject): Event =
            Event(JSONObject(json.toString()).put("timestamp", System.currentTimeMillis()))
    }
}

/** Events waiting for upload and the analytics user token, per application identifier. */
class AnalyticsEventDatabaseHelper(context: Context, applicationIdentifier: String) :
    SQLiteOpenHelper(context, databaseName(applicationIdentifier), null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT ids only grow, so deleting by id up to the last sent id never removes an
        // event stored after the batch was read.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)")
        db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)")
    }

    /**
     * The schema has only version 1, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun addEvent(json: String) {
        writableDatabase.insert("events", null, ContentValues().apply { put("json", json) })
    }

    /** The oldest events, at most limit, by row id. */
    fun events(limit: Int): List<Pair<Long, String>> =
        readableDatabase.query("events", arrayOf("id", "json"), null, null, null, null, "id", limit.toString()).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }.toList()
        }

    fun deleteEventsUpTo(id: Long) {
        writableDatabase.delete("events", "id <= ?", arrayOf(id.toString()))
    }

    fun eventCount(): Long = android.database.DatabaseUtils.queryNumEntries(readableDatabase, "events")

    fun getMeta(key: String): String? =
        readableDatabase.query("meta", arrayOf("value"), "key = ?", arrayOf(key), null, null, null).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    fun setMeta(key: String, value: String?) {
        writableDatabase.insertWithOnConflict("meta", null, ContentValues().apply {
            // CONFLICT_REPLACE turns the insert into an upsert on the key; a null value is stored
            // as a row that getMeta reads back as null.
            put("key", key)
            put("value", value)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun clear() {
        writableDatabase.delete("events", null, null)
        writableDatabase.delete("meta", null, null)
    }

    companion object {
        private fun databaseName(applicationIdentifier: String) = "richie-ads-analytics-$applicationIdentifier.db"

        @JvmStatic
        fun deleteDatabase(context: Context, applicationIdentifier: String): Boolean =
            context.deleteDatabase(databaseName(applicationIdentifier))
    }
}

/** POSTs {} to the token URL; the answer is {"token": "..."}. */
class AnalyticsUserTokenDownloader(
    private val url: String,
    networking: AppdataNetworking,
) : IAnalyticsUserTokenDownloader {
    private val urlSingleFactory = UrlSingleFactory.make(networking)

    override fun getUserToken(listener: IAnalyticsUserTokenDownloader.TokenListener) {
        // An empty JSON object is the whole request body.
        val body = "{}".toByteArray()
        urlSingleFactory.makeMemorySingle(
            UrlDownloadRequest(url = URL(url), method = "POST", contentType = "application/json", bytesToUpload = body)
        ).subscribe({ response ->
            val token = try {
                JSONObject(String(response.bytes)).getString("token")
            } catch (e: JSONException) {
                null
            }
            if (token != null) listener.onSuccess(token) else listener.onFail()
        }, { error ->
            Log.warn("Analytics user token download failed", error)
            listener.onFail()
        })
    }
}

/**
 * Keeps analytics events in a database and uploads them with the user token as
 * {"app_id", "user_token", "events": [...]} to the upload URL: when the app comes to the
 * foreground, when it goes to the background, and whenever UPLOAD_BATCH events are waiting.
 * Database work runs on executor; token listeners are called on uiExecutor.
 */
class AnalyticsUploader(
    private val applicationIdentifier: String,
    private val tokenDownloader: IAnalyticsUserTokenDownloader,
    private val uiExecutor: Executor,
    private val executor: Executor,
    private val uploadUrl: String,
    networking: AppdataNetworking,
) {
    private val urlSingleFactory = UrlSingleFactory.make(networking)
    /**
     * Null until start; every database use checks it.
     */
    private var database: AnalyticsEventDatabaseHelper? = null
    private var uploading = false
    private var token: String? = null
    private val tokenListeners = mutableListOf<IAnalyticsUserTokenDownloader.TokenListener>()

    fun start(context: Context) {
        database = AnalyticsEventDatabaseHelper(context, applicationIdentifier)
    }

    fun resume() = upload()

    fun pause() = upload()

    fun addAnalyticsEvent(event: Event) {
        val json = event.json.toString()
        executor.execute {
            val db = database ?: return@execute
            db.addEvent(json)
            // Reaching UPLOAD_BATCH starts an upload through uiExecutor. With 49 events stored,
            // the 50th triggers it, and a trigger that arrives while an upload runs is ignored.
            if (db.eventCount() >= UPLOAD_BATCH) uiExecutor.execute { upload() }
        }
    }

    /** Gives the stored token, or downloads one; concurrent callers share one download. */
    fun getUserToken(listener: IAnalyticsUserTokenDownloader.TokenListener) {
        executor.execute {
            // The in-memory token comes first; otherwise the stored one is read on executor and
            // cached.
            val stored = token ?: database?.getMeta(TOKEN_KEY)?.also { token = it }
            uiExecutor.execute {
                if (stored != null) {
                    listener.onSuccess(stored)
                    return@execute
                }
                // Only the first waiting listener starts a download; later ones join the list and
                // are answered when it ends. For example, three callers before the answer cause
                // one request and three onSuccess calls.
                tokenListeners += listener
                if (tokenListeners.size > 1) return@execute
                tokenDownloader.getUserToken(object : IAnalyticsUserTokenDownloader.TokenListener {
                    override fun onSuccess(userToken: String?) {
                        // A null token is treated as a failure.
                        if (userToken == null) return onFail()
                        // The token is saved before the listeners are told, so a later call finds
                        // it without downloading again.
                        executor.execute {
                            token = userToken
                            database?.setMeta(TOKEN_KEY, userToken)
                            uiExecutor.execute { takeTokenListeners().forEach { it.onSuccess(userToken) } }
                        }
                    }

                    override fun onFail() {
                        uiExecutor.execute { takeTokenListeners().forEach { it.onFail() } }
                    }
                })
            }
        }
    }

    /**
     * The list is copied and then cleared, so a listener that calls getUserToken again starts a
     * new round instead of being lost.
     */
    private fun takeTokenListeners() = tokenListeners.toList().also { tokenListeners.clear() }

    private fun upload() {
        if (uploading || database == null) return
        uploading = true
        getUserToken(object : IAnalyticsUserTokenDownloader.TokenListener {
            // The batch is read and sent from executor, where the database is used.
            override fun onSuccess(userToken: String?) = executor.execute {
                if (userToken != null) uploadBatch(userToken) else uiExecutor.execute { uploading = false }
            }
            override fun onFail() = uiExecutor.execute { uploading = false }
        })
    }

    private fun uploadBatch(userToken: String) {
        // An empty queue ends the upload at once.
        val events = database?.events(UPLOAD_BATCH)
        if (events.isNullOrEmpty()) {
            uiExecutor.execute { uploading = false }
            return
        }
        val body = JSONObject()
            .put("app_id", applicationIdentifier)
            .put("user_token", userToken)
            .put("events", JSONArray().apply { events.forEach { put(JSONObject(it.second)) } })
        urlSingleFactory.makeMemorySingle(
            UrlDownloadRequest(
                url = URL(uploadUrl), method = "POST", contentType = "application/json",
                bytesToUpload = body.toString().toByteArray(),
            )
        ).subscribe({
            executor.execute {
                // Rows are deleted only after the request has succeeded, up to the last id in the
                // batch.
                database?.deleteEventsUpTo(events.last().first)
                uiExecutor.execute { uploading = false }
            }
        }, { error ->
            Log.warn("Analytics upload failed", error)
            // The events stay in the database, so the same batch goes out in the next upload.
            uiExecutor.execute { uploading = false }
        })
    }

    /** Drops the waiting events and the token. */
    fun invalidate() {
        // Runs on executor after any queued database work and also drops the cached token, so the
        // next upload has to download a new one.
        executor.execute {
            token = null
            database?.clear()
        }
    }

    private companion object {
        const val UPLOAD_BATCH = 50
        const val TOKEN_KEY = "user_token"
    }
}
