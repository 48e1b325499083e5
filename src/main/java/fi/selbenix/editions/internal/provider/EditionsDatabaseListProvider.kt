/*
 * Keeps a local copy of each organisation's editions catalogue and answers queries across all of
 * them. update downloads every catalogue, checks each one on the file-system executor, moves the
 * valid ones into place and then notifies listeners on the main thread. The query functions open
 * each existing file read-only, map its rows to Edition and merge them newest first. The suspend
 * queries run on the fs coroutine context, while allEditions blocks the calling thread. A missing
 * or unreadable catalogue contributes no rows, and the query still succeeds.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.editions.Edition
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The editions catalogue: one SQLite file per organisation, downloaded from the database URL
 * template with "{org}" replaced by the organisation id, kept in manifestsDir as "<org>.sqlite3".
 *
 * Table: editions(id TEXT PRIMARY KEY, product_tag TEXT, title TEXT, date TEXT "yyyy-MM-dd",
 * free INTEGER 0/1, cover TEXT NULL: cover image URL, relative to the database URL).
 */
internal class EditionsDatabaseListProvider(
    private val manifestsDir: String,
    private val databaseUrlTemplate: String,
    private val orgs: List<String>,
    networking: AppdataNetworking,
) {
    private val urlSingleFactory = UrlSingleFactory.make(networking)
    /**
     * Copy-on-write, so listeners can be added while an update is notifying them.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Called on the main thread after a catalogue update changed a database file. */
    fun addListener(listener: () -> Unit) {
        listeners += listener
    }

    private fun databaseFile(org: String) = File(manifestsDir, "$org.sqlite3")

    private fun databaseUrl(org: String) = URL(databaseUrlTemplate.replace("{org}", org))

    /** Downloads every organisation's catalogue; completion (main thread) is true when all succeeded. */
    fun update(completion: (Boolean) -> Unit) {
        // One Single per organisation; a failed download or an invalid file becomes false, so one
        // organisation cannot abort the others.
        val downloads = orgs.map { org ->
            urlSingleFactory.makeMemorySingle(UrlDownloadRequest(databaseUrl(org)))
                .observeOn(Schedulers.from(ExecutorPool.fsExecutor))
                .map { saveDatabase(org, it.bytes) }
                .onErrorReturn { error ->
                    Log.warn("Editions catalogue download failed for $org", error)
                    false
                }
        }
        // concat runs the downloads one after another and collects their results in orgs order.
        Single.concat(downloads).toList()
            .observeOn(Schedulers.from(UiThreadExecutor))
            .subscribe { results ->
                if (results.any { it }) listeners.forEach { it() }
                // Listeners fire when at least one file was replaced, but completion is true only
                // when all were: results [true, false] notify the listeners and complete with
                // false. An empty orgs list completes with true and notifies no one.
                completion(results.all { it })
            }
    }

    private fun saveDatabase(org: String, bytes: ByteArray): Boolean {
        File(manifestsDir).mkdirs()
        // Written to a side file first, so queries never open a partly written catalogue.
        val temp = File(manifestsDir, "$org.sqlite3.download")
        temp.writeBytes(bytes)
        // A file that doesn't open as a catalogue must not replace the previous one.
        val valid = try {
            // Valid means the file opens as SQLite and the editions table can be counted.
            SQLiteDatabase.openDatabase(temp.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT count(*) FROM editions", null).use { it.moveToFirst() }
            }
        } catch (e: Exception) {
            Log.warn("Invalid editions catalogue for $org", e)
            false
        }
        // An invalid side file stays in place until the next download of that organisation
        // overwrites it.
        return valid && temp.renameTo(databaseFile(org))
    }

    suspend fun editions(productTag: String?, limit: Int?): List<Edition> = withContext(CoroutineContexts.fs) {
        // Filters by product tag in SQL; limit is applied after the organisations are merged, so
        // it keeps the newest editions across all catalogues.
        val all = if (productTag == null) query(null, null) else query("product_tag = ?", arrayOf(productTag))
        if (limit != null) all.take(limit) else all
    }

    suspend fun edition(id: UUID): Edition? = withContext(CoroutineContexts.fs) {
        query("id = ?", arrayOf(id.toString())).firstOrNull()
    }

    suspend fun productTags(): List<String> = withContext(CoroutineContexts.fs) {
        // distinct keeps first-seen order, which follows the newest-first sort.
        query(null, null).map { it.productTag }.distinct()
    }

    /** Every edition of every downloaded catalogue, newest first; blocking. */
    fun allEditions(): List<Edition> = query(null, null)

    private fun query(selection: String?, args: Array<String>?): List<Edition> =
        orgs.flatMap { org ->
            val file = databaseFile(org)
            // Organisations whose catalogue has not been downloaded yet add nothing.
            if (!file.exists()) return@flatMap emptyList()
            try {
                SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                    db.query("editions", COLUMNS, selection, args, null, null, "date DESC").use { cursor ->
                        val editions = ArrayList<Edition>()
                        // Cover URLs resolve against that organisation's own database URL.
                        while (cursor.moveToNext()) editions += edition(cursor, databaseUrl(org))
                        editions
                    }
                }
            } catch (e: Exception) {
                // A corrupt file, or one bad id or date in any row, drops that whole organisation
                // from the result.
                Log.warn("Could not read editions catalogue $file", e)
                emptyList()
            }
        }.sortedByDescending { it.date }

    private fun edition(cursor: Cursor, databaseUrl: URL): Edition {
        // Indices follow COLUMNS: 0 id, 1 product_tag, 2 title, 3 date, 4 free, 5 cover; a null
        // cover gives a null coverUrl.
        val cover = cursor.getString(5)
        return Edition(
            id = UUID.fromString(cursor.getString(0)),
            productTag = cursor.getString(1),
            title = cursor.getString(2),
            date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(cursor.getString(3))!!,
            isFree = cursor.getInt(4) != 0,
            coverUrl = cover?.let { URL(databaseUrl, it) },
        )
    }

    private companion object {
        /**
         * The order must match the cursor indices used in edition().
         */
        val COLUMNS = arrayOf("id", "product_tag", "title", "date", "free", "cover")
    }
}
