package fi.selbenix.editions.internal.io

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.util.DataStorage
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Editions on disk: each in "<editions dir>/<id>/", its files under "files/"; "edition.json" is
 * written once the download has completed, so a directory without it is a download in progress.
 */
internal class OnDiskEditionsProvider(
    context: Context,
    private val mainThreadExecutor: Executor,
    private val fsExecutor: Executor,
    storageLocation: StorageOption,
) {
    private val editionsDir: File? = DataStorage.editionsDir(context, storageLocation)

    /**
     * The list is replaced whole and never modified, so readers on any thread see a complete list.
     */
    @Volatile
    var downloadedEditions: List<Edition> = emptyList()
        private set

    fun editionDir(id: UUID): File? = editionsDir?.let { File(it, id.toString()) }

    fun filesDir(id: UUID): File? = editionDir(id)?.let { File(it, "files") }

    /** Rereads the completed editions from disk. */
    fun refresh() {
        // Directories without a readable edition.json are skipped, since they are downloads in
        // progress or damaged. Without storage the list is empty.
        downloadedEditions = editionsDir?.listFiles()
            ?.mapNotNull { dir -> readEdition(File(dir, METADATA_FILE)) }
            ?.sortedByDescending { it.date }
            ?: emptyList()
    }

    /** Marks the edition downloaded, keeping extra metadata (such as the variant) beside it. */
    fun saveDownloaded(edition: Edition, extra: Map<String, Any?>) {
        // Without storage nothing is saved and the edition stays absent from downloadedEditions.
        val dir = editionDir(edition.id) ?: return
        val json = JSONObject()
            .put("id", edition.id.toString())
            .put("productTag", edition.productTag)
            .put("title", edition.title)
            .put("date", edition.date.time)
            .put("isFree", edition.isFree)
            .put("coverUrl", edition.coverUrl?.toString())
        // Extra keys are written after the base fields, so the same name overrides them.
        // readEdition ignores keys it does not know.
        extra.forEach { (key, value) -> json.put(key, value) }
        // Written last: its presence is what marks the download complete.
        Helpers.saveStringToDisk(File(dir, METADATA_FILE), json.toString())
        refresh()
    }

    /** Deletes the edition's directory on the file system executor; completion runs on the main thread. */
    fun delete(id: UUID, completion: (Boolean) -> Unit) {
        fsExecutor.execute {
            // Without storage nothing is deleted and completion gets false.
            val deleted = editionDir(id)?.let { Helpers.deleteDirectory(it) } ?: false
            refresh()
            mainThreadExecutor.execute { completion(deleted) }
        }
    }

    private fun readEdition(file: File): Edition? {
        if (!file.exists()) return null
        return try {
            val json = JSONObject(file.readText())
            Edition(
                id = UUID.fromString(json.getString("id")),
                productTag = json.getString("productTag"),
                title = json.getString("title"),
                date = Date(json.getLong("date")),
                isFree = json.optBoolean("isFree"),
                coverUrl = json.optString("coverUrl").takeIf { it.isNotEmpty() }?.let { URL(it) },
            )
        } catch (e: Exception) {
            Log.warn("Unreadable edition metadata $file", e)
            null
        }
    }

    companion object {
        const val METADATA_FILE = "edition.json"
    }
}
