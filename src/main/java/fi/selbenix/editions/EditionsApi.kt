package fi.selbenix.editions

import android.app.Activity
import android.graphics.Bitmap
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.interfaces.Cancelable
import java.net.URL
import java.util.Date
import java.util.UUID

/** Marks API that still works but that new code should not rely on. */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION)
annotation class DiscouragedApi

/** Where downloaded editions and the catalogue are stored. */
data class EditionsConfiguration(val storageLocation: StorageOption = StorageOption.INTERNAL)

/** One edition of the catalogue. */
data class Edition(
    val id: UUID,
    val productTag: String,
    val title: String,
    val date: Date,
    val isFree: Boolean,
    val coverUrl: URL?,
)

/** Receives the editions SDK's analytics events. */
interface AnalyticsListener {
    fun onEvent(event: Event)
}

/** Reads editions from the downloaded catalogue, newest first. */
interface EditionProvider {
    suspend fun editions(productTag: String? = null, limit: Int? = null): List<Edition>
    /**
     * null when no edition with that id is in the catalogue.
     */
    suspend fun edition(id: UUID): Edition?
}

/** The product tags of the catalogue. */
interface EditionProductsProvider {
    suspend fun productTags(): List<String>
}

interface EditionCoverBitmapProvider {
    /** Loads the cover scaled to fit width x height; the callback runs on the main thread with null on failure. */
    fun coverBitmap(edition: Edition, width: Int, height: Int, callback: (Bitmap?) -> Unit): Cancelable
}

interface EditionCoverProvider : EditionCoverBitmapProvider {
    /** The cover image file's bytes as downloaded; null on failure. */
    fun coverBytes(edition: Edition, callback: (ByteArray?) -> Unit): Cancelable
}

/** Editions whose download has completed, as stored on disk. */
interface DownloadedEditionsProvider {
    /**
     * Only completed downloads. Editions still downloading show up in
     * EditionPresenter.downloadProgress.
     */
    fun downloadedEditions(): List<Edition>
}

interface DownloadedEditionsManager {
    /** Cancels a running download and deletes the edition's files and ads; the completion runs on the main thread. */
    fun delete(edition: Edition, completion: (Boolean) -> Unit)
}

/** Why opening an edition failed; code is the key of the app's error asset mapping. */
enum class EditionError(val code: String) {
    /**
     * The code strings are keys of the app's error asset mapping, so changing one breaks its
     * lookup.
     */
    NOT_ENTITLED("not_entitled"),
    NOT_FOUND("not_found"),
    DOWNLOAD_FAILED("download_failed"),
}

/**
 * Progress values run from 0 to 1. A null error in completion means the edition was opened.
 */
interface EditionPresenter {
    /**
     * Opens the edition in the reader, downloading it first when it is not on disk. Progress (0..1)
     * and completion (null error = opened) run on the main thread.
     */
    fun openEdition(
        activity: Activity,
        edition: Edition,
        progress: (Float) -> Unit,
        completion: (EditionError?) -> Unit,
    )

    /** The downloads running now, by edition id, with their progress (0..1). */
    fun downloadProgress(): Map<UUID, Float>
}

interface EditionsDiskUsageProvider {
    /** Bytes used by downloaded editions; the completion runs on the main thread. */
    fun diskUsage(completion: (Long) -> Unit)
}
