/*
 * Downloads an edition in steps on the main thread. It asks DownloadInfoProvider for the entitled
 * variant and manifest URL, then starts a Fetch download of the manifest and its files into the
 * edition's directory, and on success writes edition.json through OnDiskEditionsProvider. Each
 * edition has at most one Running entry; a second request for the same edition only adds its
 * progress listener and completion to that entry. Every asynchronous callback returns to the main
 * thread and checks that its Running is still the one in the map, so results of cancelled or
 * replaced downloads are dropped.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import fi.selbenix.common.Assertions
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionError
import fi.selbenix.editions.IssueDownloaderConfigProvider
import fi.selbenix.editions.IssueDownloaderEventListener
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.entitlements.DownloadInfo
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID

/**
 * Downloads editions: the download info (entitlement check), then the variant's manifest and its
 * files through Fetch into the edition's directory, then marks the edition downloaded. Runs on the
 * main thread; one download per edition, later callers join the running one.
 */
internal class IssueDownloader(
    context: Context,
    storageLocation: StorageOption,
    private val configProvider: IssueDownloaderConfigProvider,
    private val eventListener: IssueDownloaderEventListener,
    private val onProgress: (UUID, Float) -> Unit,
    private val onDownloadsChanged: () -> Unit,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadInfoProvider: DownloadInfoProvider,
    private val analyticsEventWriter: AnalyticsEventWriter,
) {
    /**
     * State of one download in progress, shared by every caller who asked for the edition;
     * progress is the last reported fraction in 0..1.
     */
    private class Running(val edition: Edition) {
        var download: Download? = null
        var progress = 0f
        val progressListeners = mutableListOf<(Float) -> Unit>()
        val completions = mutableListOf<(EditionError?) -> Unit>()
    }

    /**
     * Null when the storage location gives no directory, and then every download fails in
     * startFiles.
     */
    private val fetch: Fetch? = DataStorage.fetchDir(context, storageLocation)?.let { dir ->
        Fetch(dir, File(dir, "temp").also { it.mkdirs() }, downloadInfoProvider.appdataNetworking)
    }
    /**
     * Keyed by edition id; insertion order keeps progress() in start order.
     */
    private val running = LinkedHashMap<UUID, Running>()

    /**
     * Returns a copy, so callers don't see later changes.
     */
    fun progress(): Map<UUID, Float> = running.mapValues { it.value.progress }

    fun download(edition: Edition, progress: (Float) -> Unit, completion: (EditionError?) -> Unit) {
        // running is an unsynchronised map, so every change to it must happen on the main thread.
        Assertions.assertMainThread()
        running[edition.id]?.let {
            it.progressListeners += progress
            it.completions += completion
            return
        }
        val run = Running(edition)
        run.progressListeners += progress
        run.completions += completion
        running[edition.id] = run
        // Listeners hear of the new entry before the first progress report.
        onDownloadsChanged()
        eventListener.onDownloadStarted(edition)
        analyticsEventWriter.editionEvent("Edition Download Started", edition)

        downloadInfoProvider.downloadInfo(edition) { info, error ->
            UiThreadExecutor.execute {
                // Identity check: if the download was cancelled, or cancelled and restarted, in
                // the meantime, this older callback is ignored.
                if (running[edition.id] !== run) return@execute
                // A null info that comes with no error still fails, as DOWNLOAD_FAILED.
                if (info == null) finish(run, error ?: EditionError.DOWNLOAD_FAILED) else startFiles(run, info)
            }
        }
    }

    private fun startFiles(run: Running, info: DownloadInfo) {
        val id = run.edition.id
        val dir = onDiskEditionsProvider.editionDir(id)
        val filesDir = onDiskEditionsProvider.filesDir(id)
        if (fetch == null || dir == null || filesDir == null) return finish(run, EditionError.DOWNLOAD_FAILED)
        // Creates the files directory before Fetch writes into it.
        filesDir.mkdirs()
        run.download = fetch.startDownloadingManifest(
            info.manifestUrl.toString(),
            File(dir, "manifest.json").path,
            filesDir.path,
            object : Download.DownloadDelegate {
                override fun onDownloadSuccess(download: Download) = UiThreadExecutor.execute {
                    if (running[id] !== run) return@execute
                    // edition.json is written only here, and that file is what makes the edition
                    // count as downloaded; variant and adPlacementMode are stored in it beside the
                    // metadata.
                    onDiskEditionsProvider.saveDownloaded(
                        run.edition,
                        mapOf("variant" to info.variant, "adPlacementMode" to configProvider.adPlacementMode.name),
                    )
                    finish(run, null)
                }

                override fun onDownloadFail(download: Download, exception: Exception?) = UiThreadExecutor.execute {
                    if (running[id] === run) finish(run, EditionError.DOWNLOAD_FAILED)
                }

                // Passed on directly, without moving to the main thread first.
                override fun onFileDownloadedToRelativePath(download: Download, relativePath: String) =
                    eventListener.onFileDownloaded(run.edition, relativePath)

                override fun onDownloadProgress(download: Download, downloadedBytes: Long, expectedBytes: Long) =
                    UiThreadExecutor.execute {
                        // A total of zero or less gives no fraction, so nothing is reported.
                        if (expectedBytes <= 0 || running[id] !== run) return@execute
                        // For example, 300 of 1200 bytes gives 0.25; a count above the total is
                        // clamped to 1.
                        run.progress = (downloadedBytes.toFloat() / expectedBytes).coerceIn(0f, 1f)
                        onProgress(id, run.progress)
                        run.progressListeners.forEach { it(run.progress) }
                    }
            },
        ) ?: return finish(run, EditionError.DOWNLOAD_FAILED)
    }

    private fun finish(run: Running, error: EditionError?) {
        val edition = run.edition
        // Removed first, so callbacks that arrive later fail their identity check and completions
        // can start a new download of the same edition.
        running.remove(edition.id)
        if (error == null) {
            eventListener.onDownloadCompleted(edition)
            analyticsEventWriter.editionEvent("Edition Download Completed", edition)
        } else {
            eventListener.onDownloadFailed(edition, error)
            analyticsEventWriter.editionEvent("Edition Download Failed", edition, mapOf("error" to error.code))
            // Files of a failed download are not kept half-way.
            onDiskEditionsProvider.editionDir(edition.id)?.let { Helpers.deleteDirectory(it) }
        }
        onDownloadsChanged()
        // Completions run last, after the events and cleanup, each receiving the same error.
        run.completions.forEach { it(error) }
    }

    /** Stops the edition's download, if running; its completions are not called. */
    fun cancel(id: UUID) {
        Assertions.assertMainThread()
        // Unknown ids are ignored; removing the entry turns this download's pending callbacks into
        // no-ops.
        val run = running.remove(id) ?: return
        // download is still null while the download info is being fetched; that callback is then
        // dropped by the identity check.
        run.download?.cancel()
        onDownloadsChanged()
    }
}
