/*
 * Wires the editions catalogue, the editions on disk, downloads and analytics into the public
 * provider, manager and presenter interfaces. Catalogue queries pass straight through to
 * EditionsDatabaseListProvider. EditionUpdater rereads the on-disk list after each catalogue
 * update. OnDiskEditionsUpdater listens to the catalogue and deletes, through
 * DownloadedEditionsManagerImpl, the downloaded editions that the catalogue no longer lists.
 * Deleting cancels any running download on the main thread before it touches files on the
 * file-system executor. EditionPresenterImpl opens a downloaded edition directly and otherwise
 * downloads it first through IssueDownloader, whose running downloads also protect editions from
 * the catalogue cleanup.
 */
package fi.selbenix.editions.internal

import android.app.Activity
import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionError
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.Maggio
import java.util.UUID
import java.util.concurrent.Executor

/** Decides which cached covers survive a purge. */
internal interface KeepInCachePolicy {
    fun keepInCache(id: UUID): Boolean
    fun prepare()
}

/** Hands editions events to the app's analytics listener. */
internal class EventSink(private val listener: AnalyticsListener) : EventWriter {
    override fun write(event: Event) = listener.onEvent(event)
}

internal class EditionProviderImpl(private val listProvider: EditionsDatabaseListProvider) : EditionProvider {
    override suspend fun editions(productTag: String?, limit: Int?): List<Edition> =
        listProvider.editions(productTag, limit)

    override suspend fun edition(id: UUID): Edition? = listProvider.edition(id)
}

internal class EditionProductsProviderImpl(private val listProvider: EditionsDatabaseListProvider) : EditionProductsProvider {
    override suspend fun productTags(): List<String> = listProvider.productTags()
}

/** Updates the catalogue, then rereads what is on disk. */
internal class EditionUpdater(
    private val listProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
) {
    fun updateEditions(completion: (Boolean) -> Unit) {
        // The on-disk list is reread whether or not the update succeeded, and before completion
        // runs, so the caller sees the current downloads either way.
        listProvider.update { success ->
            onDiskEditionsProvider.refresh()
            completion(success)
        }
    }
}

/**
 * After each catalogue update, deletes downloaded editions that the catalogue no longer lists,
 * except ones that are downloading again right now.
 */
internal class OnDiskEditionsUpdater(
    private val listProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsManager: DownloadedEditionsManagerImpl,
    private val editionPresenter: EditionPresenterImpl,
) {
    init {
        // Registered once at construction; the listener fires only when some catalogue file was
        // replaced, so cleanup runs after each effective update.
        listProvider.addListener { removeEditionsMissingFromCatalogue() }
    }

    private fun removeEditionsMissingFromCatalogue() {
        // Moves to the file-system executor because allEditions opens the SQLite files and blocks.
        ExecutorPool.fsExecutor.execute {
            val listed = listProvider.allEditions().map { it.id }.toSet()
            // With no catalogue downloaded, or none readable, the set is empty and every
            // downloaded edition would count as unlisted, so cleanup is skipped.
            if (listed.isEmpty()) return@execute
            // Editions with a running download are spared even when unlisted, so a fresh download
            // is not deleted under the downloader.
            val downloading = editionPresenter.downloadProgress().keys
            onDiskEditionsProvider.downloadedEditions
                .filter { it.id !in listed && it.id !in downloading }
                .forEach { edition -> downloadedEditionsManager.delete(edition) {} }
        }
    }
}

internal class DownloadedEditionsProviderImpl(
    internal val onDiskEditionsProvider: OnDiskEditionsProvider,
) : DownloadedEditionsProvider {
    override fun downloadedEditions(): List<Edition> = onDiskEditionsProvider.downloadedEditions
}

internal class DownloadedEditionsManagerImpl(
    context: Context,
    downloadedEditionsProvider: DownloadedEditionsProvider,
    private val mainThreadExecutor: Executor,
    private val adManagerProvider: ProviderSingleWrapper<AdManager>,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
) : DownloadedEditionsManager {
    private val onDisk = (downloadedEditionsProvider as DownloadedEditionsProviderImpl).onDiskEditionsProvider

    override fun delete(edition: Edition, completion: (Boolean) -> Unit) {
        // Cancelling goes through IssueDownloader, which asserts the main thread, and the
        // directory is resolved there before the work moves to the file-system executor.
        mainThreadExecutor.execute {
            issueDownloaderProvider.get()?.cancel(edition.id)
            val dir = onDisk.editionDir(edition.id)
            ExecutorPool.fsExecutor.execute {
                // The edition's ads are kept with the edition as their container directory.
                if (dir != null) adManagerProvider.get()?.deleteContainer(dir)
                // OnDiskEditionsProvider.delete reports on the main thread, with false when no
                // editions directory exists.
                onDisk.delete(edition.id, completion)
            }
        }
    }
}

internal class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageLocation: StorageOption,
    private val mainThreadExecutor: Executor,
    private val fsExecutor: Executor,
) : EditionsDiskUsageProvider {
    override fun diskUsage(completion: (Long) -> Unit) {
        fsExecutor.execute {
            // Sums every regular file under the editions directory, partial downloads included; 0
            // when that storage is unavailable.
            val bytes = DataStorage.editionsDir(context, storageLocation)
                ?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
            // The total is handed back on the main thread.
            mainThreadExecutor.execute { completion(bytes) }
        }
    }
}

internal class EditionPresenterImpl(
    context: Context,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
) : EditionPresenter {
    override fun openEdition(
        activity: Activity,
        edition: Edition,
        progress: (Float) -> Unit,
        completion: (EditionError?) -> Unit,
    ) {
        // Only completed editions, those with edition.json, count as downloaded; in that case no
        // progress is reported.
        if (downloadedEditionsProvider.downloadedEditions().any { it.id == edition.id }) {
            open(activity, edition)
            completion(null)
            return
        }
        // Without a downloader instance the request fails at once.
        val downloader = issueDownloaderProvider.get() ?: run {
            completion(EditionError.DOWNLOAD_FAILED)
            return
        }
        downloader.download(edition, progress) { error ->
            if (error == null) open(activity, edition)
            completion(error)
        }
    }

    private fun open(activity: Activity, edition: Edition) {
        // Does nothing when no files directory can be resolved for the edition.
        val filesDir = onDiskEditionsProvider.filesDir(edition.id) ?: return
        Maggio.openEdition(activity, edition.id, edition.title, filesDir)
    }

    /**
     * Empty without a downloader; otherwise each running download's id with its fraction in 0..1.
     */
    override fun downloadProgress(): Map<UUID, Float> = issueDownloaderProvider.get()?.progress() ?: emptyMap()
}
